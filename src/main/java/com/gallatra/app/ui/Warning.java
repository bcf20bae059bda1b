/*
 * Shows a notice screen with a back button and a button that opens the system developer-options
 * settings page. It applies the same white system bars and inset padding as VisitHistory and holds
 * no state of its own.
 */
package com.gallatra.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.gallatra.app.R;

public class Warning extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.warning);

        RelativeLayout rootLayout = findViewById(R.id.main);
        // Padding by the system bar insets keeps the layout clear of the white bars.
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, insets) -> {
            v.setPadding(0, insets.getSystemWindowInsetTop(), 0, insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });

        Window window = getWindow();
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.ColorWhite));
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.ColorWhite));
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        findViewById(R.id.backIcon).setOnClickListener(v -> finish());

        LinearLayout btnTurnOff = findViewById(R.id.btnTurnOff);
        btnTurnOff.setOnClickListener(v -> {
            // This activity stays underneath the settings page, so pressing back there returns to
            // this notice.
            startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
        });
    }
}

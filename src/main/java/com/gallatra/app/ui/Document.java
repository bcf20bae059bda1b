/*
 * Shows a static document screen with white status and navigation bars and a back icon that closes
 * it.
 */
package com.gallatra.app.ui;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.gallatra.app.R;

public class Document extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.document);
        RelativeLayout mainLayout =  findViewById(R.id.main);
        // Top and bottom padding follow the status and navigation bar insets so content is not
        // drawn under them; returning consumed insets keeps child views from applying the same
        // insets again.
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout, (view, insets) -> {
            view.setPadding(
                    0, // Left
                    insets.getSystemWindowInsetTop(), // Top (status bar)
                    0, // Right
                    insets.getSystemWindowInsetBottom() // Bottom (navigation bar)
            );
            return insets.consumeSystemWindowInsets();
        });
        Window window = getWindow();
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.ColorWhite));
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.ColorWhite));
        // Both flags are combined with OR and replace any earlier system UI visibility flags
        // on the decor view.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        findViewById(R.id.backIcon).setOnClickListener(v -> finish());

    }
}

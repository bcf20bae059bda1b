/*
 * Shows a static contact screen: it pads the root view for the system bars, paints both bars white
 * with dark icons, and closes when the back icon is tapped.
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

public class Contact extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact);

        RelativeLayout main = findViewById(R.id.main);

        // Pads top and bottom by the system bar sizes, then consumes the insets so no child view
        // pads for the same bars again.
        ViewCompat.setOnApplyWindowInsetsListener(main, (v, insets) -> {
            v.setPadding(
                    0,
                    insets.getSystemWindowInsetTop(),
                    0,
                    insets.getSystemWindowInsetBottom()
            );
            return insets.consumeSystemWindowInsets();
        });
        // White bars need the light-bar flags set below so the status and navigation icons draw
        // dark and stay visible.
        Window window = getWindow();

// status bar
        window.setStatusBarColor(
                ContextCompat.getColor(this, R.color.ColorWhite)
        );

// navigation bar
        window.setNavigationBarColor(
                ContextCompat.getColor(this, R.color.ColorWhite)
        );

// 🔴 DARK ICONS (status + navigation)
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                        View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        );
        findViewById(R.id.backIcon).setOnClickListener(v -> {
            finish();
        });
    }
}

/*
 * Shows a menu screen whose entries each open another screen, with the system bars styled like the
 * app's other screens. All the work happens in onCreate. It pads the root for the system bars,
 * makes both bars white with dark icons, and attaches one click listener per entry. Back closes
 * this screen, while every other entry starts an activity on top of it without finishing it, so
 * pressing Back on that screen returns here.
 */
package com.gallatra.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.gallatra.app.R;

public class Menu extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu);

        ViewCompat.setOnApplyWindowInsetsListener(
                findViewById(R.id.main),
                (v, insets) -> {
                    // Top and bottom padding follow the status and navigation bar heights;
                    // consuming the insets stops child views from applying them again.
                    v.setPadding(0, insets.getSystemWindowInsetTop(), 0,
                            insets.getSystemWindowInsetBottom());
                    return insets.consumeSystemWindowInsets();
                });

        Window window = getWindow();
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.ColorWhite));
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.ColorWhite));
        // Dark icons are requested so they stay visible against the white bar colours set just
        // above.
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                        View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        // ===============================
        // Back
        // ===============================
        findViewById(R.id.backIcon).setOnClickListener(v -> finish());

        // ===============================
        // Dashboard
        // ===============================
        findViewById(R.id.dash_nav_home).setOnClickListener(v -> startActivity(new Intent(Menu.this, MainActivity.class)));
        // The calendar entry opens the Report screen and, like the home entry, leaves the menu in
        // place underneath.
        findViewById(R.id.dash_nav_calendar).setOnClickListener(v -> startActivity(new Intent(Menu.this, Report.class)));

        // ===============================
        // ABOUT → Open About Page
        // ===============================
        findViewById(R.id.about_menu)
                .setOnClickListener(v -> {

                    // Each entry from here on follows the same pattern: an explicit intent naming
                    // the target class, started with no extras.
                    Intent intent = new Intent(Menu.this, About.class);
                    startActivity(intent);

                });

        // ===============================
        // CONTACT → Open Contact Page
        // ===============================
        findViewById(R.id.contact_menu)
                .setOnClickListener(v -> {

                    Intent intent = new Intent(Menu.this, Contact.class);
                    startActivity(intent);

                });

        // ===============================
        // PRIVACY → Open Privacy Policy Page
        // ===============================
        findViewById(R.id.privacy_menu)
                .setOnClickListener(v -> {

                    Intent intent = new Intent(Menu.this, PrivacyPolicy.class);
                    startActivity(intent);

                });

        // ===============================
        // TERMS → Open Terms Page
        // ===============================
        findViewById(R.id.terms_menu)
                .setOnClickListener(v -> {

                    Intent intent = new Intent(Menu.this, TermsAndCondition.class);
                    startActivity(intent);

                });

        // ===============================
        // USER MANUAL → Open User Manual Page
        // ===============================
        findViewById(R.id.user_manual_menu)
                .setOnClickListener(v -> {

                    Intent intent = new Intent(Menu.this, UserManual.class);
                    startActivity(intent);

                });

        // ===============================
        // SETTINGS → Open Settings Page
        // ===============================
        findViewById(R.id.settings_menu)
                .setOnClickListener(v -> {

                    Intent intent = new Intent(Menu.this, Settings.class);
                    startActivity(intent);

                });

    }
}

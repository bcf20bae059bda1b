/*
 * Builds the settings screen: it opens the reminder, updates and developer screens, shows the app
 * version, and persists the sound and Quick Start switches. Five taps on the version label open a
 * password dialog that turns on developer mode. Quick Start changes only take effect after the
 * device screen lock is confirmed: showDeviceAuth launches the system prompt and keeps two
 * callbacks in fields, and onActivityResult runs one of them. The developer section's visibility
 * follows the "developer_mode" preference in onCreate and onResume, and after a correct password.
 * Logout clears preferences and Room tables, then restarts at Login.
 */
package com.gallatra.app.ui;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.gallatra.app.R;
import com.gallatra.app.room.AppDatabase;
import com.gallatra.app.utils.PreferenceManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Settings extends AppCompatActivity {

    /**
     * Shown or hidden from the "developer_mode" boolean; the password dialog can show it directly
     * without waiting for onResume.
     */
    private LinearLayout developerLayout;

    /**
     * Callbacks for the pending screen-lock prompt, written by showDeviceAuth and run by
     * onActivityResult; each prompt that is launched replaces the previous pair.
     */
    private Runnable authSuccess;
    private Runnable authFail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        // Edge-to-edge
        RelativeLayout mainLayout = findViewById(R.id.main);
        // Turns the system bar insets into top and bottom padding on the root layout; consuming
        // them stops child views from padding a second time.
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout, (v, insets) -> {
            v.setPadding(0, insets.getSystemWindowInsetTop(), 0, insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });

        // Status / Navigation bar colors
        Window window = getWindow();
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.ColorWhite));
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.ColorWhite));
        // The light-bar flags draw dark icons so they stay visible on the white status and
        // navigation bars.
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        );

        // Back button
        findViewById(R.id.backIcon).setOnClickListener(v -> finish());

        // Logout button
        findViewById(R.id.logout_button).setOnClickListener(v -> showLogoutDialog());

        // Reminder menu
        findViewById(R.id.reminder_menu).setOnClickListener(v -> {
            Intent i = new Intent(Settings.this, Reminder.class);
            startActivity(i);
        });

        // Updates menu
        findViewById(R.id.updates_menu).setOnClickListener(v -> {
            Intent i = new Intent(Settings.this, Updates.class);
            startActivity(i);
        });

        // Developer menu
        findViewById(R.id.developer_menu).setOnClickListener(v -> {
            Intent i = new Intent(Settings.this, DeveloperMenu.class);
            startActivity(i);
        });

        // Version text
        TextView versionText = findViewById(R.id.versionText);
        // Reads versionName from the installed package; if the lookup throws NameNotFoundException
        // the label falls back to "Version 1.0".
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionText.setText("Version " + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionText.setText("Version 1.0");
        }

        // Developer section visibility
        developerLayout = findViewById(R.id.developer_section);
        // init runs before the first preference read in this activity, including the reads in the
        // listeners, in onResume and in the toggle setup below.
        PreferenceManager.init(this);
        boolean isDevMode = PreferenceManager.getBoolean("developer_mode");
        developerLayout.setVisibility(isDevMode ? View.VISIBLE : View.GONE);

        // Hidden developer mode activation (tap version 5 times)
        versionText.setOnClickListener(new View.OnClickListener() {
            // The tap counter lives in the listener object, so it keeps counting across taps but
            // starts again at 0 whenever the activity is recreated; the fifth tap resets it and
            // opens the dialog, and the next tap counts as 1.
            int tapCount = 0;
            final int REQUIRED_TAPS = 5;

            @Override
            public void onClick(View v) {
                // Checked on every tap, so once developer mode is saved the taps only show a toast
                // and never reach the counter.
                if (PreferenceManager.getBoolean("developer_mode")) {
                    Toast.makeText(Settings.this, "Developer Mode is already enabled", Toast.LENGTH_SHORT).show();
                    return;
                }
                tapCount++;
                if (tapCount >= REQUIRED_TAPS) {
                    tapCount = 0;
                    showPasswordDialog();
                }
            }
        });

        // ---------------- Quick Start Toggle ----------------
        SwitchCompat quickStartToggle = findViewById(R.id.quickStartToggle);

        quickStartToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // isPressed is false for setChecked calls made in code, such as loading the saved
                // state below, so only a real user tap starts authentication.
                if (!buttonView.isPressed()) {
                    return;
                }

                // Disabled until a result arrives, so the user cannot start a second prompt while
                // the first is pending; each success and failure callback enables it again.
                quickStartToggle.setEnabled(false);

                if (isChecked) {
                    showDeviceAuth(
                            () -> {
                                PreferenceManager.setQuickStartEnabled(true);
                                Toast.makeText(
                                        Settings.this,
                                        "Quick Start Enabled",
                                        Toast.LENGTH_SHORT
                                ).show();
                                quickStartToggle.setEnabled(true);
                            },
                            () -> {
                                // Reverting the switch calls setChecked, which would fire this
                                // same listener; detaching it first and reattaching it afterwards
                                // (this is the anonymous listener) makes sure the revert never
                                // asks for authentication again.
                                quickStartToggle.setOnCheckedChangeListener(null);
                                quickStartToggle.setChecked(false);
                                quickStartToggle.setOnCheckedChangeListener(this);
                                quickStartToggle.setEnabled(true);
                            }
                    );
                } else {
                    showDeviceAuth(
                            () -> {
                                PreferenceManager.setQuickStartEnabled(false);
                                Toast.makeText(
                                        Settings.this,
                                        "Quick Start Disabled",
                                        Toast.LENGTH_SHORT
                                ).show();
                                quickStartToggle.setEnabled(true);
                            },
                            () -> {
                                quickStartToggle.setOnCheckedChangeListener(null);
                                quickStartToggle.setChecked(true);
                                quickStartToggle.setOnCheckedChangeListener(this);
                                quickStartToggle.setEnabled(true);
                            }
                    );
                }
            }
        });

        // Load saved state
        quickStartToggle.setChecked(PreferenceManager.isQuickStartEnabled());

        // ---------------- Sound Toggle ----------------
        SwitchCompat soundToggle = findViewById(R.id.soundToggle);
        ImageView soundIcon = findViewById(R.id.soundIcon);

        // The saved state and icon are applied before the listener is attached, so opening the
        // screen neither saves a value nor shows a toast.
        boolean isSoundOn = PreferenceManager.isSoundEnabled();
        soundToggle.setChecked(isSoundOn);
        soundIcon.setImageResource(isSoundOn ? R.drawable.icon_sound : R.drawable.icon_mute);

        // There is no isPressed check here: every change to the switch, whether from a tap or from
        // code, is saved and changes the icon.
        soundToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            PreferenceManager.setSoundEnabled(isChecked);
            soundIcon.setImageResource(isChecked ? R.drawable.icon_sound : R.drawable.icon_mute);
            if (isChecked) {
                Toast.makeText(this, "Sound Enabled", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Sound Disabled", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds the dialog's title, message and password field in code; the OK button is given a
     * custom listener once the dialog is shown, so a wrong password leaves the dialog open.
     */
    private void showPasswordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Main container
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 10);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);

        // Warning title
        TextView warningTitle = new TextView(this);
        warningTitle.setText("⚠️ Warning");
        warningTitle.setTextSize(18);
        warningTitle.setTypeface(null, Typeface.BOLD);
        warningTitle.setTextColor(ContextCompat.getColor(this, R.color.ColorRed)); // red
        warningTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.addView(warningTitle);

        // Message
        TextView messageText = new TextView(this);
        messageText.setText("This action is for Developers only!\nPlease enter the developer password to enable Developer Mode. Unauthorized use may affect app functionality.");
        messageText.setTextSize(16);
        messageText.setTextColor(ContextCompat.getColor(this, R.color.ColorGrey));
        messageText.setPadding(0, 20, 0, 20);
        messageText.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.addView(messageText);

        // Password input
        EditText input = new EditText(this);
        input.setHint("Password");
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(input);

        builder.setView(layout);

        // Cancel button
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());

        AlertDialog alertDialog = builder.create();
        // Back presses and touches outside the dialog do not close it; only Cancel or a correct
        // password does.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);

        // Override OK button click to prevent auto-dismiss on wrong password
        alertDialog.setOnShowListener(dialog -> {
            // getButton only returns a button once the dialog is shown, which is why the listener
            // is set here; it works because setButton adds a positive button with an empty
            // listener before show, replacing the default handler that would close the dialog.
            Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            okButton.setOnClickListener(v -> {
                String pass = input.getText().toString().trim();
                // The trimmed input must equal the string literal exactly, case included. On a
                // match the flag is saved and the developer section appears at once.
                if (pass.equals("YOUR_DEVELOPER_PASSWORD")) {
                    PreferenceManager.saveBoolean("developer_mode", true);
                    developerLayout.setVisibility(View.VISIBLE);
                    Toast.makeText(Settings.this, "Developer Mode Enabled!", Toast.LENGTH_SHORT).show();
                    alertDialog.dismiss();
                } else {
                    Toast.makeText(Settings.this, "Wrong Password", Toast.LENGTH_SHORT).show();
                    // Do NOT dismiss dialog
                }
            });
        });

        // Create OK button so we can override its listener
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (dialog, which) -> {});

        alertDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the saved flag every time the screen returns to the foreground, so the section
        // matches the preference after another screen has changed it.
        boolean isDevMode = PreferenceManager.getBoolean("developer_mode");
        developerLayout.setVisibility(isDevMode ? View.VISIBLE : View.GONE);
    }

    /**
     * With a secure lock screen this launches the system credential prompt under request code
     * 1001, and the result arrives in onActivityResult. With no secure lock it shows a toast and
     * runs onFail at once, which for the Quick Start switch moves it back to its old position.
     */
    private void showDeviceAuth(Runnable onSuccess, Runnable onFail) {

        KeyguardManager km =
                (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

        if (km.isKeyguardSecure()) {
            Intent intent = km.createConfirmDeviceCredentialIntent(
                    "Authentication Required",
                    "Confirm your screen lock"
            );

            if (intent != null) {
                // The result can only come back after this method has returned, so both fields are
                // already set when onActivityResult reads them.
                startActivityForResult(intent, 1001);
                // Store callbacks for onActivityResult
                this.authSuccess = onSuccess;
                this.authFail = onFail;
            }
        } else {
            Toast.makeText(this,
                    "No screen lock set on device!",
                    Toast.LENGTH_LONG).show();
            onFail.run();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1001 matches the code used in showDeviceAuth. Any result other than RESULT_OK, including
        // the user backing out, runs the failure callback.
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                // ✅ Device authentication successful
                if (authSuccess != null) {
                    authSuccess.run();
                }
            } else {
                // ❌ User cancelled or authentication failed
                if (authFail != null) {
                    authFail.run();
                }
            }
        }
    }

    /**
     * Uses the framework android.app.AlertDialog builder, unlike the appcompat dialog used for the
     * password.
     */
    private void showLogoutDialog() {
        new android.app.AlertDialog.Builder(this)
                .setTitle("Logout")
                .setMessage("Are you sure you want to logout?")
                .setPositiveButton("Yes", (dialog, which) -> performLogout())
                .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Preferences are cleared on the calling thread. clearAllTables runs on a one-thread executor
     * because Room rejects this call on the main thread, and shutdown lets the queued task finish
     * while accepting no new ones. Login is started with NEW_TASK and CLEAR_TASK so the old back
     * stack is gone and Back cannot return here; the tables may still be clearing when Login
     * appears.
     */
    private void performLogout() {
        // 1. Clear preferences
        PreferenceManager.clear();
        // 2. Clear Room tables
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            AppDatabase.getInstance(this).clearAllTables();
        });
        executor.shutdown();
        // 3. Redirect to Login
        Intent intent = new Intent(Settings.this, Login.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}

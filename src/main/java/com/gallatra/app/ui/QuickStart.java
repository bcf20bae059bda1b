/*
 * onCreate starts the system credential screen when the keyguard is secure and finishes at once
 * otherwise. onActivityResult opens MainActivity only on RESULT_OK and finishes either way, so
 * this screen does not stay in the back stack.
 */
package com.gallatra.app.ui;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.gallatra.app.R;

/**
 * Landing screen when quick start is on: confirms the device screen lock, as Settings does before
 * enabling it, then opens the dashboard. A cancelled or failed check closes the app.
 */
public class QuickStart extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quick_start);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            v.setPadding(0, insets.getSystemWindowInsetTop(), 0, insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });

        Window window = getWindow();
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.ColorWhite));
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.ColorWhite));
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // The credential intent is built only when a PIN, pattern or password is set. Otherwise
        // intent stays null and the else branch shows the toast.
        Intent intent = km.isKeyguardSecure()
                ? km.createConfirmDeviceCredentialIntent("Authentication Required", "Confirm your screen lock")
                : null;
        if (intent != null) {
            // Request code 1001 is what onActivityResult checks to recognise this result.
            startActivityForResult(intent, 1001);
        } else {
            Toast.makeText(this, "No screen lock set on device!", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results carrying any other request code are passed over without finishing.
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                startActivity(new Intent(this, MainActivity.class));
            }
            finish();
        }
    }
}

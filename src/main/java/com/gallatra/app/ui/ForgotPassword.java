/*
 * Shows the forgot-password layout with its content padded inside the system bars and both bars
 * tinted with the background colour.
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

public class ForgotPassword extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_password);
        RelativeLayout mainLayout =  findViewById(R.id.main);
        // The insets listener sets top and bottom padding to the current bar heights and consumes
        // the insets so nested views do not pad for them a second time.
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
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.BackgroundColor));
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.BackgroundColor));
        // No back icon handler is registered on this screen, so leaving it relies on the system
        // back action.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

    }
}

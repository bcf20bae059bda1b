/*
 * A menu screen whose only actions are going back and opening DeveloperSettings. The rest of
 * onCreate fits the layout between the system bars and makes them white with dark icons.
 */
package com.gallatra.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.gallatra.app.R;

public class DeveloperMenu extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.developer_menu);

		RelativeLayout main = findViewById(R.id.main);
		// Pads the RelativeLayout root by the bar insets and consumes them, so child views do not
		// add the same spacing again.
		ViewCompat.setOnApplyWindowInsetsListener(main, (v, insets) -> {
			v.setPadding(0, insets.getSystemWindowInsetTop(), 0, insets.getSystemWindowInsetBottom());
			return insets.consumeSystemWindowInsets();
		});

		Window window = getWindow();
		window.setStatusBarColor(ContextCompat.getColor(this, R.color.ColorWhite));
		window.setNavigationBarColor(ContextCompat.getColor(this, R.color.ColorWhite));
		window.getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

		findViewById(R.id.backIcon).setOnClickListener(v -> finish());
		// DeveloperSettings is opened only from here.
		findViewById(R.id.developer_settings_menu).setOnClickListener(v -> {
			startActivity(new Intent(this, DeveloperSettings.class));
		});
	}
}

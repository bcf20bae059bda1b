/*
 * Shows a static screen with white system bars whose icons are dark, pads its root view clear of
 * the system bars and closes when the back icon is tapped.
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

public class About extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		RelativeLayout main = findViewById(R.id.main);
		// Only the top and bottom are padded. Consuming the insets means the child views receive
		// none.
		ViewCompat.setOnApplyWindowInsetsListener(main, (v, insets) -> {
			int top = insets.getSystemWindowInsetTop();
			int bottom = insets.getSystemWindowInsetBottom();
			v.setPadding(0, top, 0, bottom);
			return insets.consumeSystemWindowInsets();
		});

		Window window = getWindow();
		window.setStatusBarColor(ContextCompat.getColor(this, R.color.ColorWhite));
		window.setNavigationBarColor(ContextCompat.getColor(this, R.color.ColorWhite));
		window.getDecorView()
				.setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
								| View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
				);

		View backIcon = findViewById(R.id.backIcon);
		// finish() returns to whichever screen opened this one.
		backIcon.setOnClickListener(v -> {
			finish();
		});
	}

}

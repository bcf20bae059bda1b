/*
 * Shows a blocking screen with a title, a message and a contact button. The values are read first
 * from PreferenceManager, which has to be initialised before those reads. Any matching intent
 * extras then override them, and a null or empty title or message falls back to fixed English
 * text. The resolved url is kept in a field so the button's listener reads it at tap time.
 */
package com.gallatra.app.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.gallatra.app.R;
import com.gallatra.app.utils.PreferenceManager;

public class AppLock extends AppCompatActivity {

	private TextView txtTitle;
	private TextView txtMessage;
	private LinearLayout btnContact;

	/**
	 * This is the link that btnContact opens. onCreate turns null into an empty string so the
	 * click handler can call trim() without a null check.
	 */
	private String url = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_lock);

		PreferenceManager.init(this);

		RelativeLayout main = findViewById(R.id.main);

		// Unlike consuming the insets, returning them unchanged lets child views still apply them.
		ViewCompat.setOnApplyWindowInsetsListener(main, (v, insets) -> {
			v.setPadding(
					0,
					insets.getInsets(WindowInsetsCompat.Type.systemBars()).top,
					0,
					insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
			);
			return insets;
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
		backIcon.setOnClickListener(v -> finish());

		txtTitle = findViewById(R.id.txtTitle);
		txtMessage = findViewById(R.id.txtMessage);
		btnContact = findViewById(R.id.btnContact);

		/* -----------------------------------------
		 * GET APP LOCK DATA FROM PREFERENCES
		 * ----------------------------------------- */
		String title = PreferenceManager.getAppLockTitle();
		String message = PreferenceManager.getAppLockMessage();
		url = PreferenceManager.getAppLockUrl();

		// überschreibe Werte aus Intent, falls Intent Extras mitgibt
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Bundle.getString with a default returns that default when the key is missing or maps
			// to null. That lets an intent override only some of the three values.
			title = extras.getString("title", title);
			message = extras.getString("message", message);
			url = extras.getString("url", url);
		}

		// Defaults setzen, falls null oder leer
		txtTitle.setText((title == null || title.isEmpty()) ? "Application Access Restricted" : title);
		txtMessage.setText((message == null || message.isEmpty()) ? "This application has been restricted by the developer." : message);
		url = url == null ? "" : url;


		btnContact.setOnClickListener(v -> {
			// A blank or whitespace-only url makes the button do nothing. Any exception from
			// starting the view intent, such as no app able to open the link, is swallowed, so the
			// screen stays open.
			if (!url.trim().isEmpty()) {
				try {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(i);
				} catch (Exception ignored) {}
			}
		});
	}
}

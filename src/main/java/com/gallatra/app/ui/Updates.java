/*
 * Shows the server's latest release information for this package and offers a download link when
 * that release is newer than the installed one. It first checks connectivity, and with no active
 * connection it shows a blocking dialog instead of calling the server. A successful response fills
 * the heading, change log and version, and the same part-by-part comparison the launch check uses
 * then decides whether the download button is active. An error response, missing data or a network
 * failure shows a toast and closes the screen.
 */
package com.gallatra.app.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.gallatra.app.R;
import com.gallatra.app.model.AppUpdateResponse;
import com.gallatra.app.network.AppSecurityApiClient;
import com.gallatra.app.network.AppSecurityApiService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Updates extends AppCompatActivity {

    private TextView tvHeading, tvContent, tvVersion, tvDownloadText;
    private LinearLayout btnDownload;
    /**
     * Stays null on the offline path, because only fetchAppUpdate creates it; onDestroy checks for
     * that.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.updates);

        // Pads the root by the system-bar insets and returns them unchanged, so child views still
        // receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            v.setPadding(
                    0,
                    insets.getInsets(WindowInsetsCompat.Type.systemBars()).top,
                    0,
                    insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom);
            return insets;
        });

        Window window = getWindow();
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.ColorWhite));
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.ColorWhite));
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                        View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        tvHeading = findViewById(R.id.tvHeading);
        tvContent = findViewById(R.id.tvContent);
        tvVersion = findViewById(R.id.tvVersion);
        tvDownloadText = findViewById(R.id.tvDownloadText);
        btnDownload = findViewById(R.id.btnDownload);

        findViewById(R.id.backIcon).setOnClickListener(v -> finish());

        if (isNetworkAvailable()) {
            fetchAppUpdate();
        } else {
            showNoInternetDialog();
        }
    }

    private void fetchAppUpdate() {

        // The progress dialog is not cancellable, which blocks input until a callback runs. Both
        // callbacks dismiss it, or onDestroy does when the screen goes first; a callback that
        // arrives after that does nothing.
        progressDialog = ProgressDialog.show(this, null, "Checking update...", false, false);

        AppSecurityApiService api = AppSecurityApiClient.getClient()
                .create(AppSecurityApiService.class);

        api.getAppUpdate(getPackageName())
                .enqueue(new Callback<AppUpdateResponse>() {

                    @Override
                    public void onResponse(Call<AppUpdateResponse> call,
                            Response<AppUpdateResponse> response) {

                        if (isDestroyed()) return;
                        progressDialog.dismiss();

                        if (response.isSuccessful()
                                && response.body() != null
                                && response.body().isStatus()) {

                            AppUpdateResponse.Data data = response.body().getData();

                            // A true status with no data block is treated as having nothing to
                            // show, and the screen closes.
                            if (data == null) {
                                Toast.makeText(Updates.this, "No update available", Toast.LENGTH_SHORT).show();
                                finish();
                                return;
                            }

                            // SET DATA
                            tvHeading.setText(data.getHeading());
                            tvContent.setText(data.getChangeLog());
                            tvVersion.setText("Version: " + data.getVersion());

                            String currentVersion = getAppVersion();
                            String apiVersion = data.getVersion();

                            // For example, installed 2.0 against server 2.0.1 enables the button.
                            // Equal versions, an older server version or unparsable text all take
                            // the up-to-date branch.
                            if (isNewVersionAvailable(currentVersion, apiVersion)) {
                                // NEW VERSION
                                tvDownloadText.setText("Update Now");
                                btnDownload.setAlpha(1f);

                                // The URL is read from the captured data when clicked. Any
                                // exception while opening it, such as no app able to view it, is
                                // swallowed, and the tap does nothing.
                                btnDownload.setOnClickListener(v1 -> {
                                    try {
                                        startActivity(new Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse(data.getUrl())));
                                    } catch (Exception ignored) {
                                    }
                                });

                            } else {
                                // ALREADY UP TO DATE
                                tvDownloadText.setText("You are already updated");
                                // Dimmed and without a listener, so taps on the button do nothing.
                                btnDownload.setAlpha(0.6f);
                                btnDownload.setOnClickListener(null);
                            }

                        } else {
                            Toast.makeText(Updates.this, "No update info found", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }

                    @Override
                    public void onFailure(Call<AppUpdateResponse> call, Throwable t) {
                        if (isDestroyed()) return;
                        progressDialog.dismiss();
                        Toast.makeText(Updates.this, "Update check failed", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null) progressDialog.dismiss();
        super.onDestroy();
    }

    /* ================= HELPERS ================= */

    private String getAppVersion() {
        try {
            return getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "1.0";
        }
    }

    /**
     * Same rule as at launch: a missing part counts as 0, so "1.4" and "1.4.0" are equal and give
     * false.
     */
    private boolean isNewVersionAvailable(String currentVersion, String apiVersion) {
        try {
            String[] current = currentVersion.split("\\.");
            String[] api = apiVersion.split("\\.");

            int max = Math.max(current.length, api.length);

            for (int i = 0; i < max; i++) {
                int c = i < current.length ? Integer.parseInt(current[i]) : 0;
                int a = i < api.length ? Integer.parseInt(api[i]) : 0;

                if (a > c)
                    return true; // API version newer
                if (a < c)
                    return false; // Local version newer
            }
        } catch (Exception ignored) {
        }
        return false; // Same version or unparsable
    }

    /**
     * Reports only whether the system has a connected active network, not whether the server can
     * be reached; with no ConnectivityManager or no active network it returns false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * Not cancellable, so only its buttons close it. "Turn On" opens Wi-Fi settings and leaves
     * this screen open beneath them, and "Exit" closes the screen.
     */
    private void showNoInternetDialog() {
        new AlertDialog.Builder(this)
                .setTitle("No Internet")
                .setMessage("Internet is required to check for updates.")
                .setCancelable(false)
                .setPositiveButton("Turn On",
                        (d, w) -> startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)))
                .setNegativeButton("Exit", (d, w) -> finish())
                .show();
    }
}

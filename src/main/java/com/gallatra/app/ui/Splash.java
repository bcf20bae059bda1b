/*
 * Runs launch checks in a fixed order before handing off to the next screen: a version check, then
 * an app-lock check, then a choice among the login, quick start and main screens. Each step is
 * started from the previous step's callback. isFlowStarted is set just before any screen is
 * opened, and the later checks and proceedLogin return early once it is set. If the version check
 * fails on the network, the flow simply moves on. If the lock check fails, it falls back to lock
 * data that an earlier lock response saved in preferences. Meanwhile three dots blink and a
 * greeting sound may play.
 */
package com.gallatra.app.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.gallatra.app.R;
import com.gallatra.app.model.AppLockResponse;
import com.gallatra.app.model.AppUpdateResponse;
import com.gallatra.app.network.AppSecurityApiClient;
import com.gallatra.app.network.AppSecurityApiService;
import com.gallatra.app.utils.PreferenceManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Splash extends AppCompatActivity {

    /**
     * Latch shared by every step; once it is true, the guarded callbacks and proceedLogin open no
     * further screen.
     */
    private boolean isFlowStarted = false;

    // LOADING DOT VIEWS
    private TextView dot1, dot2, dot3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        // INIT PREFERENCES
        PreferenceManager.init(this);

        /* ======== EDGE TO EDGE ======== */
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            v.setPadding(0, insets.getSystemWindowInsetTop(), 0, insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });

        Window window = getWindow();
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.BackgroundColor));
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.BackgroundColor));
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                        View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        // INIT DOT VIEWS
        dot1 = findViewById(R.id.dot1);
        dot2 = findViewById(R.id.dot2);
        dot3 = findViewById(R.id.dot3);

        // START DOT BLINK ANIM
        Animation blink1 = AnimationUtils.loadAnimation(this, R.anim.dot_blink_1);
        Animation blink2 = AnimationUtils.loadAnimation(this, R.anim.dot_blink_2);
        Animation blink3 = AnimationUtils.loadAnimation(this, R.anim.dot_blink_3);

        dot1.startAnimation(blink1);
        dot2.startAnimation(blink2);
        dot3.startAnimation(blink3);

        // PLAY SOUND IF ENABLED
        if (PreferenceManager.isSoundEnabled()) {
            // The player releases itself when playback ends, so no reference to it is kept.
            MediaPlayer mp = MediaPlayer.create(this, R.raw.greeting_sound);
            mp.start();
            mp.setOnCompletionListener(MediaPlayer::release);
        }

        // START FLOW
        startFlow();
    }

    /* ================= FLOW ================= */

    private void startFlow() {
        // Enters the chain at the version check; the lock check and the login choice follow from
        // its callbacks.
        checkAppVersion();
    }

    /* ================= APP UPDATE ================= */

    private void checkAppVersion() {

        AppSecurityApiService api = AppSecurityApiClient.getClient()
                .create(AppSecurityApiService.class);

        api.getAppUpdate(getPackageName())
                .enqueue(new Callback<AppUpdateResponse>() {
                    @Override
                    public void onResponse(Call<AppUpdateResponse> call,
                            Response<AppUpdateResponse> response) {

                        if (isFlowStarted)
                            return;

                        // Requires an HTTP success, a body and its status flag; anything else
                        // falls through to the lock check without leaving this screen.
                        if (response.isSuccessful()
                                && response.body() != null
                                && response.body().isStatus()) {

                            AppUpdateResponse.Data data = response.body().getData();

                            if (data != null && data.getVersion() != null) {
                                String currentVersion = getAppVersion();
                                String apiVersion = data.getVersion();

                                // Only a strictly newer server version diverts to Updates. For
                                // example, installed 1.2 against server 1.10 compares 2 with 10 as
                                // numbers and so counts as newer.
                                if (isNewVersionAvailable(currentVersion, apiVersion)) {

                                    isFlowStarted = true;

                                    Intent intent = new Intent(
                                            Splash.this,
                                            Updates.class);
                                    // finish removes the splash from the back stack, so the back
                                    // key on the next screen does not return here.
                                    startActivity(intent);
                                    finish();
                                    return;
                                }
                            }
                        }

                        // NO UPDATE: CONTINUE FLOW
                        checkAppLock();
                    }

                    @Override
                    public void onFailure(Call<AppUpdateResponse> call, Throwable t) {
                        // IF API FAILS: CONTINUE APP
                        if (!isFlowStarted) {
                            checkAppLock();
                        }
                    }
                });
    }

    /**
     * Returns the installed versionName, or "1.0" when the package info cannot be found.
     */
    private String getAppVersion() {
        try {
            return getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "1.0";
        }
    }

    /**
     * Compares dot-separated parts as integers from left to right and treats a missing part as 0.
     * "1.2" against "1.2.1" reaches 0 against 1 and returns true, while "1.2" against "1.2.0" ends
     * equal and returns false. A part that is not numeric, such as "2-beta", makes parseInt throw,
     * and the result is false.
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
                    return true;
                if (a < c)
                    return false;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /* ================= APP LOCK ================= */

    private void checkAppLock() {

        if (isFlowStarted)
            return;

        AppSecurityApiService api = AppSecurityApiClient.getClient()
                .create(AppSecurityApiService.class);

        api.getAppLockStatus(getPackageName())
                .enqueue(new Callback<AppLockResponse>() {

                    @Override
                    public void onResponse(Call<AppLockResponse> call,
                            Response<AppLockResponse> response) {

                        if (isFlowStarted)
                            return;

                        if (response.isSuccessful() && response.body() != null) {

                            AppLockResponse res = response.body();

                            // Locks only when status is true and lockStatus equals "lock" in any
                            // case. The stored copy is refreshed only when a data block came with
                            // it; with null data the old copy stays and the lock screen gets
                            // nulls.
                            if (res.status && "lock".equalsIgnoreCase(res.lockStatus)) {

                                if (res.data != null) {
                                    PreferenceManager.saveAppLockData(
                                            "lock",
                                            res.data.heading,
                                            res.data.message,
                                            res.data.url);
                                }

                                isFlowStarted = true;

                                openLockScreen(
                                        res.data != null ? res.data.heading : null,
                                        res.data != null ? res.data.message : null,
                                        res.data != null ? res.data.url : null);
                                return;
                            } else {
                                // A successful, non-lock answer wipes the stored lock, so a later
                                // offline start is not locked by stale data.
                                PreferenceManager.clearAppLockData();
                            }
                        }

                        // Reached on a non-lock answer and also on an HTTP error or an empty body;
                        // those last two leave the stored lock data untouched.
                        proceedLogin();
                    }

                    @Override
                    public void onFailure(Call<AppLockResponse> call, Throwable t) {

                        // Offline fallback: the last stored lock status decides whether the lock
                        // screen opens, using the stored heading, message and URL.
                        if ("lock".equalsIgnoreCase(
                                PreferenceManager.getAppLockStatus())) {

                            isFlowStarted = true;

                            openLockScreen(
                                    PreferenceManager.getAppLockTitle(),
                                    PreferenceManager.getAppLockMessage(),
                                    PreferenceManager.getAppLockUrl());
                        } else {
                            proceedLogin();
                        }
                    }
                });
    }

    /**
     * Passes the three values as the extras title, message and url, then closes the splash so back
     * does not return to it.
     */
    private void openLockScreen(String title, String message, String url) {
        Intent intent = new Intent(Splash.this, AppLock.class);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        intent.putExtra("url", url);
        startActivity(intent);
        finish();
    }

    /* ================= LOGIN FLOW ================= */

    private void proceedLogin() {

        if (isFlowStarted)
            return;

        isFlowStarted = true;

        Intent next;

        // An empty token sends the user to Login. Otherwise the quick-start setting chooses
        // between QuickStart and MainActivity.
        if (PreferenceManager.getToken().isEmpty()) {
            next = new Intent(Splash.this, Login.class);
        } else if (PreferenceManager.isQuickStartEnabled()) {
            next = new Intent(Splash.this, QuickStart.class);
        } else {
            next = new Intent(Splash.this, MainActivity.class);
        }

        startActivity(next);
        finish();
    }
}

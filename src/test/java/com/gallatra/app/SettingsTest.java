/*
 * Drives Settings through log out, the sound and quick-start switches and the hidden developer
 * mode, then follows into DeveloperMenu and DeveloperSettings. Helpers mark the keyguard as secure
 * and answer its confirm-credential request, consume and check each started activity, find the
 * first view of a type in a dialog, tap the version text and submit a password. Quick start turns
 * on only once the screen-lock confirmation returns RESULT_OK, and QuickStart asks for it again
 * before opening the dashboard. Developer mode needs five taps and then the right password, after
 * which a map tap sets an override location.
 */
package com.gallatra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.gallatra.app.ui.DeveloperMenu;
import com.gallatra.app.ui.DeveloperSettings;
import com.gallatra.app.ui.Login;
import com.gallatra.app.ui.MainActivity;
import com.gallatra.app.ui.QuickStart;
import com.gallatra.app.ui.Settings;
import com.gallatra.app.utils.PreferenceManager;
import com.gallatra.stubs.MapStub;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log out, the Settings switches with QuickStart, and developer mode. */
public class SettingsTest extends AppTest {

    /**
     * The password the developer dialog accepts. The rules test shows that spaces around it are
     * accepted too.
     */
    private static final String DEV_PASSWORD = "YOUR_DEVELOPER_PASSWORD";

    /**
     * True once the user table is empty, which is the polling condition after log out.
     */
    private static boolean noStoredUsers() {
        return db(() -> database().userDao().getAllUsers().isEmpty());
    }

    /** The device's screen lock is set, so it can be asked to confirm the user. */
    private static void secureScreenLock() {
        KeyguardManager km = (KeyguardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.KEYGUARD_SERVICE);
        // Both shadow flags are set, so the keyguard reports a lock whether the code asks about
        // the keyguard or the device.
        shadowOf(km).setIsKeyguardSecure(true);
        shadowOf(km).setIsDeviceSecure(true);
    }

    /** Answers the screen-lock confirmation the activity asked for. */
    private static void confirmScreenLock(Activity activity) {
        // Takes the pending startActivityForResult call and answers RESULT_OK with no data, as if
        // the user had passed the lock.
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, ask.getAction());
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, null);
    }

    /** The screen the activity opened, checked to be of the given type. */
    private static Intent opened(Activity from, Class<?> type) {
        // Each call consumes one started intent, so two calls check two launches in order.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Depth-first search that returns the first view of the type, or null if there is none. It is
     * used to reach the dialog's EditText.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void tapVersion(Settings settings, int times) {
        for (int i = 0; i < times; i++) settings.findViewById(R.id.versionText).performClick();
        // Idling the main looper runs the work the taps posted, such as showing the dialog or a
        // toast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the password into the developer dialog and presses OK. */
    private static void enterPassword(Dialog dialog, String password) {
        find(dialog.getWindow().getDecorView(), EditText.class).setText(password);
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void logoutClearsPreferencesAndTablesAndOpensLogin() {
        loginAsha();
        assertFalse(noStoredUsers());
        Settings settings = start(Settings.class);
        settings.findViewById(R.id.logout_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to logout?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = opened(settings, Login.class);
        // FLAG_ACTIVITY_CLEAR_TASK drops the old screens, so back cannot return to them after log
        // out.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Log out leaves an empty token and a user id of -1.
        assertEquals("", PreferenceManager.getToken());
        assertEquals(-1, PreferenceManager.getUserId());
        // The tables are emptied off the main thread, so the test polls for an empty user table.
        waitFor(SettingsTest::noStoredUsers);
    }

    @Test
    public void settingsSwitchSoundAndQuickStartBehindTheScreenLock() {
        secureScreenLock();
        Settings settings = start(Settings.class);
        assertEquals("Version 1.0", ((TextView) settings.findViewById(R.id.versionText)).getText().toString());

        SwitchCompat sound = settings.findViewById(R.id.soundToggle);
        assertTrue(sound.isChecked());
        // Sound starts on. One click stores it as off, shows a toast and swaps the icon to
        // icon_mute.
        sound.performClick();
        assertFalse(PreferenceManager.isSoundEnabled());
        assertEquals("Sound Disabled", ShadowToast.getTextOfLatestToast());
        ImageView icon = settings.findViewById(R.id.soundIcon);
        assertEquals(R.drawable.icon_mute, shadowOf(icon.getDrawable()).getCreatedFromResId());

        SwitchCompat quickStart = settings.findViewById(R.id.quickStartToggle);
        // The switch is held pressed around the click, as a touch would leave it. The preference
        // stays off until the screen lock answers.
        quickStart.setPressed(true);
        quickStart.performClick();
        quickStart.setPressed(false);
        assertFalse(PreferenceManager.isQuickStartEnabled());
        confirmScreenLock(settings);
        assertTrue(PreferenceManager.isQuickStartEnabled());
        assertEquals("Quick Start Enabled", ShadowToast.getTextOfLatestToast());

        // At the next start, quick start asks for the screen lock before the dashboard.
        QuickStart quick = start(QuickStart.class);
        confirmScreenLock(quick);
        opened(quick, MainActivity.class);
    }

    @Test
    public void fiveTapsAndThePasswordOpenTheDeveloperTools() throws Exception {
        loginAsha();
        Settings settings = start(Settings.class);
        View section = settings.findViewById(R.id.developer_section);
        assertEquals(View.GONE, section.getVisibility());
        // The fifth tap opens the password dialog.
        tapVersion(settings, 5);
        Dialog dialog = ShadowDialog.getLatestDialog();
        enterPassword(dialog, DEV_PASSWORD);
        // The right password closes the dialog, shows a toast and reveals the developer section.
        assertFalse(dialog.isShowing());
        assertEquals("Developer Mode Enabled!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, section.getVisibility());

        settings.findViewById(R.id.developer_menu).performClick();
        // The intent that Settings built is passed to start, so DeveloperMenu receives exactly
        // what was sent.
        DeveloperMenu menu = start(DeveloperMenu.class, opened(settings, DeveloperMenu.class));
        menu.findViewById(R.id.developer_settings_menu).performClick();
        DeveloperSettings dev = start(DeveloperSettings.class, opened(menu, DeveloperSettings.class));

        TextView data = dev.findViewById(R.id.tvData);
        // The developer data view fills after a load, so the test waits for the stored user's
        // email line.
        waitFor(() -> data.getText().toString().contains("email: asha@example.com"));
        waitFor(() -> MapStub.last() != null);
        // Waiting for the map first means the tap reaches a ready map. The tap stores the point as
        // the override latitude and longitude and places a marker titled Override Location.
        MapStub.last().tap(new LatLng(28.61, 77.2));
        assertEquals("Override location set", ShadowToast.getTextOfLatestToast());
        assertEquals(28.61, PreferenceManager.getDeveloperLatitude(), 1e-9);
        assertEquals(77.2, PreferenceManager.getDeveloperLongitude(), 1e-9);
        assertNotNull(MapStub.last().marker("Override Location"));

        Switch devMode = dev.findViewById(R.id.switchDevMode);
        // The switch reflects the mode enabled earlier. One click turns it off and shows a toast.
        assertTrue(devMode.isChecked());
        devMode.performClick();
        assertFalse(PreferenceManager.isDeveloperMode());
        assertEquals("Developer Mode OFF", ShadowToast.getTextOfLatestToast());
    }

    // ---------- rules ----------

    @Test
    public void onlyTheDeveloperPasswordAfterFiveTapsEnablesDeveloperMode() {
        Settings settings = start(Settings.class);
        // Four taps open no dialog, and the fifth opens one.
        tapVersion(settings, 4);
        assertNull(ShadowDialog.getLatestDialog());
        tapVersion(settings, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A wrong password shows a toast, keeps the dialog open and leaves the section hidden.
        enterPassword(dialog, "developer");
        assertEquals("Wrong Password", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertFalse(PreferenceManager.isDeveloperMode());
        assertEquals(View.GONE, settings.findViewById(R.id.developer_section).getVisibility());

        // The same dialog takes a second try, and the password with spaces around it enables the
        // mode.
        enterPassword(dialog, " " + DEV_PASSWORD + " ");
        assertTrue(PreferenceManager.isDeveloperMode());
        // Five more taps while the mode is on give a toast instead of a new dialog.
        tapVersion(settings, 5);
        assertEquals("Developer Mode is already enabled", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}

/*
 * Wraps one SharedPreferences file, named by Constants.PREF_NAME, in static methods. init must
 * open the file once before any other call, or checkInit throws IllegalStateException. The basic
 * getters and setters go through checkInit, and the grouped helpers for app lock, login,
 * developer, quick start and sound settings build on them with private key names. Writes share one
 * cached Editor and use apply, so reads see a change at once while the disk write happens in the
 * background. Missing values read as "", -1 or false, except the sound setting, which reads as on
 * until set.
 */
package com.gallatra.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {

    private static final String KEY_TOKEN = "token";
    /**
     * getUserId returns -1 until saveLoginData stores a value here.
     */
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_ROLE = "role";
    private static final String KEY_EMP_CODE = "employee_code";
    private static final String KEY_DEV_MODE = "developer_mode";
    private static final String KEY_DEV_LAT = "dev_location_lat";
    private static final String KEY_DEV_LNG = "dev_location_lng";

    private static final String KEY_QUICK_START = "quick_start_enabled";
    private static final String KEY_SOUND_ENABLED = "sound_enabled";

    private static final String KEY_APP_LOCK_STATUS = "app_lock_status";
    private static final String KEY_APP_LOCK_TITLE = "app_lock_title";
    private static final String KEY_APP_LOCK_MESSAGE = "app_lock_message";
    private static final String KEY_APP_LOCK_URL = "app_lock_url";
    private static final String SHOWN_NOTIFICATIONS = "shown_notifications";

    /**
     * Set only by init and static, so it lasts for the life of the process.
     */
    private static SharedPreferences prefs;
    /**
     * The editor is reused for every write, and apply after each put or remove commits it.
     */
    private static SharedPreferences.Editor editor;

    public static void init(Context context) {
        // Later calls do nothing, so only the context from the first call is used to open the
        // file.
        if (prefs == null) {
            prefs = context.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
            editor = prefs.edit();
        }
    }

    // ---------------- BASIC METHODS ----------------

    public static void saveString(String key, String value) {
        checkInit();
        editor.putString(key, value).apply();
    }

    public static void saveInt(String key, int value) {
        checkInit();
        editor.putInt(key, value).apply();
    }

    public static void saveBoolean(String key, boolean value) {
        checkInit();
        editor.putBoolean(key, value).apply();
    }

    public static String getString(String key) {
        checkInit();
        return prefs.getString(key, "");
    }

    public static int getInt(String key) {
        checkInit();
        // -1 is the value for a missing key, which callers such as VisitHistory test for with
        // userId <= 0.
        return prefs.getInt(key, -1);
    }

    public static boolean getBoolean(String key) {
        checkInit();
        return prefs.getBoolean(key, false);
    }

    public static void remove(String key) {
        checkInit();
        editor.remove(key).apply();
    }

    public static void clear() {
        checkInit();
        // Wipes every key in the file, including login, app-lock and developer-location entries.
        editor.clear().apply();
    }

    public static boolean contains(String key) {
        checkInit();
        return prefs.contains(key);
    }

    private static void checkInit() {
        if (prefs == null) {
            throw new IllegalStateException("PreferenceManager is not initialized. Call init(context) in Application class.");
        }
    }

    // ---------------- APP LOCK HELPERS ----------------
    public static void saveAppLockData(String status, String title, String message, String url) {
        // Under the SharedPreferences rules, a null value is stored as a removal, so a later
        // getter returns "".
        saveString(KEY_APP_LOCK_STATUS, status);
        saveString(KEY_APP_LOCK_TITLE, title);
        saveString(KEY_APP_LOCK_MESSAGE, message);
        saveString(KEY_APP_LOCK_URL, url);
    }

    public static void clearAppLockData() {
        remove(KEY_APP_LOCK_STATUS);
        remove(KEY_APP_LOCK_TITLE);
        remove(KEY_APP_LOCK_MESSAGE);
        remove(KEY_APP_LOCK_URL);
    }

    public static String getAppLockTitle() {
        return getString(KEY_APP_LOCK_TITLE);
    }

    public static String getAppLockMessage() {
        return getString(KEY_APP_LOCK_MESSAGE);
    }

    public static String getAppLockUrl() {
        return getString(KEY_APP_LOCK_URL);
    }

    // ---------------- LOGIN HELPERS ----------------
    public static void saveLoginData(String token, int userId, String role, String employeeCode) {
        saveString(KEY_TOKEN, token);
        saveInt(KEY_USER_ID, userId);
        saveString(KEY_ROLE, role);
        saveString(KEY_EMP_CODE, employeeCode);
    }

    public static String getToken() {
        return getString(KEY_TOKEN);
    }

    public static int getUserId() {
        return getInt(KEY_USER_ID);
    }

    public static String getRole() {
        return getString(KEY_ROLE);
    }

    public static String getEmployeeCode() {
        return getString(KEY_EMP_CODE);
    }

    public static void clearLoginData() {
        // Clears only the four login keys; app-lock, developer and settings entries stay.
        remove(KEY_TOKEN);
        remove(KEY_USER_ID);
        remove(KEY_ROLE);
        remove(KEY_EMP_CODE);
    }

    // ---------------- DEVELOPER HELPERS ----------------
    public static void setDeveloperMode(boolean enabled) {
        saveBoolean(KEY_DEV_MODE, enabled);
    }

    public static boolean isDeveloperMode() {
        return getBoolean(KEY_DEV_MODE);
    }

    /**
     * Writes the same keys LocationHelper reads, so the override applies there until
     * clearDeveloperLocation runs.
     */
    public static void setDeveloperLocation(double lat, double lng) {
        saveString(KEY_DEV_LAT, String.valueOf(lat));
        saveString(KEY_DEV_LNG, String.valueOf(lng));
    }

    public static double getDeveloperLatitude() {
        String val = getString(KEY_DEV_LAT);
        // A missing key gives "", which returns 0.0. A value such as "abc" throws inside
        // parseDouble, the exception is caught, and the result is also 0.0. So 0.0 cannot be told
        // apart from a stored zero.
        if (!val.isEmpty()) {
            try {
                return Double.parseDouble(val);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0.0;
    }

    public static double getDeveloperLongitude() {
        String val = getString(KEY_DEV_LNG);
        if (!val.isEmpty()) {
            try {
                return Double.parseDouble(val);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0.0;
    }

    public static void clearDeveloperLocation() {
        remove(KEY_DEV_LAT);
        remove(KEY_DEV_LNG);
    }

    public static void setQuickStartEnabled(boolean enabled) {
        saveBoolean(KEY_QUICK_START, enabled);
    }

    public static boolean isQuickStartEnabled() {
        return getBoolean(KEY_QUICK_START);
    }

    public static void setSoundEnabled(boolean enabled) {
        saveBoolean(KEY_SOUND_ENABLED, enabled);
    }

    public static boolean isSoundEnabled() {
        // The contains check makes a fresh install report sound as on, where getBoolean alone
        // would give false.
        if (!contains(KEY_SOUND_ENABLED))
            return true;
        return getBoolean(KEY_SOUND_ENABLED);
    }

    /**
     * Writes the same key as saveAppLockData and leaves the title, message and URL entries as they
     * are.
     */
    public static void setAppLockStatus(String status) {
        saveString(KEY_APP_LOCK_STATUS, status);
    }

    public static String getAppLockStatus() {
        return getString(KEY_APP_LOCK_STATUS);
    }
}

/*
 * Holds app-wide string constants: base URLs for three HTTP backends, a weather API key, the
 * SharedPreferences file name and a set of preference key names. PREF_NAME names the file that
 * PreferenceManager.init opens.
 */
package com.gallatra.app.utils;

public class Constants {
    /**
     * Each URL ends in '/', as Retrofit requires of a base URL with a path segment.
     */
    public static final String APP_SECURITY_BASE_URL = "https://app-security.example/api/v1/";
    public static final String BASE_URL = "https://backend.example/api/v1/";
    public static final String WEATHER_BASE_URL = "https://weather.visualcrossing.com/";

    public static final String WEATHER_API_KEY = "YOUR_WEATHER_API_KEY";

    public static final String PREF_NAME = "Eemot_Clocking";

    // keys
    public static final String KEY_TOKEN = "token";
    /**
     * PreferenceManager stores the user id under its own private key, "user_id", so that value and
     * this "id" key are separate entries.
     */
    public static final String KEY_USER_ID = "id";
    public static final String KEY_EMPLOYEE_CODE = "employee_code";
    public static final String KEY_NAME = "name";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_NUMBER = "number";
    public static final String KEY_DEGINATION = "degination";
    public static final String KEY_DEPARTMENT = "department";
    public static final String KEY_POSITION = "position";

    public static final String KEY_WORKING_HOURS = "working_hours";
    public static final String KEY_WORK_START_TIME = "work_start_time";
    public static final String KEY_WORK_END_TIME = "work_end_time";
    public static final String KEY_DELAY_TIME = "delay_time";
    public static final String KEY_WEEKLY_OFF_DAY = "weekly_off_day";
    public static final String KEY_DATE_OF_JOINING = "date_of_joining";

    public static final String KEY_ADDRESS = "address";
    public static final String KEY_ROLE_TITLE = "role_title";

    public static final String KEY_BRANCH_ID = "branch_id";
    public static final String KEY_BRANCH_TITLE = "branch_title";
    public static final String KEY_BRANCH_ADDRESS = "branch_address";
    /**
     * Branch coordinates use the plain "latitude" and "longitude" keys. These are separate from
     * the dev_location_* keys that LocationHelper reads.
     */
    public static final String KEY_BRANCH_LAT = "latitude";
    public static final String KEY_BRANCH_LNG = "longitude";
    public static final String KEY_ATTENDANCE_RADIUS_METER = "attendance_radius_meter";

    public static final String KEY_EMERGENCY_NUMBER = "emergency_number";
    public static final String KEY_EMPLOYEE_ID = "employee_id";
    public static final String KEY_ATTENDANCE_SOURCE = "attendance_source";
}

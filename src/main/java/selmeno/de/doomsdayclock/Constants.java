/*
 * Holds shared names and values: the JSON file name for clock entries, an app version number, the
 * SharedPreferences keys for notification and update settings, first start, the stored clock time,
 * last update time and saved version, and the data keys read from Firebase messages.
 */
package selmeno.de.doomsdayclock;

public class Constants {
    //Constants
    //update clock file name
    public static final String CLOCK_FILE_NAME = "entries.json";

    public static final int CURRENT_APP_VERSION = 7;

    //shared preferences keys
    public static final String PREF_NOTIFY = "key_pref_notify";
    public static final String PREF_UPDATE = "key_pref_update";
    public static final String PREF_FIRST_START = "key_pref_first_start";
    public static final String PREF_ACTUAL_CLOCK_HOUR = "key_pref_actual_clock_hour";
    public static final String PREF_ACTUAL_CLOCK_MINUTE = "key_pref_actual_clock_minute";
    public static final String PREF_ACTUAL_CLOCK_SECOND = "key_pref_actual_clock_second";
    public static final String PREF_LAST_UPDATE_TIME = "key_pref_last_update_datetime";
    public static final String PREF_CURRENT_APP_VERSION = "key_pref_current_app_version";

    //firebase message data
    //actions
    public static final String FIREBASE_DATA_KEY_ACTION = "action";
    /**
     * Action value for a time change; the hour, minute and second keys below name the fields that
     * carry the time.
     */
    public static final String FIREBASE_DATA_ACTION_TIME_CHANGED = "time_changed";
    //keys
    public static final String FIREBASE_DATA_KEY_HOUR = "hour";
    public static final String FIREBASE_DATA_KEY_MINUTE = "minute";
    public static final String FIREBASE_DATA_KEY_SECOND = "second";
}

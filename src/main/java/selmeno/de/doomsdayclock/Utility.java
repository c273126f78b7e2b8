package selmeno.de.doomsdayclock;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;

public class Utility {

    private static final String TAG = Utility.class.getSimpleName();

    /**
     * Checks if there is a network connection available
     * @param context of activity needs as argument
     * @return true if a connection is available
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A connection that is still being set up also counts as available.
        return activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Method to copy clock entries json file from asset folder into context's file
     * @param context needed to call methods for filestream
     */
    public static void copyClockEntriesFromAssetFolder(Context context) throws FileNotFoundException, IOException {
        String result;

        // read whole file and write into string line by line
        InputStream inputStream = context.getAssets().open("entries.json");

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"), 8);
            StringBuilder sb = new StringBuilder();
            // Lines are rejoined with "\n", so the copy always uses "\n" line endings.
            sb.append(reader.readLine() + "\n");
            String line;

            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }

            result = sb.toString();
        } finally {
            inputStream.close();
        }

        final String FILENAME = "entries.json";

        FileOutputStream fos = context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
        try {
            fos.write(result.getBytes());
        } finally {
            fos.close();
        }
    }

    /**
     * Method to store the newest available manual of the time which is a the newest entry of the
     * clock entries list and as it is sorted by the time it is the latest entry of the list
     * @param context needed for method to access SharedPreferences
     */
    public static void storeNewestClockTimeFromFileInPrefs(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        ClockEntry clockEntry = null;

        try {
            clockEntry = JSONHelper.getLatestClockEntryWithoutDescriptionFromFile(context, "entries.json");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(clockEntry != null) {
            int hour = clockEntry.getHour();
            int minute = clockEntry.getMinute();

            SharedPreferences.Editor editPref = prefs.edit();
            editPref.putInt("key_pref_actual_clock_hour", hour);
            editPref.putInt("key_pref_actual_clock_minute", minute);
            editPref.putInt("key_pref_actual_clock_second", clockEntry.getSecond());
            editPref.commit();
        }
    }

    /**
     * Method to get time to next midnight for given time
     * @param context needed to access strings
     * @param hour   hour value
     * @param minute minute value
     * @param second second value
     * @return the final String to display
     */
    public static String getTimeToMidnightString(Context context, int hour, int minute, int second) {
        final String timetoMidnight;

        int minutesBefore = 60-minute;
        if(second>0) {
            minutesBefore--;
        }
        int secondsBefore = 60-second;
        String minutesText;
        String secondsText;

        // Chooses singular or plural unit text; only exactly 1 takes the singular.
        if(minutesBefore != 1) {
            minutesText = context.getString(R.string.minutes);
        }
        else {
            minutesText = context.getString(R.string.minute);
        }

        if(secondsBefore != 1) {
            secondsText = context.getString(R.string.seconds);
        }
        else {
            secondsText = context.getString(R.string.second);
        }

        // With zero seconds, only minutes are shown. Example: 23:57:00 gives 3 minutes.
        if(second==0) {
            timetoMidnight = context.getString(R.string.txt_timeBefore12, minutesBefore, minutesText);
        }
        else {
            timetoMidnight = context.getString(R.string.txt_timeBefore12WithSeconds, minutesBefore, minutesText, secondsBefore, secondsText);
        }

        return timetoMidnight;

    }
}

/*
 * Entry screen. On a first start it copies the bundled clock entries into app storage and stores
 * the newest clock time in the default preferences, then hosts the history fragment in the
 * activity's content view.
 */
package selmeno.de.doomsdayclock;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import java.io.IOException;

/**
 * The app's start: seeds the clock entries from the assets on the first start and shows the
 * history of the clock's settings.
 */
public class HistoryActivity extends FragmentActivity {

    private static final String TAG = HistoryActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Seeding runs only while key_pref_first_start is unset or true, as in the widget's
        // onEnabled.
        if(prefs.getBoolean(Constants.PREF_FIRST_START, true)) {
            try {
                Utility.copyClockEntriesFromAssetFolder(this);
                Utility.storeNewestClockTimeFromFileInPrefs(this);
                // The flag is cleared only after both steps succeed. If either throws, it stays
                // true and seeding is tried again on the next start. commit writes synchronously.
                prefs.edit().putBoolean(Constants.PREF_FIRST_START, false).commit();
            } catch (IOException e) {
                // A failed seed is only logged, and the activity still goes on to show the
                // fragment.
                Log.e(TAG, "IOException: ", e);
            }
        }

        // After a recreation the fragment manager restores the fragment with its selection.
        if(savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, HistoryFragment.newInstance())
                    .commit();
        }
    }
}

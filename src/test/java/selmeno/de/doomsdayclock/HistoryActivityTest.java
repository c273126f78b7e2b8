/*
 * Robolectric tests of the history screen as a user sees it: first-start seeding of the bundled
 * entries, a picked entry surviving recreation, the landscape layout, a broken entries file, and
 * the time and language rules of Utility and JSONHelper. start() runs the activity to resumed and
 * drains the main looper, so queued work is done before assertions. row and text read the strings
 * as shown. setUp points the data server at a port where nothing listens, so the online check
 * fails and the bundled data stays. OnlineUpdateTest and RunApp reuse start, text and row.
 */
package selmeno.de.doomsdayclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    @Before
    public void setUp() {
        // The update task runs inline; no data server listens on port 1.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The property is system-wide and other test classes set it too, so it is reset before
        // every test here.
        System.setProperty("doomsdayclock.server", "http://localhost:1");
    }

    static ActivityController<HistoryActivity> start() {
        // setup() takes the activity through create, start and resume. Idling the main looper then
        // runs posted callbacks, such as the update task's result, before the caller asserts.
        ActivityController<HistoryActivity> controller = Robolectric.buildActivity(HistoryActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String row(ListView list, int position) {
        // The row is built from the adapter rather than from the visible children, so rows beyond
        // the screen can be read too. Position 0 is the header, so the newest entry is row 1.
        View row = list.getAdapter().getView(position, null, list);
        return text(row, R.id.txt_year) + " " + text(row, R.id.txt_time) + " " + text(row, R.id.txt_description);
    }

    static void tap(ListView list, int position) {
        // A null view and id 0 are enough to reach the list's item click listener, which selects
        // the entry. Positions count the header, so 27 is the last of the 27 entries.
        list.performItemClick(null, position, 0);
    }

    @Test
    public void firstStartShowsBundledEntriesNewestFirst() {
        View root = start().get().getWindow().getDecorView();
        ListView list = root.findViewById(R.id.listView_ClockEntries);

        // 27 entries between the header and the footer
        assertEquals(29, list.getAdapter().getCount());
        // Row 1 is the newest entry. 23:58:31 is 89 seconds before midnight, which is shown below
        // as 1 minute 29 seconds.
        assertEquals("2025 23:58:31 Nuclear risks, climate change, biological threats and disruptive technologies keep growing.", row(list, 1));
        assertEquals("2018 23:58 Nuclear tensions over North Korea grow and climate action falters.", row(list, 4));
        assertTrue(row(list, 27).startsWith("1947 23:53 "));
        assertEquals("2025: Nuclear risks, climate change, biological threats and disruptive technologies keep growing.",
                text(root, R.id.txt_descriptionHeader));
        assertEquals("1 minute 29 seconds to midnight", text(root, R.id.txt_timeBefore12));
        assertEquals("Clock settings and descriptions: Bulletin of the Atomic Scientists.", text(root, R.id.txt_licence));

        // First-start seeding also stores the newest entry's time in the preferences and clears
        // the first-start flag.
        assertEquals(23, prefs.getInt(Constants.PREF_ACTUAL_CLOCK_HOUR, 0));
        assertEquals(58, prefs.getInt(Constants.PREF_ACTUAL_CLOCK_MINUTE, 0));
        assertEquals(31, prefs.getInt(Constants.PREF_ACTUAL_CLOCK_SECOND, 0));
        assertFalse(prefs.getBoolean(Constants.PREF_FIRST_START, true));
    }

    @Test
    public void pickedEntryStaysAfterRotation() {
        ActivityController<HistoryActivity> controller = start();
        // Position 27 is the 1947 entry. 23:53 is 420 seconds before midnight, exactly 7 minutes,
        // so no seconds part appears.
        tap((ListView) controller.get().findViewById(R.id.listView_ClockEntries), 27);
        assertTrue(text(controller.get().getWindow().getDecorView(), R.id.txt_descriptionHeader).startsWith("1947: "));
        assertEquals("7 minutes to midnight", text(controller.get().getWindow().getDecorView(), R.id.txt_timeBefore12));

        // recreate destroys the activity and rebuilds it from its saved state. The header still
        // showing 1947 proves the selection came back with the restored fragment instead of
        // falling back to the newest entry.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(controller.get().getWindow().getDecorView(), R.id.txt_descriptionHeader).startsWith("1947: "));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapePinsHeaderBesideList() {
        HistoryActivity activity = start().get();
        FrameLayout frame = activity.findViewById(R.id.FrameLayoutClock);
        ListView list = activity.findViewById(R.id.listView_ClockEntries);
        // In landscape the description header sits in the frame beside the list, not inside the
        // list as a header view.
        assertNotNull(frame.findViewById(R.id.txt_descriptionHeader));
        assertNull(list.findViewById(R.id.txt_descriptionHeader));

        // Position 2 is the second-newest entry, 2023.
        tap(list, 2);
        assertTrue(text(frame, R.id.txt_descriptionHeader).startsWith("2023: "));
    }

    @Test
    public void brokenEntriesFileShowsErrorWithoutCrash() throws Exception {
        // Clearing the first-start flag keeps seeding from overwriting the truncated file written
        // next.
        prefs.edit().putBoolean(Constants.PREF_FIRST_START, false).commit();
        try (FileOutputStream out = context.openFileOutput(Constants.CLOCK_FILE_NAME, Context.MODE_PRIVATE)) {
            out.write("{\"Time\": [".getBytes());
        }
        HistoryActivity activity = start().get();
        assertTrue(ShadowToast.showedToast(context.getString(R.string.toast_process_error) + " Error Code: 4"));
        // Only the header and footer remain, so the count is 2 with no entry rows.
        assertEquals(2, ((ListView) activity.findViewById(R.id.listView_ClockEntries)).getAdapter().getCount());
    }

    @Test
    public void rules() throws Exception {
        assertEquals("1 minute 29 seconds to midnight", Utility.getTimeToMidnightString(context, 23, 58, 31));
        assertEquals("3 minutes to midnight", Utility.getTimeToMidnightString(context, 23, 57, 0));
        // 23:57:59 leaves 121 seconds, shown as 2 minutes 1 second. Singular and plural are chosen
        // per unit, and a zero seconds part is left out, as in 3 minutes.
        assertEquals("2 minutes 1 second to midnight", Utility.getTimeToMidnightString(context, 23, 57, 59));

        // An entry without a description in the asked language falls back to Description_en;
        // the entries after it keep the asked language.
        try (FileOutputStream out = context.openFileOutput("test.json", Context.MODE_PRIVATE)) {
            out.write(("{\"Time\": [{\"year\": 1947, \"hour\": 23, \"minute\": 53, \"Description_en\": \"first\"},"
                    + " {\"year\": 1949, \"Description_en\": \"second\", \"Description_de\": \"zweite\"}]}").getBytes());
        }
        List<ClockEntry> entries = JSONHelper.getClockEntriesFromFile(context, "test.json", "de");
        assertEquals("first", entries.get(0).getDescription());
        // Entries come back in file order here: index 0 is the first object in the file, 1947.
        assertEquals(1947, entries.get(0).getYear());
        assertEquals("zweite", entries.get(1).getDescription());
    }
}

/*
 * Robolectric tests of the online update. Each test serves a JSON file over local HTTP with
 * ClockDataServer, points doomsdayclock.server at it and starts the history screen. The screen's
 * update task compares the served lastUpdate with the stored one, downloads newer entries and
 * reports the outcome in a toast. The executor override runs that task inline, except in the last
 * test, which collects the task and runs it only after the screen is gone.
 */
package selmeno.de.doomsdayclock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static selmeno.de.doomsdayclock.HistoryActivityTest.row;
import static selmeno.de.doomsdayclock.HistoryActivityTest.start;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OnlineUpdateTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick a free port. Closing the socket frees that port, either for
        // the server or as an address where nothing answers.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static int entryRows() {
        // the list's rows less its header and footer
        return ((ListView) start().get().findViewById(R.id.listView_ClockEntries)).getAdapter().getCount() - 2;
    }

    private File serve(String body) throws Exception {
        File served = new File(context.getCacheDir(), "served.json");
        Files.write(served.toPath(), body.getBytes("utf-8"));
        int port = freePort();
        // the stand-in server is in the default package, so it is started by name
        Class.forName("ClockDataServer").getMethod("main", String[].class)
                .invoke(null, (Object) new String[]{served.getPath(), String.valueOf(port)});
        System.setProperty("doomsdayclock.server", "http://localhost:" + port);
        return served;
    }

    private static JSONObject bundledData() throws Exception {
        // The path is relative to the working directory, so these tests must run from the module
        // root.
        return new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/assets/entries.json")), "utf-8"));
    }

    private void assertStored(File served) throws Exception {
        try (FileInputStream in = context.openFileInput(Constants.CLOCK_FILE_NAME)) {
            // The stored entries file must match the served body byte for byte.
            assertEquals(new String(Files.readAllBytes(served.toPath()), "utf-8"), new String(in.readAllBytes(), "utf-8"));
        }
    }

    @Test
    public void newerOnlineDataReplacesTheEntriesOnce() throws Exception {
        JSONObject data = bundledData();
        data.getJSONArray("Time").put(new JSONObject().put("id", 28).put("year", 2026).put("hour", 23)
                .put("minute", 58).put("second", 45).put("Description_en", "Served entry"));
        // The trailing newline matters because get appends one after every line. Without it the
        // stored copy would differ from the served file by that last newline.
        File served = serve(data.toString() + "\n");

        ListView list = start().get().findViewById(R.id.listView_ClockEntries);
        assertEquals(28, list.getAdapter().getCount() - 2);
        // The appended 2026 entry shows first, ahead of the bundled 2025 one.
        assertEquals("2026 23:58:45 Served entry", row(list, 1));
        assertEquals(context.getString(R.string.toast_new_entries), ShadowToast.getTextOfLatestToast());
        String stored = PreferenceManager.getDefaultSharedPreferences(context).getString(Constants.PREF_LAST_UPDATE_TIME, null);
        // The stored update time equals the file's last-modified time as served. On the next start
        // the two compare equal, so nothing is downloaded.
        assertEquals(served.lastModified(), new DateTime(stored).getMillis());
        assertStored(served);

        // started again with that time stored: nothing is downloaded and no toast is shown
        int toasts = ShadowToast.shownToastCount();
        assertEquals(28, entryRows());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void noServerShowsErrorAndKeepsBundledEntries() throws Exception {
        System.setProperty("doomsdayclock.server", "http://localhost:" + freePort());
        // With the download failing, the 27 bundled entries remain and the general error toast is
        // shown.
        assertEquals(27, entryRows());
        assertEquals(context.getString(R.string.toast_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void malformedOnlineDataShowsErrorWithoutCrash() throws Exception {
        serve("{\"Time\": [\n");
        // Unlike the broken local file in HistoryActivityTest, this leaves no entry rows, and the
        // screen still opens.
        assertEquals(0, entryRows());
        assertEquals(context.getString(R.string.toast_process_error) + " Error Code: 7", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingTheScreenDuringTheDownloadStillStoresTheData() throws Exception {
        List<Runnable> background = new ArrayList<>();
        // Collecting the task instead of running it lets the activity be destroyed before the
        // download happens.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        File served = serve(bundledData().toString() + "\n");
        start().pause().stop().destroy();
        // The collected download runs after destroy, and idling then delivers its result. The data
        // must still be stored.
        background.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertStored(served);
    }
}

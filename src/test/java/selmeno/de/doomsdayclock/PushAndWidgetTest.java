/*
 * Robolectric tests of the push message service and the home-screen widget. receive builds a data
 * message and hands it straight to ClockFirebaseMessagingService. The tests then check the stored
 * time, the pictures on placed widgets and the posted notification. Widget pictures are compared
 * with sameAs against one drawn by DoomsdayclockWidget.addClockBitmapToImageView on a newly placed
 * widget, so real drawing is needed, hence native graphics mode.
 */
package selmeno.de.doomsdayclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import selmeno.de.doomsdayclock.notification.ClockFirebaseMessagingService;
import selmeno.de.doomsdayclock.widget.DoomsdayclockWidget;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushAndWidgetTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    private final ShadowAppWidgetManager homeScreen = shadowOf(appWidgetManager);
    private final NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

    private int[] placeWidgets(int count) {
        // This places widgets as a home screen would. As firstWidgetSeedsEntriesAndShowsNewestTime
        // shows, the first placement seeds the entries and stores the newest time unless the
        // first-start flag is false.
        return homeScreen.createWidgets(DoomsdayclockWidget.class, R.layout.widget_doomsdayclock, count);
    }

    private Bitmap shown(int widgetId) {
        ImageView image = homeScreen.getViewFor(widgetId).findViewById(R.id.imageView_clockWidget);
        // The cast assumes the widget's image holds a BitmapDrawable and fails otherwise.
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /** The widget's picture of the given time, drawn on a widget placed for the comparison. */
    private Bitmap clockAt(int hour, int minute, int second) {
        // A separate widget is placed so that drawing the comparison picture never changes a
        // widget under test.
        int widgetId = placeWidgets(1)[0];
        DoomsdayclockWidget.addClockBitmapToImageView(context, appWidgetManager, widgetId, hour, minute, second);
        return shown(widgetId);
    }

    private void receive(String action) {
        // All values travel as strings in the data map. action selects the handling, and 23:58:30
        // is the time the tests expect to be stored.
        RemoteMessage message = new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("action", action)
                .addData("hour", "23").addData("minute", "58").addData("second", "30").build();
        // setupService gives the service its context. The message is delivered directly, and
        // idling the main looper runs any work the service posted.
        Robolectric.setupService(ClockFirebaseMessagingService.class).onMessageReceived(message);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void timeChangedMessageStoresRedrawsAndNotifies() {
        // no seeding: the widgets show 12:00:00 before the message
        prefs.edit().putBoolean(Constants.PREF_FIRST_START, false).commit();
        // With seeding, the widgets would already show 23:58:31 here.
        int[] widgetIds = placeWidgets(2);

        receive("time_changed");

        assertEquals(23, prefs.getInt(Constants.PREF_ACTUAL_CLOCK_HOUR, 0));
        assertEquals(58, prefs.getInt(Constants.PREF_ACTUAL_CLOCK_MINUTE, 0));
        assertEquals(30, prefs.getInt(Constants.PREF_ACTUAL_CLOCK_SECOND, 0));
        // Every placed widget must match a picture drawn for 23:58:30, so the message redraws all
        // widgets, not only the first.
        Bitmap expected = clockAt(23, 58, 30);
        for (int widgetId : widgetIds) {
            assertTrue(expected.sameAs(shown(widgetId)));
        }

        List<Notification> posted = shadowOf(notificationManager).getAllNotifications();
        // There is one notification, however many widgets are placed.
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("doomsdayclock", notification.getChannelId());
        // The channel must exist as well, because Android 8 and later need it for a notification
        // posted with a channel id.
        assertNotNull(notificationManager.getNotificationChannel("doomsdayclock"));
        assertEquals(context.getString(R.string.txt_notificationTitle), notification.extras.getString(Notification.EXTRA_TITLE));
        // 23:58:30 is 90 seconds before midnight, shown as 1 minute 30 seconds.
        assertEquals("1 minute 30 seconds to midnight", notification.extras.getString(Notification.EXTRA_TEXT));
        // Auto-cancel removes the notification when it is tapped, and its content intent opens the
        // history screen.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(HistoryActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void otherActionChangesNothingAndNotifyOffPostsNothing() {
        receive("other");
        // An unknown action stores nothing, so the hour key stays absent.
        assertFalse(prefs.contains(Constants.PREF_ACTUAL_CLOCK_HOUR));

        prefs.edit().putBoolean(Constants.PREF_NOTIFY, false).commit();
        receive("time_changed");
        // With notifications off the time is still stored; only the notification is skipped.
        assertEquals(58, prefs.getInt(Constants.PREF_ACTUAL_CLOCK_MINUTE, 0));
        assertEquals(0, shadowOf(notificationManager).getAllNotifications().size());
    }

    @Test
    public void firstWidgetSeedsEntriesAndShowsNewestTime() {
        int widgetId = placeWidgets(1)[0];

        // With the flag unset, placing the first widget copies the entries file and stores the
        // newest bundled time, 23:58:31.
        assertTrue(context.getFileStreamPath(Constants.CLOCK_FILE_NAME).exists());
        assertEquals(23, prefs.getInt(Constants.PREF_ACTUAL_CLOCK_HOUR, 0));
        assertEquals(58, prefs.getInt(Constants.PREF_ACTUAL_CLOCK_MINUTE, 0));
        assertEquals(31, prefs.getInt(Constants.PREF_ACTUAL_CLOCK_SECOND, 0));
        assertTrue(clockAt(23, 58, 31).sameAs(shown(widgetId)));
    }

    @Test
    public void widgetShowsNoonWhenNoTimeIsStored() {
        prefs.edit().putBoolean(Constants.PREF_FIRST_START, false).commit();
        int widgetId = placeWidgets(1)[0];

        assertTrue(clockAt(12, 0, 0).sameAs(shown(widgetId)));
        // The second check shows that the comparison can tell two different times apart, so the
        // first check means something.
        assertFalse(clockAt(23, 58, 31).sameAs(shown(widgetId)));
    }
}

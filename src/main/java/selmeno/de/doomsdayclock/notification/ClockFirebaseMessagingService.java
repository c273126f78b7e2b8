/*
 * Handles Firebase push messages that announce a new clock time and fans them out to the
 * home-screen widgets and the notification area. A data message whose "action" is "time_changed"
 * has its hour, minute and second parsed and committed to default shared preferences, under the
 * keys DoomsdayclockWidget reads when it redraws. Only then does updateWidgets broadcast an update
 * to every placed widget. Finally, a notification is posted unless the user turned the notify
 * preference off. Tapping that notification opens HistoryActivity.
 */
package selmeno.de.doomsdayclock.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import selmeno.de.doomsdayclock.HistoryActivity;
import selmeno.de.doomsdayclock.R;
import selmeno.de.doomsdayclock.Utility;
import selmeno.de.doomsdayclock.widget.DoomsdayclockWidget;

public class ClockFirebaseMessagingService extends FirebaseMessagingService{

    // LOG TAG
    private static final String TAG = ClockFirebaseMessagingService.class.getSimpleName();

    /**
     * Creates Notification to show actual clock time and time to midnight.
     * @param hour Actual hour.
     * @param minute Actual minute.
     * @param second Actual second.
     */
    private void createNotification(int hour, int minute, int second){

        String timeToMidnightText = Utility.getTimeToMidnightString(getApplicationContext(), hour, minute, second);


        // The channel id "doomsdayclock" must match the channel registered below. Auto-cancel
        // removes the notification once it is tapped.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getApplicationContext(), "doomsdayclock")
                        .setContentTitle(getApplicationContext().getString(R.string.txt_notificationTitle))
                        .setContentText(timeToMidnightText)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(),
                                R.mipmap.ic_launcher))
                        .setAutoCancel(true);

        Intent resultIntent = new Intent(getApplicationContext(), HistoryActivity.class);

        // A fixed request code of 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls
        // instead of creating a new one each time.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        this,
                        0,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        // Sets an ID for the notification
        int mNotificationId = 0;
        mBuilder.setContentIntent(resultPendingIntent);
        // Gets an instance of the NotificationManager service
        NotificationManager mNotifyMgr =
                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Android 8 and up drop notifications on a channel that is not registered.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Registering an existing channel id again is allowed, so this runs on every
            // notification without duplicating the channel.
            mNotifyMgr.createNotificationChannel(new NotificationChannel("doomsdayclock",
                    getApplicationContext().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }

        // Because the id is always 0, each new time change replaces the previous notification
        // rather than stacking another.
        mNotifyMgr.notify(mNotificationId, mBuilder.build());
    }

    /**
     * Sends an explicit ACTION_APPWIDGET_UPDATE broadcast to DoomsdayclockWidget carrying the ids
     * of all placed widgets, which drives its onUpdate. With no widgets placed, the id array is
     * empty and nothing is redrawn.
     */
    public void updateWidgets(){

        Intent updateIntent = new Intent(this, DoomsdayclockWidget.class);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplication());
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(getApplication(), DoomsdayclockWidget.class));
        // update Widgets
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,ids);
        sendBroadcast(updateIntent);
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // Messages without an action, or with any other action, are ignored. The containsKey check
        // keeps equals from being called on null.
        if(data.containsKey("action") && data.get("action").equals("time_changed")) {
            // A missing or non-numeric field makes parseInt throw, and this happens before
            // anything is stored or shown.
            int hour = Integer.parseInt(data.get("hour"));
            int minute = Integer.parseInt(data.get("minute"));
            int second = Integer.parseInt(data.get("second"));
            // write received values into preferences
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editPref = prefs.edit();
            editPref.putInt("key_pref_actual_clock_hour", hour);
            editPref.putInt("key_pref_actual_clock_minute", minute);
            editPref.putInt("key_pref_actual_clock_second", second);
            // The commit writes synchronously, so the widget's update triggered next reads the new
            // time rather than the old one.
            editPref.commit();
            // force all widgets to update
            updateWidgets();
            // notify user if preference is set
            if(prefs.getBoolean("key_pref_notify", true)) {
                createNotification(hour, minute, second);
            }
        }
    }
}

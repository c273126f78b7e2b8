package selmeno.de.doomsdayclock.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RemoteViews;

import java.io.FileNotFoundException;
import java.io.IOException;

import selmeno.de.doomsdayclock.Clock;
import selmeno.de.doomsdayclock.R;
import selmeno.de.doomsdayclock.Utility;

// Implementation of App Widget functionality.
public class DoomsdayclockWidget extends AppWidgetProvider {

    // Size of the widget clock in dp
    private static final int CLOCK_SIZE_DP = 400;

    // LOG Tag
    private static final String TAG = DoomsdayclockWidget.class.getSimpleName();

    /**
     * Creates a Bitmap from the given clock instance.
     * @param clock Clock instance to create Bitmap from.
     * @return Bitmap which was created from the given clock instance.
     */
    public static Bitmap getBitmapFromClock(Clock clock){

        // ARGB_8888 uses 4 bytes per pixel. A 1200x1200 px clock, for example, needs about 5.76
        // MB.
        Bitmap bitmap = Bitmap.createBitmap(
                clock.getClockWidth(), clock.getClockHeight(), Bitmap.Config.ARGB_8888
        );
        Canvas canvas = new Canvas(bitmap);
        clock.draw(canvas);
        return bitmap;
    }

    /**
     * Utility method for converting dip to pixel.
     * @param context Context in which to do the converting.
     * @param dip Number of dip.
     * @return Number of pixel.
     */
    public static int dpToPixel(Context context , int dip){
        Resources resources = context.getResources();
        // The cast drops the fraction. For example, 400 dp at density 2.0 gives 800 px, and at 1.5
        // it gives 600 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                resources.getDisplayMetrics());
    }

    /**
     * Draws the given time onto a clock of fixed size and pushes the result to a single widget.
     */
    public static void addClockBitmapToImageView(Context context, AppWidgetManager
            appWidgetManager, int appWidgetId, int hour, int minute, int second){
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.widget_doomsdayclock);
        // create Clock instance and set size
        Clock clock = new Clock(context);
        // convert dp into pixel
        int adjustedClockSize = dpToPixel(context, CLOCK_SIZE_DP);
        // The size is set before getBitmapFromClock reads the clock's width and height for the
        // bitmap.
        clock.changeClockSize(adjustedClockSize, adjustedClockSize);
        // set given time
        clock.setTime(hour, minute, second);
        views.setImageViewBitmap(R.id.imageView_clockWidget, getBitmapFromClock(clock));
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
        SharedPreferences prefs = PreferenceManager.
                getDefaultSharedPreferences(context);
        // Until a time message has been stored, widgets show 12:00:00.
        int hour = prefs.getInt("key_pref_actual_clock_hour", 12);
        int minute = prefs.getInt("key_pref_actual_clock_minute", 0);
        int second = prefs.getInt("key_pref_actual_clock_second", 0);
        // Construct the RemoteViews object
        addClockBitmapToImageView(context, appWidgetManager, appWidgetId, hour, minute, second);
    }

    /**
     * This also runs when the messaging service broadcasts an update for all widget ids.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
        SharedPreferences prefs = PreferenceManager.
                getDefaultSharedPreferences(context);

        // Seeding runs only while key_pref_first_start is unset or true.
        if(prefs.getBoolean("key_pref_first_start", true)){
            try {
                Utility.copyClockEntriesFromAssetFolder(context);
            } catch (FileNotFoundException e) {
                Log.e(TAG, "Exception: " + e);
            } catch (IOException e) {
                Log.e(TAG, "Exception: " + e);
            }
            // This step runs even when copying failed, because the exceptions above are only
            // logged.
            Utility.storeNewestClockTimeFromFileInPrefs(context);
        }
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }
}

package selmeno.de.doomsdayclock;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as a phone would (Robolectric plays the phone), prints what its screen shows and
 * writes a picture of it to target/screen.png. Not a test: run it with mvn -q test -Dtest=RunApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        // The background update task runs inline; its result still reaches the screen through the
        // main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        System.out.println(((TextView) root.findViewById(R.id.txt_descriptionHeader)).getText());
        System.out.println(((TextView) root.findViewById(R.id.txt_timeBefore12)).getText());
        ListView list = root.findViewById(R.id.listView_ClockEntries);
        ListAdapter adapter = list.getAdapter();
        for (int position = list.getHeaderViewsCount(); position < adapter.getCount() - list.getFooterViewsCount(); position++) {
            View row = adapter.getView(position, null, list);
            System.out.println(((TextView) row.findViewById(R.id.txt_year)).getText() + "  "
                    + ((TextView) row.findViewById(R.id.txt_time)).getText() + "  "
                    + ((TextView) row.findViewById(R.id.txt_description)).getText());
        }
        System.out.println(((TextView) root.findViewById(R.id.txt_licence)).getText());
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());

        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

/*
 * Prints the history screen's texts and saves a PNG of the screen, using the same start, text and
 * row helpers as HistoryActivityTest. It asserts nothing, but any exception still fails the run
 * under JUnit. It doesn't set doomsdayclock.server, so the update check goes to the default
 * address unless the JVM was given the property.
 */
package selmeno.de.doomsdayclock;

import static selmeno.de.doomsdayclock.HistoryActivityTest.row;
import static selmeno.de.doomsdayclock.HistoryActivityTest.start;
import static selmeno.de.doomsdayclock.HistoryActivityTest.text;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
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
        View root = start().get().getWindow().getDecorView();

        System.out.println(text(root, R.id.txt_descriptionHeader));
        System.out.println(text(root, R.id.txt_timeBefore12));
        ListView list = root.findViewById(R.id.listView_ClockEntries);
        // Positions 0 and count − 1 are the header and footer, so only the entry rows are printed,
        // newest first.
        for (int position = 1; position < list.getAdapter().getCount() - 1; position++) {
            System.out.println(row(list, position));
        }
        System.out.println(text(root, R.id.txt_licence));
        // This shows the latest toast, such as the outcome of the update check, or null if none
        // was shown.
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());

        // After start the decor view has its laid-out size, so the bitmap matches the screen.
        // Native graphics mode makes draw produce real pixels.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The path is relative, so the target folder must exist in the working directory, as it
        // does under mvn. The quality argument has no effect on lossless PNG.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

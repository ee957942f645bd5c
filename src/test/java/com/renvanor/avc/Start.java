/*
 * Uses GraphicsMode NATIVE, so Robolectric draws real pixels and the saved bitmap holds the
 * rendered window rather than a blank one. It asserts nothing; for each screen it prints the
 * adapter's tracks, the title, times, seek bar and which of play and pause is shown, then saves
 * the picture.
 */
package com.renvanor.avc;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts each screen of the app, prints what it shows and writes a screenshot to
 * target/screens/<Activity>.png. Run it with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void startScreens() throws Exception {
        // Each screen gets a fresh Host, then run and 100 ms of idle so start-up work and the
        // first layout are done before the window is read and drawn.
        for (Class<? extends Activity> screen : new Class[] { Audio509506.class, Audio509512.class }) {
            Host host = new Host();
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            host.run();
            host.idle(100);
            // The decor view covers the whole window, so its width and height size the bitmap.
            View root = activity.getWindow().getDecorView();
            System.out.println("== " + screen.getSimpleName() + ": " + activity.getTitle());
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            AudioTrackAdapter adapter = (AudioTrackAdapter) list.getAdapter();
            // The loop skips the list when the recycler has no adapter.
            for (int i = 0; adapter != null && i < adapter.getItemCount(); ++i) {
                System.out.println("  track " + i + ": " + ((AudioItem) adapter.getItem(i)).title);
            }
            SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
            // Play and pause are reported by visibility, showing which of the two the screen
            // offers at this moment.
            System.out.println("  title: " + ((TextView) activity.findViewById(R.id.track_title)).getText()
                    + ", time " + ((TextView) activity.findViewById(R.id.time_current)).getText()
                    + " / " + ((TextView) activity.findViewById(R.id.time_total)).getText()
                    + ", seek bar " + seekBar.getProgress() + "/" + seekBar.getMax()
                    + ", play button " + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "shown" : "hidden")
                    + ", pause button " + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
            // ARGB_8888 keeps full color and alpha; PNG is lossless, so the quality of 100 has no
            // effect.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/screens/" + screen.getSimpleName() + ".png");
            // mkdirs makes target/screens on a first run and leaves an existing folder as it is.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  screenshot: " + file);
        }
    }
}

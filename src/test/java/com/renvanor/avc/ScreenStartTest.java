/*
 * Starts each screen through Robolectric and checks its title, its track list in order, and that
 * its playback controls are shown from the first frame.
 */
package com.renvanor.avc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenStartTest {
    /**
     * A fresh Host is made before each screen is built, and host.run() lets posted start-up work
     * finish before anything is read; each adapter row must be an AudioItem whose title matches
     * the expected list at the same position.
     */
    private static void assertStarts(Class<? extends Activity> screen, String title, String... tracks) {
        Host host = new Host();
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        host.run();
        assertEquals(title, activity.getTitle().toString());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(tracks.length, list.getAdapter().getItemCount());
        for (int i = 0; i < tracks.length; ++i) {
            assertEquals(tracks[i], ((AudioItem) ((AudioTrackAdapter) list.getAdapter()).getItem(i)).title);
        }
        // Each control must be VISIBLE, not merely present in the layout.
        for (int id : new int[] { R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat,
                R.id.seekbar, R.id.time_current, R.id.time_total }) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertNotNull(((TextView) activity.findViewById(R.id.track_title)).getText());
    }

    @Test
    public void screensStartWithTheirTracksAndControls() {
        assertStarts(Audio509506.class, "Tones", "Low tone", "Middle tone", "High tone");
        assertStarts(Audio509512.class, "More Tones", "Bell", "Buzz", "C tone", "G tone");
    }
}

/*
 * Checks two pieces of logic without a screen: how Playlist moves between tracks under each repeat
 * mode, and how ShoutcastMetadata reads a station status page. The page body is one
 * comma-separated line of seven fields, in the order that TrackInfoTest's expected station text
 * shows.
 */
package com.renvanor.avc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void manualMovesStopAtTheEndsUnlessAllTracksRepeat() {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.expand(new String[] { "a", "b", "c" }, new String[] { "A", "B", "C" }, null, null);
        Playlist playlist = builder.build();
        // Index 2 is the last of three tracks, so a manual advance refuses and keeps the index.
        playlist.setCurrentIndex(2);
        assertFalse(playlist.advance(Playlist.Advance.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
        // ALL_TRACKS wraps: previous from index 0 goes to index 2.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        // ONE_TRACK blocks a manual advance at the end, yet an automatic one succeeds and stays on
        // track 2.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertFalse(playlist.advance(Playlist.Advance.MANUAL));
        assertTrue(playlist.advance(Playlist.Advance.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void aStatusPageNeedsItsSevenFields() {
        // Fields 3,0,7,50,2,64 give 3 listeners, status 0 and bitrate 64, and &amp; is decoded in
        // the name.
        ShoutcastMetadata metadata = ShoutcastMetadata.parseHTML("<html><body>3,0,7,50,2,64,Rock &amp; Roll</body></html>");
        assertEquals(0, metadata.onlineStatus);
        assertEquals(64, metadata.bitrate);
        assertEquals("Rock & Roll", metadata.getName());
        // Fewer than seven fields, or a non-numeric one such as x, gives the same empty instance.
        assertSame(ShoutcastMetadata.empty(), ShoutcastMetadata.parseHTML("<html><body>3,1,7</body></html>"));
        assertSame(ShoutcastMetadata.empty(), ShoutcastMetadata.parseHTML("<html><body>x,1,7,50,2,64,Name</body></html>"));
    }
}

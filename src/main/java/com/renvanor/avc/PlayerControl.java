package com.renvanor.avc;

import android.media.MediaPlayer;

/**
 * The commands a prepared media player takes. A live stream has no duration, so it cannot seek.
 */
class PlayerControl {
    enum Command { PAUSE, SEEK_TO }

    private final MediaPlayer player;
    private boolean prepared;

    PlayerControl(MediaPlayer player) {
        this.player = player;
    }

    void setPrepared() {
        prepared = true;
    }

    boolean supports(Command command) {
        switch (command) {
            case SEEK_TO:
                // getDuration is -1 when there is no known duration, as for a live stream.
                return prepared && player.getDuration() > 0;
            case PAUSE:
            default:
                return prepared;
        }
    }

    /**
     * Does not check supports(SEEK_TO) itself.
     */
    void seekTo(int position) {
        player.seekTo(position);
    }
}

package com.renvanor.avc;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Audioplayer_1615195485_3e87da7a1f$19 implements Runnable {
    final Audioplayer_1615195485_3e87da7a1f outer;

    Audioplayer_1615195485_3e87da7a1f$19(Audioplayer_1615195485_3e87da7a1f audioplayer_1615195485_3e87da7a1f) {
        this.outer = audioplayer_1615195485_3e87da7a1f;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}

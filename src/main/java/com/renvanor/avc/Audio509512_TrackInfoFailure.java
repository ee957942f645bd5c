package com.renvanor.avc;

import android.widget.Toast;

/**
 * Posted when a track-info lookup of Audio509512 fails: closes the progress dialog and says so.
 */
final class Audio509512_TrackInfoFailure implements Runnable {
   final Audio509512 outer;

   Audio509512_TrackInfoFailure(Audio509512 audio) {
      this.outer = audio;
   }

   @Override
   public final void run() {
      // The progress dialog goes first, so it does not stay up behind the failure message.
      this.outer.removeDialog(Audio509512.TRACK_INFO_PROGRESS_DIALOG_ID);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}

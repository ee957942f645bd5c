package com.renvanor.avc;

import android.widget.Toast;

final class Audio509512$19 implements Runnable {
   final Audio509512 outer;

   Audio509512$19(Audio509512 audio) {
      this.outer = audio;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}

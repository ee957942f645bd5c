package com.renvanor.avc;

final class Audio509512$16 implements ResultLoader.ResultListener {
   final Audio509512 outer;
   final AudioItem item;

   Audio509512$16(Audio509512 audio, AudioItem audioItem) {
      this.outer = audio;
      this.item = audioItem;
   }

   @Override
   public final void onLoaded(LoadResult result) {
      Audio509512.access$3300(this.outer, this.item, result);
   }

   @Override
   public final void onError(String html, int errorStatus) {
      // Only these two error codes keep the returned html; any other error is dropped without
      // effect.
      if(errorStatus == -3 || errorStatus == -1) {
         this.outer.lastBadHtml = html;
      }

   }
}

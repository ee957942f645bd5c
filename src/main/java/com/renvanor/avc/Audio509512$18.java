package com.renvanor.avc;

final class Audio509512$18 implements Runnable {
   final Audio509512 outer;
   final AudioItem item;

   Audio509512$18(Audio509512 audio, AudioItem audioItem) {
      this.outer = audio;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      // Same end state as the null-trackInfo path in Audio509512$17, apart from the order of the
      // access calls.
      this.outer.removeDialog(3);
      Audio509512.access$5300(this.outer);
      Audio509512.access$5500(this.outer);
      this.outer.trackInfoTitle = this.item.title;
      // Only the item's own title and description are known here, so the other fields are cleared.
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      Audio509512.access$5100(this.outer);
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}

package com.renvanor.avc;

final class Audio509512$17 implements TrackInfoListener {
   final Audio509512 outer;
   final AudioItem item;

   Audio509512$17(Audio509512 audio, AudioItem audioItem) {
      this.outer = audio;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is closed before dialog 2 with the track details is shown.
      this.outer.removeDialog(3);
      Audio509512.access$5300(this.outer);
      this.outer.trackInfoTitle = this.item.title;
      if(trackInfo != null) {
         this.outer.trackInfoArtist = trackInfo.artist;
         this.outer.trackInfoAlbum = trackInfo.album;
         this.outer.trackInfoYear = trackInfo.year;
      } else {
         // With no track info, empty strings are stored instead of null, so the dialog fields are
         // still set.
         this.outer.trackInfoArtist = "";
         this.outer.trackInfoAlbum = "";
         this.outer.trackInfoYear = "";
      }

      // Always cleared, since this listener has no shoutcast value to offer.
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      Audio509512.access$5100(this.outer);
      this.outer.showingTrackInfo = true;
      Audio509512.access$5500(this.outer);
      this.outer.showDialog(2);
   }
}

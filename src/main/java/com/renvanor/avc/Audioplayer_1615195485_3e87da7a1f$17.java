package com.renvanor.avc;

/**
 * Fills the track info fields from the given item and lookup result, then swaps dialog 3 for
 * dialog 2.
 */
final class Audioplayer_1615195485_3e87da7a1f$17 implements TrackInfoCallback {
    final Audioplayer_1615195485_3e87da7a1f outer;
    final AudioItem val$item;

    Audioplayer_1615195485_3e87da7a1f$17(Audioplayer_1615195485_3e87da7a1f audioplayer_1615195485_3e87da7a1f, AudioItem audioItem) {
        this.outer = audioplayer_1615195485_3e87da7a1f;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audioplayer_1615195485_3e87da7a1f.access$5300(this.outer);
        this.outer.itemTitle = this.val$item.title;
        if (trackInfo != null) {
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackTitle = trackInfo.title;
            this.outer.trackAlbum = trackInfo.album;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackTitle = "";
            this.outer.trackAlbum = "";
        }
        this.outer.trackComment = "";
        this.outer.itemUrl = this.val$item.url;
        Audioplayer_1615195485_3e87da7a1f.access$5100(this.outer);
        this.outer.showTrackInfo = true;
        Audioplayer_1615195485_3e87da7a1f.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}

package com.renvanor.avc;

/**
 * Shows the track dialog using only the item title and URL, with all track fields cleared.
 */
final class Audioplayer_1615195485_3e87da7a1f$18 implements Runnable {
    final Audioplayer_1615195485_3e87da7a1f outer;
    final AudioItem val$item;

    Audioplayer_1615195485_3e87da7a1f$18(Audioplayer_1615195485_3e87da7a1f audioplayer_1615195485_3e87da7a1f, AudioItem audioItem) {
        this.outer = audioplayer_1615195485_3e87da7a1f;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audioplayer_1615195485_3e87da7a1f.access$5300(this.outer);
        Audioplayer_1615195485_3e87da7a1f.access$5500(this.outer);
        this.outer.itemTitle = this.val$item.title;
        this.outer.trackArtist = "";
        this.outer.trackTitle = "";
        this.outer.trackAlbum = "";
        this.outer.trackComment = "";
        this.outer.itemUrl = this.val$item.url;
        Audioplayer_1615195485_3e87da7a1f.access$5100(this.outer);
        this.outer.showTrackInfo = true;
        this.outer.showDialog(2);
    }
}

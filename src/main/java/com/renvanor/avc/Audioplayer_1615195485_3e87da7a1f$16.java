package com.renvanor.avc;

final class Audioplayer_1615195485_3e87da7a1f$16 implements ShoutcastMetadataFetcher.ResultListener {
    final Audioplayer_1615195485_3e87da7a1f outer;
    final AudioItem val$item;

    Audioplayer_1615195485_3e87da7a1f$16(Audioplayer_1615195485_3e87da7a1f audioplayer_1615195485_3e87da7a1f, AudioItem audioItem) {
        this.outer = audioplayer_1615195485_3e87da7a1f;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata metaData) {
        Audioplayer_1615195485_3e87da7a1f.access$3300(this.outer, this.val$item, metaData);
    }

    @Override
    public final void onError(String errorMsg, int errorType) {
        // Only error types -3 and -1 record a message; other errors are ignored.
        if (errorType == -3 || errorType == -1) {
            this.outer.metadataError = errorMsg;
        }
    }
}

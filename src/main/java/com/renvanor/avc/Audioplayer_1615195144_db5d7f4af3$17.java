package com.renvanor.avc;

final class Audioplayer_1615195144_db5d7f4af3$17 implements
		TrackInfoCallback {
	final Audioplayer_1615195144_db5d7f4af3 this$0;
	final AudioItem val$audioItem;
	
	Audioplayer_1615195144_db5d7f4af3$17(Audioplayer_1615195144_db5d7f4af3 activity,
			AudioItem audioItem) {
		this$0 = activity;
		val$audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Closes dialog 3 before showing the track info dialog 2.
		this$0.removeDialog(3);
		this$0.cancelLookup();
		this$0.trackTitle = val$audioItem.title;
		// Without track info the artist, album and genre are blanked, so values from an earlier
		// track never show.
		if (trackInfo != null) {
			this$0.trackArtist = trackInfo.artist;
			this$0.trackAlbum = trackInfo.album;
			this$0.trackGenre = trackInfo.genre;
		}
		else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackGenre = "";
		}
		this$0.trackComment = "";
		this$0.trackUrl = val$audioItem.url;
		this$0.prepareTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.updateTrackDisplay();
		this$0.showDialog(2);
	}
}

package com.renvanor.avc;

final class Audioplayer_1615195144_db5d7f4af3$18 implements Runnable {
	final Audioplayer_1615195144_db5d7f4af3 this$0;
	final AudioItem val$audioItem;
	
	Audioplayer_1615195144_db5d7f4af3$18(Audioplayer_1615195144_db5d7f4af3 activity,
			AudioItem audioItem) {
		this$0 = activity;
		val$audioItem = audioItem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.cancelLookup();
		// The display is refreshed before the track fields are reset here, so it shows the values
		// from before this reset.
		this$0.updateTrackDisplay();
		this$0.trackTitle = val$audioItem.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackGenre = "";
		this$0.trackComment = "";
		this$0.trackUrl = val$audioItem.url;
		this$0.prepareTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}

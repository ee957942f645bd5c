package com.renvanor.avc;

final class Audioplayer_1615195144_db5d7f4af3$16 implements
		MetadataLookup.LookupCallback {
	final Audioplayer_1615195144_db5d7f4af3 this$0;
	final AudioItem val$audioItem;

	Audioplayer_1615195144_db5d7f4af3$16(Audioplayer_1615195144_db5d7f4af3 activity,
			AudioItem audioItem) {
		this$0 = activity;
		val$audioItem = audioItem;
	}

	@Override
	public final void onError(String value, int errorCode) {
		switch (errorCode) {
			// Only codes -3 and -1 record the message; other error codes are ignored.
			case -3:
			case -1:
				this$0.lookupErrorMessage = value;
		}
	}

	@Override
	public final void onMetadata(ShoutcastMetadata metadata) {
		// Passes on the item captured when the lookup started, not whatever item is current now.
		this$0.onMetadataLoaded(val$audioItem, metadata);
	}
}

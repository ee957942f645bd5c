package com.renvanor.avc;

import android.widget.Toast;

final class Audioplayer_1615195144_db5d7f4af3$19 implements Runnable {
	final Audioplayer_1615195144_db5d7f4af3 this$0;
	
	Audioplayer_1615195144_db5d7f4af3$19(Audioplayer_1615195144_db5d7f4af3 activity) {
		this$0 = activity;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}

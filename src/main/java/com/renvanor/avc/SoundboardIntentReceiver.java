package com.renvanor.avc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * <p>SoundboardIntentReceiver. A broadcast receiver that ignores every broadcast it receives.</p>
 */
public class SoundboardIntentReceiver extends BroadcastReceiver {
	/**
	 * <p>Does nothing.</p>
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}

/*
 * Passes each received power broadcast intent to the main activity's battery status update, and
 * drops it when no activity instance is set.
 */
package com.dalrenex.triofox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PowerConnectionReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("Power", "receive power event");
		if (MainActivity.mThisActivity == null)
			return;
		MainActivity.mThisActivity.updateBatteryStatus(intent);
	}
}

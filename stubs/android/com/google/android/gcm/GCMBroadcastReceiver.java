// Stand-in for the GCM client library's GCMBroadcastReceiver: hands each received GCM intent to the
// app's <package>.GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Takes no wake lock, unlike GCM's receiver.
		GCMRegistrar.startIntentService(context, new Intent(intent));
	}
}

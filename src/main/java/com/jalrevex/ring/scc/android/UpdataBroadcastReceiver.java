/*
 * Receives broadcasts but ignores each one, because onReceive is empty.
 */
package com.jalrevex.ring.scc.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UpdataBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}

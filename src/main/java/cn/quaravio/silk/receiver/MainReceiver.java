/*
 * Receives broadcasts and takes no action, since its onReceive body is empty.
 */
package cn.quaravio.silk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MainReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

	}
}

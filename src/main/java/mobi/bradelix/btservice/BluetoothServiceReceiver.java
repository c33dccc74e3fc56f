/*
 * Handles three broadcasts. On boot it loads preferences, registers a BluetoothServiceListener for
 * call-state changes and starts the service if enabled. Outgoing-call and phone-state broadcasts
 * are turned into IDLE or OFFHOOK on the shared state.
 */
package mobi.bradelix.btservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class BluetoothServiceReceiver extends BroadcastReceiver {
	/**
	 * Held in a static field so the registered listener stays referenced after onReceive returns.
	 */
	private static BluetoothServiceListener brListener;
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
			// Loads preferences first, so the enabled check below and the enabled gate in setState
			// see the saved values.
			BluetoothServiceState.init(context);
			
			brListener = new BluetoothServiceListener();
			TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);  
			mgr.listen(brListener, PhoneStateListener.LISTEN_CALL_STATE);
			
			if (BluetoothServiceState.enabled) {
				Intent pushIntent = new Intent(context, BluetoothService.class);
				pushIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startService(pushIntent);
			}
		} else if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
			// An outgoing call counts as off-hook as soon as it is dialed.
			BluetoothServiceState.getInstance().setState(BluetoothServiceState.EState.OFFHOOK);
		} else if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				if (bundle.getString("state").equals(TelephonyManager.EXTRA_STATE_IDLE)) {
					BluetoothServiceState.getInstance().setState(BluetoothServiceState.EState.IDLE);
				} else if (bundle.getString("state").equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
					BluetoothServiceState.getInstance().setState(BluetoothServiceState.EState.OFFHOOK);
				} else if (bundle.getString("state").equals(TelephonyManager.EXTRA_STATE_RINGING)) {
					BluetoothServiceState.getInstance().setState(BluetoothServiceState.EState.OFFHOOK);
				}
			}
		}
	}
}

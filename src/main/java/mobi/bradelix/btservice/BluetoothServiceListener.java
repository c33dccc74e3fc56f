/*
 * Turns telephony call-state callbacks into IDLE or OFFHOOK on the shared BluetoothServiceState.
 * Ringing counts as off-hook, so observers react as soon as a call rings.
 */
package mobi.bradelix.btservice;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class BluetoothServiceListener extends PhoneStateListener {

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		BluetoothServiceState bs = BluetoothServiceState.getInstance();
		
		// Call states other than the three handled leave the shared state unchanged.
		switch (state) {
		case TelephonyManager.CALL_STATE_IDLE:
			bs.setState(BluetoothServiceState.EState.IDLE);
			break;
		case TelephonyManager.CALL_STATE_RINGING:
		case TelephonyManager.CALL_STATE_OFFHOOK:
			bs.setState(BluetoothServiceState.EState.OFFHOOK);
			break;
		}
	}

}

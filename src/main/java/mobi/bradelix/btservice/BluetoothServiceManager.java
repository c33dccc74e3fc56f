/*
 * Watches the shared call state and turns the Bluetooth adapter on when a call starts. The
 * no-argument update turns it off again once the phone has been idle longer than timeToWait. The
 * adapter state seen at the first off-hook event is kept for the keep-last-state option.
 */
package mobi.bradelix.btservice;

import android.bluetooth.BluetoothAdapter;

import java.util.Observable;
import java.util.Observer;

public class BluetoothServiceManager implements Observer {
	private BluetoothAdapter bta;
	/**
	 * Null means no call has been seen since the last idle cleanup; it is set only once per call,
	 * so later OFFHOOK events don't record the already-enabled adapter.
	 */
	private Boolean btLastState = null;

	public BluetoothServiceManager() {
		super();
		bta = BluetoothAdapter.getDefaultAdapter();
		BluetoothServiceState.getInstance().addObserver(this);
	}
	
	public void update() {
		BluetoothServiceState btServiceState = BluetoothServiceState.getInstance();
		// Example: idle since time t with timeToWait 60000 means the adapter is touched only once
		// the clock passes t + 60000.
		if (btServiceState.getState() == BluetoothServiceState.EState.IDLE &&
				btServiceState.getTime() + BluetoothServiceState.timeToWait < System.currentTimeMillis()) {
			// Disables when always-off is set or when Bluetooth was off before the call, then
			// clears btLastState for the next call.
			if (BluetoothServiceState.allwaysOffBT || (btLastState != null && !btLastState)) {
				bta.disable();
			}
			btLastState = null;
		}
	}

	public void update(Observable obs, Object obj) {
		if (obs instanceof BluetoothServiceState) {
			BluetoothServiceState btServiceState = (BluetoothServiceState) obs;
			if (btServiceState.getState() == BluetoothServiceState.EState.OFFHOOK) {
				if (btLastState == null) {
					btLastState = new Boolean(bta.isEnabled());
				}

				bta.enable();
			}
		}
	}
}

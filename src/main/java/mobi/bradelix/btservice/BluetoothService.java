/*
 * Runs a started Android service that creates a BluetoothServiceManager and calls its update()
 * once a second on the main looper until the service is destroyed. onDestroy stops that polling
 * and detaches the manager from BluetoothServiceState, so no further changes reach it.
 */
package mobi.bradelix.btservice;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

public class BluetoothService extends Service {
	private static final long UPDATE_INTERVAL = 1000;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private BluetoothServiceManager manager;
	private final Runnable updater = new Runnable() {
		public void run() {
			manager.update();
			// Reposting itself keeps the poll going; only removeCallbacks in onDestroy ends it.
			handler.postDelayed(this, UPDATE_INTERVAL);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// The manager observes BluetoothServiceState from its constructor; update() is its idle check.
		manager = new BluetoothServiceManager();
		handler.postDelayed(updater, UPDATE_INTERVAL);
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(updater);
		BluetoothServiceState.getInstance().deleteObserver(manager);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

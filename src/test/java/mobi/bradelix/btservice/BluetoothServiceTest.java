/*
 * Robolectric tests of call handling: broadcasts for boot, phone state and outgoing calls are
 * sent, the main looper is idled so receivers run, and then BluetoothServiceState and the default
 * BluetoothAdapter are checked. The settings are static fields of BluetoothServiceState, so setUp
 * resets them, drops leftover observers and returns the state to IDLE before every test.
 * bluetoothAfterCall drives one whole call through a created BluetoothService and reports the
 * Bluetooth state once the wait has run out.
 */
package mobi.bradelix.btservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {
	private Application app;
	private BluetoothAdapter bluetooth;
	private BluetoothServiceState state;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		bluetooth = BluetoothAdapter.getDefaultAdapter();
		// Every test starts with Bluetooth off.
		bluetooth.disable();
		BluetoothServiceState.enabled = true;
		BluetoothServiceState.allwaysOffBT = false;
		BluetoothServiceState.timeToWait = 60000;
		state = BluetoothServiceState.getInstance();
		// Services from earlier tests may have left managers observing this shared instance, and
		// they would still react to changes.
		state.deleteObservers();
		state.setState(BluetoothServiceState.EState.IDLE);
	}

	private void send(Intent intent) {
		app.sendBroadcast(intent);
		// Idling runs the receivers that the broadcast queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent phoneState(String callState) {
		return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, callState);
	}

	/** Runs one call with the service on and tells whether Bluetooth is on once the wait is over. */
	private boolean bluetoothAfterCall(boolean onBefore, boolean alwaysOff, Intent callStart) throws InterruptedException {
		ServiceController<BluetoothService> service = Robolectric.buildService(BluetoothService.class).create();
		// These settings are set after create, so they count for this call.
		BluetoothServiceState.allwaysOffBT = alwaysOff;
		BluetoothServiceState.timeToWait = 60000;
		if (onBefore) {
			bluetooth.enable();
		}
		send(callStart);
		assertTrue(bluetooth.isEnabled());
		send(phoneState(TelephonyManager.EXTRA_STATE_IDLE));
		// Five seconds of looper time run the once-a-second update about five times; Bluetooth
		// stays on because 60000 ms have not passed on the real clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(bluetooth.isEnabled());
		// The wait is on the real clock: shortened here.
		BluetoothServiceState.timeToWait = 0;
		// Ensures some real time has passed since the call ended, so a wait of 0 is over when the
		// next update runs.
		Thread.sleep(5);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Destroying removes the updater and the observer, so a second call in the same test
		// starts with a fresh service.
		service.destroy();
		return bluetooth.isEnabled();
	}

	@Test
	public void bootStartsTheServiceWhenEnabledAndFollowsTheCallState() {
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(app).getNextStartedService());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enabled", true).commit();
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(BluetoothService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// The call state comes from TelephonyManager here, not from a broadcast, and a ringing
		// call is recorded as OFFHOOK.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(BluetoothServiceState.EState.OFFHOOK, state.getState());
	}

	@Test
	public void aCallTurnsBluetoothOnAndOffAgainAfterTheWait() throws Exception {
		// Bluetooth was off before the call, so it is off again after the wait.
		assertFalse(bluetoothAfterCall(false, false, phoneState(TelephonyManager.EXTRA_STATE_RINGING)));
	}

	@Test
	public void afterTheWaitBluetoothKeepsItsStateFromBeforeTheCallUnlessAlwaysOff() throws Exception {
		// An outgoing-call broadcast also counts as a call start, and Bluetooth that was on before
		// stays on.
		assertTrue(bluetoothAfterCall(true, false, new Intent(Intent.ACTION_NEW_OUTGOING_CALL)));
		// Always-off overrides the state from before the call: Bluetooth was on, yet it ends off.
		assertFalse(bluetoothAfterCall(true, true, phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK)));
	}

	@Test
	public void whileDisabledCallsChangeNothing() {
		ServiceController<BluetoothService> service = Robolectric.buildService(BluetoothService.class).create();
		// A phone-state broadcast without EXTRA_STATE leaves the state IDLE.
		send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		assertEquals(BluetoothServiceState.EState.IDLE, state.getState());

		// With the feature disabled, even an off-hook call neither turns Bluetooth on nor changes
		// the state.
		BluetoothServiceState.enabled = false;
		send(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK));
		assertFalse(bluetooth.isEnabled());
		assertEquals(BluetoothServiceState.EState.IDLE, state.getState());

		service.destroy();
		// Destroying the service leaves no observers on the state.
		assertEquals(0, state.countObservers());
	}
}

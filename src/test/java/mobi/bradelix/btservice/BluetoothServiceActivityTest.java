/*
 * Robolectric tests of the settings screen: they seed the default SharedPreferences, open
 * BluetoothServiceActivity, click its views and check that the checkbox, radio buttons and spinner
 * reflect the "enabled", "allwaysOffBT" and "timeToWait" keys. They also check that leaving the
 * screen writes those keys back, and that BluetoothService is started or stopped to match the
 * checkbox. setUp gives each test the application, its preferences and the component that started
 * and stopped services are compared against.
 */
package mobi.bradelix.btservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceActivityTest {
	private Application app;
	private SharedPreferences prefs;
	private ComponentName service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		service = new ComponentName(app, BluetoothService.class);
	}

	@Test
	public void opensWithTheSavedSettingsAndStartsTheService() {
		prefs.edit().putBoolean("enabled", true).putBoolean("allwaysOffBT", true).putLong("timeToWait", 120000).commit();
		BluetoothServiceActivity activity = Robolectric.setupActivity(BluetoothServiceActivity.class);

		assertTrue(((CheckBox) activity.findViewById(R.id.checkBox_serviceenabled)).isChecked());
		assertTrue(((RadioButton) activity.findViewById(R.id.radio_always_off)).isChecked());
		// A stored wait of 120000 ms shows as spinner item 3; the next test shows item 1 saving
		// 30000 ms.
		assertEquals(3, ((Spinner) activity.findViewById(R.id.spinner_time_options)).getSelectedItemPosition());
		// Opening with "enabled" true is enough to start the service, before the user changes
		// anything.
		assertEquals(service, shadowOf(app).getNextStartedService().getComponent());
	}

	@Test
	public void leavingSavesTheChoicesAndStartsTheServiceWhenChecked() {
		ActivityController<BluetoothServiceActivity> controller = Robolectric.buildActivity(BluetoothServiceActivity.class).setup();
		BluetoothServiceActivity activity = controller.get();
		// With no stored preferences the keep-last-state option is the default, and nothing is
		// started.
		assertTrue(((RadioButton) activity.findViewById(R.id.radio_keep_last_state)).isChecked());
		assertNull(shadowOf(app).getNextStartedService());

		// The box starts unchecked here, so one click checks it.
		activity.findViewById(R.id.checkBox_serviceenabled).performClick();
		activity.findViewById(R.id.radio_always_off).performClick();
		((Spinner) activity.findViewById(R.id.spinner_time_options)).setSelection(1);
		// Lets pending main-looper work, such as the spinner's selection callback, run before the
		// activity is left, so the choice of item 1 is in place when it is saved.
		shadowOf(Looper.getMainLooper()).idle();
		// Saving and the start or stop decision happen somewhere in this pause, stop and destroy
		// sequence, so the asserts come only after it.
		controller.pause().stop().destroy();

		assertTrue(prefs.getBoolean("enabled", false));
		assertTrue(prefs.getBoolean("allwaysOffBT", false));
		assertEquals(30000, prefs.getLong("timeToWait", 0));
		assertEquals(service, shadowOf(app).getNextStartedService().getComponent());
	}

	@Test
	public void leavingUncheckedStopsTheRunningService() {
		prefs.edit().putBoolean("enabled", true).putBoolean("allwaysOffBT", true).commit();
		// Makes ActivityManager report BluetoothService as running, so the activity has a running
		// service to stop.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = service;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		ActivityController<BluetoothServiceActivity> controller = Robolectric.buildActivity(BluetoothServiceActivity.class).setup();

		// "enabled" was stored true, so this click unchecks the box.
		controller.get().findViewById(R.id.checkBox_serviceenabled).performClick();
		// Choosing keep last state is what turns "allwaysOffBT" back to false.
		controller.get().findViewById(R.id.radio_keep_last_state).performClick();
		controller.pause().stop().destroy();

		assertFalse(prefs.getBoolean("enabled", true));
		assertFalse(prefs.getBoolean("allwaysOffBT", true));
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(service, shadowOf(app).getNextStoppedService().getComponent());
	}

	@Test
	public void rateOpensTheStoreOrToastsTheError() {
		BluetoothServiceActivity activity = Robolectric.setupActivity(BluetoothServiceActivity.class);
		activity.findViewById(R.id.button_rate).performClick();
		// By default Robolectric does not check whether an activity can handle the intent, so the
		// store link is simply recorded as started.
		assertEquals(Uri.parse("market://details?id=mobi.bradelix.btservice"), shadowOf(activity).getNextStartedActivity().getData());

		// With checking on, the unresolvable store intent now fails to start, so the second click
		// takes the error path and shows a toast.
		shadowOf(app).checkActivities(true);
		activity.findViewById(R.id.button_rate).performClick();
		assertNotNull(ShadowToast.getTextOfLatestToast());
	}
}

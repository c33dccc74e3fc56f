/*
 * Settings screen that loads the shared settings from preferences and shows them in a checkbox, a
 * radio pair and a spinner. User changes are written straight into the static fields of
 * BluetoothServiceState. Those fields are saved, and the BluetoothService is started or stopped to
 * match the enabled flag, only in onCreate and onDestroy. So toggling the checkbox takes effect
 * when the activity is destroyed. A rate button opens the market listing.
 */
package mobi.bradelix.btservice;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

public class BluetoothServiceActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		BluetoothServiceState.init(this);
		// Runs right after the preferences load, so a stopped service is started when the screen
		// opens with enabled true.
		autoService(BluetoothServiceState.enabled);
		
		setContentView(R.layout.main);

		CheckBox cb = findViewById(R.id.checkBox_serviceenabled);
		cb.setChecked(BluetoothServiceState.enabled);

		RadioButton radioButton = findViewById(BluetoothServiceState.allwaysOffBT ? R.id.radio_always_off : R.id.radio_keep_last_state);
		radioButton.setChecked(true);

		Spinner spinnerTimeOptions = findViewById(R.id.spinner_time_options);

		// The listener is attached before the selection loop, so the spinner's initial selection
		// event writes the matching entry back into timeToWait.
		spinnerTimeOptions.setOnItemSelectedListener(new TimeSelectionListener());
		
		// Spinner entries map by index to this array of seconds; a stored timeToWait of 60000
		// matches an entry of 60. With no match the spinner keeps its default position.
		int[] btoffoptions_values = getResources().getIntArray(R.array.btoffoptions_values);
		for (int i = 0; i < btoffoptions_values.length; i++) {
			if (btoffoptions_values[i] * 1000 == BluetoothServiceState.timeToWait) {
				spinnerTimeOptions.setSelection(i);
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Saves before reconciling, so the stored enabled flag matches the service state left
		// behind.
		BluetoothServiceState.save(this);
		autoService(BluetoothServiceState.enabled);
		super.onDestroy();
	}
	private boolean isServiceRunning() {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    // Matches running services by fully qualified class name, so this string must follow the
	    // BluetoothService class if it is renamed or moved.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if ("mobi.bradelix.btservice.BluetoothService".equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	public void autoService(boolean enabled) {
		// Acts only when the desired and actual states differ, so a second call does not start or
		// stop the service again.
		if (enabled != isServiceRunning()) {
			if (enabled) {
				startService(new Intent(this, BluetoothService.class));
			}
			else {
				stopService(new Intent(this, BluetoothService.class));
			}
		}
	}
	public void onEnableServiceClick(View v) {
		CheckBox cb = (CheckBox)v;
		if (cb != null) {
			// Only the shared flag changes here; the service follows it in onDestroy.
			BluetoothServiceState.enabled = cb.isChecked();
		}
	}
	
	public void onPowerOptionsClick(View v) {
		// Ids other than the two radios leave allwaysOffBT unchanged.
		switch(v.getId()) {
		case R.id.radio_always_off:
			BluetoothServiceState.allwaysOffBT = true;
			break;
		case R.id.radio_keep_last_state:
			BluetoothServiceState.allwaysOffBT = false;
			break;
		}
	}

	public void onRateClick(View v) {
	    try {
            Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse("market://details?id=mobi.bradelix.btservice"));
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
	}
	
	private class TimeSelectionListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			int[] btoffoptions_values = getResources().getIntArray(R.array.btoffoptions_values);
			// Uses the parent's selected position rather than pos; the array holds seconds, stored
			// as milliseconds, so 30 becomes 30000.
			int btOffVal = btoffoptions_values[parent.getSelectedItemPosition()];
			BluetoothServiceState.timeToWait = btOffVal * 1000;
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}		
	}
}

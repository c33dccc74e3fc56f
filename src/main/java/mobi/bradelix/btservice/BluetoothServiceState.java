/*
 * Holds the call state as a lazily created singleton Observable, alongside static settings read by
 * the other classes. init and save move the three settings to and from the default shared
 * preferences. setState records a change with its timestamp and notifies observers such as
 * BluetoothServiceManager.
 */
package mobi.bradelix.btservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Observable;

public class BluetoothServiceState extends Observable {
	public static enum EState { 
		IDLE, 
		OFFHOOK 
	}
	
	/**
	 * Starts null, so the first setState with either value counts as a change.
	 */
	private EState state;
	private long   time = System.currentTimeMillis();
	
	/**
	 * In milliseconds. These field defaults apply only until init runs, and init's default for
	 * enabled is false rather than true.
	 */
	public static long timeToWait = 60000;
	public static boolean allwaysOffBT;
	public static boolean enabled = true;


	private BluetoothServiceState() {
	}
	
	public static BluetoothServiceState getInstance() {
		return BluetoothServiceStateHolder.instance;
	}
	
   /**
    * Holder idiom: the instance is created on the first getInstance call, and class initialization
    * guards its creation across threads.
    */
   private static class BluetoothServiceStateHolder {
        private static final BluetoothServiceState instance = new BluetoothServiceState();
    }

   public static void init(Context appContext) {
	   SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(appContext);
	   
	   timeToWait = settings.getLong("timeToWait", 60000);
	   allwaysOffBT = settings.getBoolean("allwaysOffBT", false);
	   enabled = settings.getBoolean("enabled", false);
   }
   
   public static void save(Context appContext) {
	   SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(appContext);
	   SharedPreferences.Editor editor=settings.edit();
	   
	   editor.putLong("timeToWait", timeToWait);
	   editor.putBoolean("allwaysOffBT", allwaysOffBT);
	   editor.putBoolean("enabled", enabled);
	   
	   editor.commit();
   }

	public void setState(EState state) {
		// Ignored while disabled, and a repeated state does not notify; IDLE followed by IDLE
		// leaves time unchanged.
		if (enabled && this.state != state) {
			this.state = state;
			time = System.currentTimeMillis();
			// Without setChanged, notifyObservers does nothing.
			setChanged();
			notifyObservers();
		}
	}

	public EState getState() {
		return state;
	}

	public long getTime() {
		return time;
	}
}

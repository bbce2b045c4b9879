/*
 * Settings screen built from the settings XML. While the screen exists it listens to the default
 * shared preferences, and a change of the port preference sends the stop-monitor broadcast.
 */
package pl.garlator.net2usb;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class UserSettingActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	
	 VolotileGlobals vg = VolotileGlobals.getInstance();
	 
	@SuppressWarnings("deprecation")
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  addPreferencesFromResource(R.xml.settings);
	  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	  // Registered here and removed in onDestroy, so the listener does not outlive the activity.
	  prefs.registerOnSharedPreferenceChangeListener(this);
	 }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only the port key triggers the broadcast; other preference changes are ignored.
		if (key.equals("pref_port_no")) {
			Intent intent = null;
			intent = new Intent();
			intent.setAction("pl.garlator.stopMonitor");
			this.sendBroadcast(intent);
		}
	}

}

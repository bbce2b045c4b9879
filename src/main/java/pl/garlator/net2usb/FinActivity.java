/*
 * Sets no layout: it broadcasts "pl.garlator.stopMonitor", which MonitorService's receiver answers
 * by stopping the service, then finishes at once.
 */
package pl.garlator.net2usb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FinActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent stopIntent = new Intent();
		stopIntent.setAction("pl.garlator.stopMonitor");
		sendBroadcast(stopIntent);
		finish();
	}



}

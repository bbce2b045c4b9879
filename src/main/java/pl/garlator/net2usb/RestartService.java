/*
 * Restarts MonitorService whenever this activity is created by stopping it and then starting it
 * again.
 */
package pl.garlator.net2usb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class RestartService extends Activity {
	
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        
        Intent i = new Intent(this, MonitorService.class);
        // Stopping before starting restarts the service if it was already running.
        stopService(i);
        
        Intent i2 = new Intent(this, MonitorService.class);
        startService(i2);
    }

	
	

}

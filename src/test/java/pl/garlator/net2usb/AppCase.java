/*
 * Base for the app tests under Robolectric. Before each test it resets the globals singleton and
 * the billing stub and makes the permission dialog grant access; after each test it stops the
 * monitor service. Its helpers launch the main screen, tap views by label, read texts, count
 * toasts and wait for the service to listen. Each helper that triggers work calls host.pump, so
 * posted work has run before a test checks the result.
 */
package pl.garlator.net2usb;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import pl.garlator.net2usb.stubs.Billing;
import pl.garlator.net2usb.stubs.Host;
import pl.garlator.net2usb.stubs.PermissionDialog;
import pl.garlator.net2usb.stubs.RealTimeSleep;
import pl.garlator.net2usb.stubs.Start;

/** The app as a user runs it: fresh globals, the host, and the main screen's views by text. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeSleep.class)
public abstract class AppCase {
	Host host = new Host();
	ActivityController<MainActivity> controller;
	MainActivity main;

	@Before
	public void freshApp() {
		// Clearing the static instance makes the next getInstance build new globals, so no device,
		// port or version state carries over between tests.
		ReflectionHelpers.setStaticField(VolotileGlobals.class, "instance", null);
		ReflectionHelpers.setStaticField(Billing.class, "paid", false);
		PermissionDialog.answer(true);
	}

	@After
	public void stopService() {
		// Stopping the service frees its port and notification for the next test; pump then runs
		// its teardown.
		RuntimeEnvironment.getApplication().stopService(new Intent(RuntimeEnvironment.getApplication(), MonitorService.class));
		host.pump();
	}

	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	MainActivity launch() {
		// setup takes the activity through create, start and resume.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		host.pump();
		return main;
	}

	NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	void tap(String label) {
		Start.find(main.getWindow().getDecorView(), label).performClick();
		host.pump();
	}

	/** The texts that a view and its children show. */
	static String shown(View view) {
		if (view instanceof TextView) {
			// Buttons are TextViews too, so their labels count. Each text gets a trailing "|", and
			// a group adds its children in order, e.g. a label and a Stop button give
			// "label|Stop|".
			return ((TextView) view).getText() + "|";
		}
		String texts = "";
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts += shown(((ViewGroup) view).getChildAt(i));
		}
		return texts;
	}

	/** How many of the toasts shown so far began with that string. */
	int toasts(int id) {
		int count = 0;
		for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			// Reads the shadow's private text field and matches by prefix, so a toast that appends
			// details to the string still counts.
			count += ReflectionHelpers.<String>getField(Shadow.extract(toast), "text").startsWith(RuntimeEnvironment.getApplication().getString(id)) ? 1 : 0;
		}
		return count;
	}

	MonitorService service() {
		return (MonitorService) host.service(MonitorService.class);
	}

	/** Selects the adapter's interface, lets the delayed service start run and waits until it listens. */
	void select() {
		tap(main.getString(R.string.select_device));
		listen();
	}

	void listen() {
		// Then polls up to 100 times at 50 ms of real time, about 5 s, for the server socket. It
		// stops early once no service exists, as when the service could not start.
		host.advance(500);
		for (int i = 0; i < 100 && service() != null && service().serverSocket == null; i++) {
			LockSupport.parkNanos(50000000);
			host.pump();
		}
	}
}

package pl.garlator.net2usb.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Stand-in for the parts of Android that Robolectric leaves to its caller: it runs the main
 * looper, starts the services that the app asks to start (a second start reaches the running
 * one), destroys those that it asks to stop, and opens the activity of a notification's action
 * when the user taps it.
 */
public class Host {
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<String, ServiceController<? extends Service>>();
	private int startId = 0;

	/** Runs what the main looper has due, and the starts and stops of services that it asks for. */
	public void pump() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		boolean busy = true;
		while (busy) {
			shadowOf(Looper.getMainLooper()).idle();
			busy = false;
			Intent intent;
			while ((intent = app.getNextStoppedService()) != null) {
				ServiceController<? extends Service> service = running.remove(intent.getComponent().getClassName());
				if (service != null) {
					service.destroy();
				}
				busy = true;
			}
			while ((intent = app.getNextStartedService()) != null) {
				start(intent);
				busy = true;
			}
		}
	}

	/** Moves the clock on and runs what falls due. */
	public void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		pump();
	}

	/** The running service of that class, or null. */
	public Service service(Class<? extends Service> type) {
		ServiceController<? extends Service> service = running.get(type.getName());
		return service == null ? null : service.get();
	}

	/** The user taps action number action of notification id: the host opens its activity. */
	public Activity tapNotificationAction(int id, int action) throws ClassNotFoundException {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		PendingIntent pi = shadowOf(manager).getNotification(id).actions[action].actionIntent;
		Intent intent = shadowOf(pi).getSavedIntent();
		Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		pump();
		return activity;
	}

	private void start(Intent intent) {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> service = running.get(name);
		if (service == null) {
			try {
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			running.put(name, service);
		}
		service.withIntent(intent).startCommand(0, ++startId);
	}
}

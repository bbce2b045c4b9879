package pl.garlator.net2usb.stubs;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pl.garlator.net2usb.MainActivity;
import pl.garlator.net2usb.MonitorService;
import pl.garlator.net2usb.R;

/**
 * The start: the app on Robolectric, its host here, with the loopback adapter plugged in
 * (-Dadapter=ftdi or prolific). It shows the main screen, taps the interface's Select button, serves
 * TCP clients on the port of the settings (-Dport, 9100) for the seconds given, printing what the
 * adapter receives, then taps the notification's Stop action and shows the main screen again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeSleep.class)
public class Start {

	public static void main(String[] args) {
		System.setProperty("seconds", args.length > 0 ? args[0] : "60");
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		long seconds = Long.parseLong(System.getProperty("seconds"));
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_port_no", System.getProperty("port", "9100")).commit();
		LoopbackAdapter.plugIn(System.getProperty("adapter", "ftdi"));
		Host host = new Host();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		host.pump();
		show(main);
		System.out.println("> tap " + main.getString(R.string.select_device));
		find(main.getWindow().getDecorView(), main.getString(R.string.select_device)).performClick();
		host.advance(500);
		show(main);
		System.out.println("Serving for " + seconds + " s");
		long end = System.currentTimeMillis() + seconds * 1000;
		long clock = System.currentTimeMillis();
		int shown = 0;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(100);
			long now = System.currentTimeMillis();
			host.advance(now - clock);
			clock = now;
			byte[] received = LoopbackAdapter.received();
			if (received.length > shown) {
				String text = new String(received, shown, received.length - shown).replace("\0", "");
				System.out.println("Adapter received " + (received.length - shown) + " bytes: " + text);
				shown = received.length;
			}
		}
		if (host.service(MonitorService.class) != null) {
			System.out.println("> tap the notification's Stop action");
			host.tapNotificationAction(1, 0);
			host.advance(100);
		}
		show(main);
	}

	static void show(Activity activity) {
		System.out.println("---- " + activity.getTitle() + " ----");
		print(activity.getWindow().getDecorView(), "");
		System.out.println("----");
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			String text = ((TextView) view).getText().toString().trim();
			if (!text.isEmpty()) {
				System.out.println(indent + (view instanceof Button ? "[" + text + (view.isEnabled() ? "]" : "] (disabled)") : text.replace("\n", "\n" + indent)));
			}
		} else if (view instanceof ViewGroup) {
			String inner = view.getId() == R.id.devices_list_ll ? indent + "  " : indent;
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), inner);
			}
		}
	}

	public static View find(View view, String text) {
		if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}

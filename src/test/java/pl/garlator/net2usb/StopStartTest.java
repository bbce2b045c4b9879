/*
 * Checks each way the monitor service stops: the Stop button, the notification's action, a port
 * change in the settings, unplugging the device in use, and a port already taken. Each must leave
 * the same end state, which stopped checks. Starting again, restarting and changing device are
 * checked too. Each test uses its own port, so a socket still closing from an earlier test cannot
 * make it fail.
 */
package pl.garlator.net2usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbDevice;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;

import pl.garlator.net2usb.stubs.LoopbackAdapter;
import pl.garlator.net2usb.stubs.Start;

public class StopStartTest extends AppCase {
	UsbDevice device;

	void running(int port) {
		prefs().edit().putString("pref_port_no", String.valueOf(port)).commit();
		device = LoopbackAdapter.plugIn("ftdi");
		launch();
		select();
	}

	/** The service is gone, its port and notification with it, and the main screen can start it again. */
	void stopped(int port) throws Exception {
		host.pump();
		assertNull(service());
		// The port may be released a little after the service is gone, so this waits up to 50
		// times 100 ms, about 5 s.
		for (int i = 0; i < 50 && !PrintServiceTest.portFree(port); i++) {
			Thread.sleep(100);
		}
		assertTrue(PrintServiceTest.portFree(port));
		assertEquals(0, shadowOf(notifications()).size());
		assertEquals(main.getString(R.string.device_selected_message), text(R.id.device_instructions_tv));
		assertTrue(Start.find(main.getWindow().getDecorView(), "Start").isEnabled());
		assertFalse(Start.find(main.getWindow().getDecorView(), "Stop").isEnabled());
	}

	@Test
	public void stopButtonStopsTheService() throws Exception {
		running(9186);
		tap("Stop");
		stopped(9186);
	}

	@Test
	public void notificationStopActionStopsTheService() throws Exception {
		running(9187);
		host.tapNotificationAction(1, 0);
		stopped(9187);
	}

	@Test
	public void aPortChangeInTheSettingsStopsTheService() throws Exception {
		running(9188);
		Robolectric.buildActivity(UserSettingActivity.class).setup();
		prefs().edit().putString("pref_port_no", "9189").commit();
		stopped(9188);
	}

	@Test
	public void unpluggingTheDeviceInUseStopsTheService() throws Exception {
		running(9190);
		LoopbackAdapter.unplug(device);
		stopped(9190);
	}

	@Test
	public void aPortInUseStopsTheService() throws Exception {
		// Holding the port makes the service fail to bind and stop itself, and listen returns
		// early once it is gone. Closing the socket here lets stopped find the port free.
		try (ServerSocket taken = new ServerSocket(9194)) {
			running(9194);
		}
		stopped(9194);
	}

	@Test
	public void startRunsTheServiceAgainForTheStoredDevice() throws Exception {
		running(9191);
		tap("Stop");
		stopped(9191);
		tap("Start");
		listen();
		// The FTDI loopback puts "1`" before the echoed data, as UsbComTest shows, so the first 7
		// characters are that prefix and the text.
		assertEquals("1`Again", PrintServiceTest.print(9191, "Again").substring(0, 7));
		// The toast count covers the whole test: one working toast from select and one from Start,
		// and likewise two stop toasts.
		assertEquals(2, toasts(R.string.working_message));
		tap("Stop");
		assertEquals(2, toasts(R.string.stoping_message));
	}

	@Test
	public void restartServiceStopsAndStartsTheService() throws Exception {
		running(9192);
		MonitorService first = service();
		Robolectric.buildActivity(RestartService.class).setup();
		listen();
		// A new instance shows the service really ended and started again.
		assertNotSame(first, service());
		assertEquals("1`Restarted", PrintServiceTest.print(9192, "Restarted").substring(0, 11));
	}

	@Test
	public void changeDeviceForgetsTheStoredDeviceAndListsTheDevicesAgain() throws Exception {
		running(9193);
		tap("Change device");
		// The 500 ms lets the delayed work after the tap run before the checks.
		host.advance(500);
		assertNull(service());
		assertFalse(prefs().getBoolean("device_selected", true));
		// The default asked for here is 0, so -1 shows the stored id was overwritten.
		assertEquals(-1, prefs().getInt("VendorId", 0));
		assertEquals(main.getString(R.string.select_device_instruction), text(R.id.device_instructions_tv));
		assertTrue(shown(main.findViewById(R.id.devices_list_ll)).contains("Select"));
	}
}

/*
 * Checks what the main screen lists and does. It covers the version and instruction texts with and
 * without an adapter, and each device shown with its interfaces and their Test and Select buttons.
 * It also covers relisting on refresh and on unplugging, a stored device starting the service by
 * itself, and Exit finishing the screen.
 */
package pl.garlator.net2usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbDevice;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import pl.garlator.net2usb.stubs.LoopbackAdapter;
import pl.garlator.net2usb.stubs.Start;

public class MainScreenTest extends AppCase {

	View button(String label) {
		// Searches only the device list, so buttons elsewhere on the screen are not found; null
		// means no view there has that label.
		return Start.find(main.findViewById(R.id.devices_list_ll), label);
	}

	@Test
	public void withNoDeviceItSaysSoAndThatThisIsTheLiteVersion() {
		launch();
		assertEquals(main.getString(R.string.current_version_lite), text(R.id.textView3));
		assertEquals(main.getString(R.string.no_devices_instruction), text(R.id.device_instructions_tv));
		assertNull(button("Select"));
	}

	@Test
	public void listsEachDeviceWithItsInterfacesAndTheirButtons() {
		LoopbackAdapter.plugIn("prolific");
		launch();
		assertEquals(main.getString(R.string.select_device_instruction), text(R.id.device_instructions_tv));
		String list = shown(main.findViewById(R.id.devices_list_ll));
		assertTrue(list, list.contains("Device 002\nType: Defined per interface \nVendor: 67b Product: 2303"));
		assertTrue(list, list.contains("Interface: 0 \nType: Vendor specific"));
		assertNotNull(button("Test"));
		assertNotNull(button("Select"));
	}

	@Test
	public void refreshListsTheDevicesAgain() {
		launch();
		LoopbackAdapter.plugIn("ftdi");
		// The adapter is plugged in after launch, so a Select button can only come from the
		// relisting this menu item triggers.
		shadowOf(main).clickMenuItem(R.id.refreshdevices);
		host.pump();
		assertEquals(main.getString(R.string.refreshing_message), ShadowToast.getTextOfLatestToast());
		assertNotNull(button("Select"));
	}

	@Test
	public void aDeviceUnpluggedWhileTheListShowsMakesTheListAgain() {
		UsbDevice device = LoopbackAdapter.plugIn("ftdi");
		launch();
		LoopbackAdapter.unplug(device);
		host.pump();
		// Exactly one detach toast is expected.
		assertEquals(1, toasts(R.string.usb_detached));
		assertEquals(main.getString(R.string.no_devices_instruction), text(R.id.device_instructions_tv));
		assertNull(button("Select"));
	}

	@Test
	public void aStoredDeviceStartsThePrintService() {
		// With these stored keys the launch starts the service without a Select tap; they equal
		// what selecting the FTDI loopback stores in PrintServiceTest.
		prefs().edit().putString("pref_port_no", "9183").putBoolean("device_selected", true).putInt("VendorId", LoopbackAdapter.FTDI)
				.putInt("ProductId", 0x6001).putInt("InterfaceId", 0).putInt("EndpointOutId", 0).putInt("EndpointInId", 1).commit();
		LoopbackAdapter.plugIn("ftdi");
		launch();
		listen();
		assertNotNull(service().serverSocket);
		assertEquals(main.getString(R.string.listening_message) + "0.0.0.0:9183", text(R.id.status));
		tap("Stop");
		assertEquals(1, toasts(R.string.stoping_message));
	}

	@Test
	public void exitClosesTheMainScreen() {
		launch();
		tap("Exit");
		assertTrue(main.isFinishing());
	}
}

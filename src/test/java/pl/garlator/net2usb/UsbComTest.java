/*
 * Drives UsbCom directly through the globals it reads. plugIn puts a loopback adapter's manager,
 * device, interface and endpoints into VolotileGlobals. exchange sets the data and the busy flag,
 * runs one transfer on the test thread and returns what came back. Replies are also read through
 * the stream that getInputStream gives.
 */
package pl.garlator.net2usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.InputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import pl.garlator.net2usb.stubs.LoopbackAdapter;

public class UsbComTest extends AppCase {
	VolotileGlobals vg;
	UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);

	UsbInterface plugIn(String kind) {
		vg = VolotileGlobals.getInstance();
		UsbDevice device = LoopbackAdapter.plugIn(kind);
		UsbInterface intf = device.getInterface(0);
		vg.set_mManager(manager);
		vg.set_mDevice(device);
		vg.set_mInterface(intf);
		// Endpoint 0 serves as the way out and endpoint 1 as the way in.
		vg.set_mEnpoind_out(intf.getEndpoint(0));
		vg.set_mEnpoind_in(intf.getEndpoint(1));
		return intf;
	}

	String exchange(String data) {
		vg.setFcrdev_com_in_progress(1);
		vg.set_data_to_send_b(data.getBytes());
		// run is called directly rather than on a thread, so the exchange has finished when it
		// returns.
		new UsbCom().run();
		assertEquals(0, vg.getFcrdev_com_in_progress());
		assertNull(vg.get_data_to_send_b());
		return new String(vg.get_data_recevived_b());
	}

	@Test
	public void theReplyEndsAtTheFtdiEndPacketOrTheProlificTimeOut() {
		plugIn("ftdi");
		assertEquals("1`ping1`", exchange("ping"));
		String data = "0123456789".repeat(7);
		// The FTDI reply comes in 64-byte packets that each start with "1`", leaving 62 data
		// bytes. Here 70 bytes split into 62 and 8, and an empty packet holding only "1`" ends the
		// reply.
		assertEquals("1`" + data.substring(0, 62) + "1`" + data.substring(62) + "1`", exchange(data));
		plugIn("prolific");
		assertEquals("ping", exchange("ping"));
	}

	@Test
	public void aDeviceThatDoesNotOpenGivesAnEmptyReply() {
		plugIn("ftdi");
		// With no manager the device cannot be opened, so nothing is sent and the reply is empty.
		vg.set_mManager(null);
		assertEquals("", exchange("ping"));
		assertEquals(0, LoopbackAdapter.received().length);
	}

	@Test
	public void getInputStreamGivesTheDevicesReplies() throws Exception {
		UsbInterface intf = plugIn("prolific");
		UsbCom usbCom = new UsbCom();
		usbCom.mConnection = manager.openDevice(vg.get_mDevice());
		usbCom.mEnpoind_in = intf.getEndpoint(1);
		usbCom.mConnection.bulkTransfer(intf.getEndpoint(0), "reply".getBytes(), 5, 0);
		InputStream in = usbCom.getInputStream();
		byte[] buffer = new byte[10];
		assertEquals('r', in.read());
		assertEquals(4, in.read(buffer, 0, 10));
		assertEquals("eply", new String(buffer, 0, 4));
		// With nothing waiting, read returns 0 rather than -1.
		assertEquals(0, in.read(buffer, 0, 10));
		try {
			// Offset 5 plus length 10 goes past the 10-byte buffer.
			in.read(buffer, 5, 10);
			throw new AssertionError("no IndexOutOfBoundsException");
		} catch (IndexOutOfBoundsException e) {
		}
		usbCom.mConnection.bulkTransfer(intf.getEndpoint(0), new byte[] {(byte) 0xff}, 1, 0);
		// 0xff reads back as 255, not -1, so bytes come out unsigned.
		assertEquals(0xff, in.read());
	}
}

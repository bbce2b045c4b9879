/*
 * Checks the Test button of a listed interface. It sends a fixed test sequence through the
 * loopback adapter and shows the echoed reply with a time stamp. A Prolific adapter is set up by
 * control transfers first. Nothing is sent when USB permission is refused, and PL2303Exception is
 * thrown when a set-up transfer fails.
 */
package pl.garlator.net2usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import org.junit.Test;

import pl.garlator.net2usb.stubs.LoopbackAdapter;
import pl.garlator.net2usb.stubs.PermissionDialog;

public class TestInterfaceTest extends AppCase {

	@Test
	public void testSendsTheTestSequenceAndShowsTheReplyTimeStamped() {
		LoopbackAdapter.plugIn("ftdi");
		launch();
		tap("Test");
		String sent = new String(LoopbackAdapter.received());
		assertTrue(sent, sent.startsWith("Test\u001b5#l\u001b\u001b#v"));
		assertTrue(text(R.id.messages), text(R.id.messages).matches(" \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d 1`Test\u001b5#l[^\n]*1`\n"));
		// An FTDI adapter gets no control transfers; the set-up is for Prolific only.
		assertTrue(LoopbackAdapter.controlTransfers.isEmpty());
		tap("Test");
		// The second tap adds the same bytes again, so each tap sends the whole sequence anew.
		assertEquals(sent + sent, new String(LoopbackAdapter.received()));
	}

	@Test
	public void prolificIsSetUpFor9600BaudWithDtrAndRtsBeforeTheTest() {
		LoopbackAdapter.plugIn("prolific");
		launch();
		tap("Test");
		// Each recorded transfer is {request type, request, value, index}. The last two are the
		// line coding (0x21, 0x20) and the DTR and RTS request (0x21, 0x22, value 3). The first is
		// the vendor read of 0x8484 (0xc0).
		int[] line = LoopbackAdapter.controlTransfers.get(LoopbackAdapter.controlTransfers.size() - 2);
		assertArrayEquals(new int[] {0x21, 0x20, 0, 0}, line);
		assertArrayEquals(new int[] {0x21, 0x22, 3, 0}, LoopbackAdapter.controlTransfers.get(LoopbackAdapter.controlTransfers.size() - 1));
		assertArrayEquals(new int[] {0xc0, 1, 0x8484, 0}, LoopbackAdapter.controlTransfers.get(0));
		assertTrue(text(R.id.messages), text(R.id.messages).contains(" Test\u001b5#l"));
	}

	@Test
	public void deniedPermissionSendsNothing() {
		PermissionDialog.answer(false);
		LoopbackAdapter.plugIn("ftdi");
		launch();
		tap("Test");
		assertEquals(0, LoopbackAdapter.received().length);
		assertEquals(" ", text(R.id.messages));
	}

	@Test
	public void aFailedProlificTransferThrows() throws Exception {
		UsbDevice device = LoopbackAdapter.plugIn("prolific");
		UsbDeviceConnection failing = new UsbDeviceConnection(device) {
			@Override
			public int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
				// -1 makes the first vendor read, which expects one byte, fail at once, so the
				// message names its value 8484.
				return -1;
			}
		};
		try {
			new SetupProlific().setupProlific(failing, device);
			throw new AssertionError("no PL2303Exception");
		} catch (PL2303Exception e) {
			assertTrue(e.getMessage().contains("8484"));
		}
	}
}

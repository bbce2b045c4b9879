package pl.garlator.net2usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import pl.garlator.net2usb.stubs.LoopbackAdapter;
import pl.garlator.net2usb.stubs.Start;

public class PrintServiceTest extends AppCase {

	/** Sends data to the service as a point-of-sale program does, once it listens, and returns the reply. */
	static String print(int port, String data) throws Exception {
		try (Socket client = new Socket("127.0.0.1", port)) {
			client.getOutputStream().write(data.getBytes());
			InputStream in = client.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				reply.write(buffer, 0, n);
			}
			return reply.toString("ISO-8859-1").replace("\0", "");
		}
	}

	static boolean portFree(int port) {
		try (ServerSocket socket = new ServerSocket(port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	public void selectStoresTheDeviceAndStartsTheService() {
		LoopbackAdapter.plugIn("ftdi");
		launch();
		select();
		assertEquals(LoopbackAdapter.FTDI, prefs().getInt("VendorId", -1));
		assertEquals(0x6001, prefs().getInt("ProductId", -1));
		assertEquals(0, prefs().getInt("InterfaceId", -1));
		assertEquals(0, prefs().getInt("EndpointOutId", -1));
		assertEquals(1, prefs().getInt("EndpointInId", -1));
		assertTrue(prefs().getBoolean("device_selected", false));
		assertNotNull(service());
		assertEquals(main.getString(R.string.listening_message) + "0.0.0.0:9100", text(R.id.status));
		assertTrue(Start.find(main.getWindow().getDecorView(), "Stop").isEnabled());
	}

	@Test
	public void printsOverTheNetworkAndReturnsThePrintersReply() throws Exception {
		prefs().edit().putString("pref_port_no", "9181").putString("pref_buffersize", "1024").commit();
		LoopbackAdapter.plugIn("prolific");
		launch();
		select();
		assertEquals("Hello", print(9181, "Hello"));
		assertEquals("Hello", new String(LoopbackAdapter.received()));
		try (Socket client = new Socket("127.0.0.1", 9181)) {
			client.getOutputStream().write("x".repeat(1500).getBytes());
			assertEquals('x', client.getInputStream().read());
		}
		assertEquals("Hello" + "x".repeat(1024), new String(LoopbackAdapter.received()));
		assertEquals("Again", print(9181, "Again"));
		assertEquals("Hello" + "x".repeat(1024) + "Again", new String(LoopbackAdapter.received()));
		Notification ongoing = shadowOf(notifications()).getNotification(1);
		assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(main.getString(R.string.stop), ongoing.actions[0].title);
		assertTrue(service().wakeLock.isHeld());
		assertTrue(service().wifiLock.isHeld());
	}

	@Test
	public void debugModeAddsHello() throws Exception {
		prefs().edit().putString("pref_port_no", "9184").putBoolean("debug_mode", true).commit();
		LoopbackAdapter.plugIn("prolific");
		launch();
		select();
		assertTrue(print(9184, "Hi").endsWith("Hi\u0006Hello!"));
	}

	@Test
	public void testNetworkSendsATestPageThroughTheService() throws Exception {
		LoopbackAdapter.plugIn("ftdi");
		launch();
		tap("Test network");
		select();
		tap("Test network");
		for (int i = 0; i < 50 && LoopbackAdapter.received().length == 0; i++) {
			Thread.sleep(100);
		}
		assertTrue(new String(LoopbackAdapter.received()).startsWith("\u001bP\u001b\\\u001bP\u001b\\\u001bP2$dText\u001b\\\r\u001b\r\u0007"));
	}

	@Test
	public void orderPrintingQueueSendsTheQueuedText() {
		prefs().edit().putString("pref_port_no", "9185").commit();
		LoopbackAdapter.plugIn("ftdi");
		launch();
		select();
		service().qe.add("first ");
		service().qe.add("second");
		service().orderPrintingQueue();
		assertEquals("first second", new String(LoopbackAdapter.received()));
		assertNull(service().qe.poll());
	}
}

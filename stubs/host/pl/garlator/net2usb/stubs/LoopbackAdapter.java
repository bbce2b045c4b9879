package pl.garlator.net2usb.stubs;

import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the USB-serial adapter (FTDI or Prolific PL2303) with its TX looped to RX: what is
 * sent to its bulk OUT endpoint comes back from its bulk IN endpoint. It shadows the device's
 * UsbDeviceConnection. FTDI IN packets start with the two status bytes "1`" (alone: nothing
 * pending); Prolific IN packets hold the pending bytes alone and time out (-1) with none pending.
 * Control transfers are kept and answered with their length.
 */
@Implements(UsbDeviceConnection.class)
public class LoopbackAdapter {
	public static final int FTDI = 0x0403;
	public static final int PROLIFIC = 1659;
	private static final byte[] FTDI_STATUS = "1`".getBytes();
	private static byte[] pending = new byte[0];
	private static final ByteArrayOutputStream received = new ByteArrayOutputStream();
	/** requestType, request, value and index of each control transfer. */
	public static final List<int[]> controlTransfers = new ArrayList<int[]>();

	@RealObject
	UsbDeviceConnection connection;

	/** Plugs in a new adapter, "ftdi" or "prolific", with nothing received yet. */
	public static UsbDevice plugIn(String kind) {
		boolean prolific = kind.equals("prolific");
		UsbInterface intf = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		intf.setEndpoints(new Parcelable[] {new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
		UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 50);
		config.setInterfaces(new Parcelable[] {intf});
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", prolific ? PROLIFIC : FTDI, prolific ? 0x2303 : 0x6001,
				UsbConstants.USB_CLASS_PER_INTERFACE, 0, 0, null, kind, "1.0", new UsbConfiguration[] {config}, null, false, false,
				false, false, false).build(new IUsbSerialReader.Default());
		synchronized (LoopbackAdapter.class) {
			pending = new byte[0];
			received.reset();
			controlTransfers.clear();
		}
		usbManager().addOrUpdateUsbDevice(device, false);
		return device;
	}

	/** Unplugs the device, and Android tells the app so. */
	public static void unplug(UsbDevice device) {
		usbManager().removeUsbDevice(device);
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
	}

	/** All that the adapter received so far. */
	public static synchronized byte[] received() {
		return received.toByteArray();
	}

	private static ShadowUsbManager usbManager() {
		return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class));
	}

	@Implementation
	protected boolean claimInterface(UsbInterface intf, boolean force) {
		return true;
	}

	@Implementation
	protected boolean releaseInterface(UsbInterface intf) {
		return true;
	}

	@Implementation
	protected void close() {
	}

	@Implementation
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
		synchronized (LoopbackAdapter.class) {
			controlTransfers.add(new int[] {requestType, request, value, index});
		}
		return length;
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		synchronized (LoopbackAdapter.class) {
			if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
				received.write(buffer, 0, length);
				pending = concat(pending, Arrays.copyOf(buffer, length));
				return length;
			}
			UsbDevice device = ReflectionHelpers.getField(connection, "mDevice");
			byte[] header = device.getVendorId() == FTDI ? FTDI_STATUS : new byte[0];
			int count = Math.min(pending.length, Math.min(length, endpoint.getMaxPacketSize()) - header.length);
			if (count == 0 && header.length == 0) {
				return -1;
			}
			byte[] packet = concat(header, Arrays.copyOf(pending, count));
			pending = Arrays.copyOfRange(pending, count, pending.length);
			System.arraycopy(packet, 0, buffer, 0, packet.length);
			return packet.length;
		}
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}
}

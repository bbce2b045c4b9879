/*
 * Sends a fixed run of USB control transfers to a PL2303 adapter: vendor reads and writes in a set
 * order, then the class requests for line coding and for the DTR and RTS lines. Every request goes
 * through one helper that compares the count returned with the buffer length. The first short or
 * failed transfer therefore throws, and the later ones are never sent.
 */
package pl.garlator.net2usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

/**
 * Set-up of the Prolific PL2303 USB-serial chip: its vendor initialisation, then 9600 baud 8N1 with
 * DTR and RTS on.
 */
public class SetupProlific {
	private static final String LOGTAG = "Net2usb.SetupProlific";
	/**
	 * With the framework constants these come to 0xc0 for vendor reads, 0x40 for vendor writes and
	 * 0x21 for class writes; the low bit of the last addresses an interface.
	 */
	private static final int VENDOR_READ = UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_VENDOR;
	private static final int VENDOR_WRITE = UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR;
	private static final int CLASS_WRITE = UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_CLASS | 0x01;
	private static final int VENDOR_REQUEST = 0x01;
	private static final int SET_LINE_REQUEST = 0x20;
	private static final int SET_CONTROL_REQUEST = 0x22;
	private static final int CONTROL_DTR = 0x01;
	private static final int CONTROL_RTS = 0x02;
	/**
	 * In milliseconds, as controlTransfer takes its timeout.
	 */
	private static final int USB_TIMEOUT = 100;

	UsbDeviceConnection mConnection;

	public void setupProlific(UsbDeviceConnection connection, UsbDevice device) throws PL2303Exception {
		// Must be set before any helper runs, since transfer uses it.
		mConnection = connection;
		// The older chips report device class 2; the HX ones take another last initialisation value
		boolean hx = device.getDeviceClass() != UsbConstants.USB_CLASS_COMM;
		Ss.log(LOGTAG, "PL2303 set-up of " + device.getDeviceName() + (hx ? " (HX)" : ""));
		vendorRead(0x8484);
		vendorWrite(0x0404, 0);
		vendorRead(0x8484);
		vendorRead(0x8383);
		vendorRead(0x8484);
		vendorWrite(0x0404, 1);
		vendorRead(0x8484);
		vendorRead(0x8383);
		vendorWrite(0, 1);
		vendorWrite(1, 0);
		vendorWrite(2, hx ? 0x44 : 0x24);
		// 9600 baud (little endian), 1 stop bit, no parity, 8 data bits
		byte[] line = {(byte) 0x80, 0x25, 0, 0, 0, 0, 8};
		transfer(CLASS_WRITE, SET_LINE_REQUEST, 0, 0, line);
		// Value 3 sets DTR (bit 0) and RTS (bit 1); there is no data stage.
		transfer(CLASS_WRITE, SET_CONTROL_REQUEST, CONTROL_DTR | CONTROL_RTS, 0, null);
	}

	private void vendorRead(int value) throws PL2303Exception {
		// The buffer is one byte long, so a reply of 0 bytes counts as a failure.
		transfer(VENDOR_READ, VENDOR_REQUEST, value, 0, new byte[1]);
	}

	private void vendorWrite(int value, int index) throws PL2303Exception {
		transfer(VENDOR_WRITE, VENDOR_REQUEST, value, index, null);
	}

	private void transfer(int requestType, int request, int value, int index, byte[] buffer) throws PL2303Exception {
		int length = buffer == null ? 0 : buffer.length;
		int result = mConnection.controlTransfer(requestType, request, value, index, buffer, length, USB_TIMEOUT);
		// With no buffer the length is 0, so only a negative error result throws. The message
		// names request and value in hex, e.g. "1 8484" for the first read.
		if (result < length) {
			throw new PL2303Exception("PL2303 control transfer " + Integer.toHexString(request) + " " + Integer.toHexString(value) + " failed: " + result);
		}
	}
}

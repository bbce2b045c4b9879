/*
 * Runs one request/response exchange with a USB device on its own thread. run takes the device,
 * interface and endpoints from VolotileGlobals, opens and claims the device and sends the pending
 * bytes. It then collects IN-endpoint chunks until a lone "1`" packet arrives, a read is empty or
 * fails, or 4096 reads pass; the bytes go back into VolotileGlobals and the in-progress flag is
 * cleared. getInputStream wraps the connection and IN endpoint that run assigns, and
 * przygotuj_sekwencje builds the space-padded ESC P frame.
 */
package pl.garlator.net2usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class UsbCom implements Runnable {
	UsbManager mManager;
	UsbDevice mDevice;
	UsbDeviceConnection mConnection;
	UsbEndpoint mEnpoind_in;
	UsbEndpoint mEnpoind_out;
	UsbInterface mInterface;
	private static final String LOGTAG = "Net2usb.UsbCom";
	VolotileGlobals vg = VolotileGlobals.getInstance();

	private static final int	USB_TIMEOUT = 100;

	/**
	 * Pads the frame with three spaces on each side: {0x41} becomes 20 20 20 1B 50 41 1B 5C 20 20
	 * 20, eleven bytes.
	 */
	public byte[] przygotuj_sekwencje(byte[] prawdziwa_sekwencja) {

		byte[] wyznaczniki1 = { 0x20, 0x20, 0x20 };
		byte[] ESC = { 0x1B };
		byte[] P = { 0x50 };
		byte[] koniec = { 0x5C };
		return concat_arrays(wyznaczniki1, ESC, P, prawdziwa_sekwencja, ESC, koniec, wyznaczniki1);
	}

	/**
	 * Sums the lengths first, then copies the arguments back to back in order.
	 */
	byte[] concat_arrays(byte[]... arg) {
		int laenge = 0;
		for (int i = 0; i < arg.length; i++) {
			laenge = laenge + arg[i].length;
		}
		byte[] temp = new byte[laenge];
		int marker = 0;
		for (int i = 0; i < arg.length; i++) {
			System.arraycopy(arg[i], 0, temp, marker, arg[i].length);
			marker = marker + arg[i].length;
		}
		return temp;
	}
	
	public String remove_control_data(String x)
	{
		x=x.replaceAll("1`","");
		return x;
	}

	public InputStream getInputStream() {

		// The stream keeps one packet-sized buffer; rawDataLoc starts past rawDataLength, so the
		// first read triggers a transfer.
		return new InputStream() {
			int rawDataLoc = 1;
			int PacketSize = mEnpoind_in.getMaxPacketSize();
			byte[] readBuffer = new byte[PacketSize];
			int rawDataLength = 0;
			
			@Override
			public int read() throws IOException {
				synchronized (this) {
					int ll = -1;
					// if all data are used create new packet
					if(rawDataLoc>rawDataLength-1)
					{
						// A timeout of 0 blocks until the device sends something. A result of 0 or
						// less leaves the buffer empty, and read returns -1.
						rawDataLength = mConnection.bulkTransfer(
								mEnpoind_in, readBuffer, PacketSize, 0);
						if(rawDataLength>0) {
							rawDataLoc = 0;}
					}
					
					if(rawDataLength>0)
					{
						ll=readBuffer[rawDataLoc] & 0xff;
						rawDataLoc++;
					}
						return ll;
					
				}
			}

			@Override
			public int read(byte[] buffer, int off, int len) throws IOException, IndexOutOfBoundsException {
				synchronized (this) {
					if (off < 0 || len < 0 || (off + len) > buffer.length) {
						throw new IndexOutOfBoundsException();
					}
					
					int finalLength=0;
					int attempts=0;
					// At most two passes, each either draining leftover buffered bytes or fetching
					// one packet with a 100 ms timeout. Example with 64-byte packets, 10 bytes
					// left and len 100: pass one copies 10, and pass two fetches and copies up to
					// 64. A len of 0 returns 0 without touching the device, and an empty first
					// transfer also returns 0.
					while(finalLength < len && attempts<2)
					{
					// if all data are used create new packet
					if(rawDataLoc>rawDataLength-1)
					{
						rawDataLength = mConnection.bulkTransfer(
								mEnpoind_in, readBuffer, PacketSize, USB_TIMEOUT);
						if(rawDataLength>0) {
							rawDataLoc = 0;}
					}
					if(rawDataLength>0)
					{
						int count=Math.min(rawDataLength-rawDataLoc, len-finalLength);
						System.arraycopy(readBuffer, rawDataLoc, buffer, off, count);
						off=off+count;
						finalLength=finalLength+count;
						rawDataLoc=rawDataLoc+count;
					}
					else
					{
						break;
					}
					attempts++;
				}
					return finalLength;
				}
			}
		};
	}
	
	public void run() {
		{
			// Set to null first, so a failed open below leaves it null and the send/receive block
			// is skipped; an empty result is still stored.
			mConnection = null;
			try {
				mManager = vg.get_mManager();
				mDevice = vg.get_mDevice();
				mInterface = vg.get_mInterface();
				mEnpoind_out = vg.get_mEnpoind_out();
				mEnpoind_in = vg.get_mEnpoind_in();
				mConnection = mManager.openDevice(mDevice);
				mConnection.claimInterface(mInterface, true);
			} catch (Exception e) {
				Ss.log(LOGTAG, e.toString());
			}
			// Taken and then cleared, so a later run does not pick up the same bytes.
			byte[] dts = vg.get_data_to_send_b();
			vg.set_data_to_send_b(null);
			byte[] usbDataResult = new byte[0];
			byte[] end_packet="1`".getBytes();

			if (mConnection != null) {
				Ss.log(LOGTAG,"OutG --> USB: " + new String(dts));
				// The write uses a 500 ms timeout, and its byte count is not checked.
				mConnection.bulkTransfer(mEnpoind_out, dts, dts.length, 500);
				byte[] last_packet = new byte[0];
				int monitor_status = 1;
				int wait_for_response_loop_counter=0;
				// read until the device sends the end packet on its own
				while (monitor_status >= 1 && wait_for_response_loop_counter < (4*1024) && !Arrays.equals(last_packet,end_packet)) {
					byte flush[] = new byte[64];
					// values will be 0
					monitor_status = mConnection.bulkTransfer(
							mEnpoind_in, flush, flush.length, 500);
					Ss.log(LOGTAG,"Flush InC <-- USB        : "
							+ monitor_status + " : " + new String(flush));
					if (monitor_status >= 1) {
						byte tempb[] = new byte[monitor_status];
						System.arraycopy(flush, 0, tempb, 0, monitor_status);
						last_packet = tempb;
						Ss.log(LOGTAG,"mon2" + monitor_status + " : " + new String(tempb));
						Ss.log(LOGTAG,"mon3" + end_packet.length + " : " + new String(end_packet));
						// Every chunk is appended, so when the "1`" packet ends the loop the
						// stored reply ends with it; the Ss parsing helpers strip those pairs.
						usbDataResult = concat_arrays(usbDataResult, tempb);
					}
					wait_for_response_loop_counter++;
				}
				Ss.log(LOGTAG,"InC <-- USB        : 0 : "
						+ new String(usbDataResult));
			}
			vg.set_data_recevived_b(usbDataResult);
			if (mConnection != null) {
				mConnection.releaseInterface(mInterface);
				mConnection.close();
			}
			// Cleared last: the flag is volatile and written after the reply is stored and the
			// device closed, so a thread that reads 0 also sees the reply.
			vg.setFcrdev_com_in_progress(0);
		}
	}
}

/*
 * Sends one zero byte on a background thread to a TCP socket on the loopback address, using the
 * port read from the shared VolotileGlobals instance. Resolving, connecting, opening the stream
 * and writing each catch their own exception; a later step runs only when the earlier one produced
 * a non-null object.
 */
package pl.garlator.net2usb;

import android.os.AsyncTask;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

class NetAsyncTask extends AsyncTask<String, String, String> {
	/**
	 * The port is read from this instance inside doInBackground, so the value current at execution
	 * time is used.
	 */
	VolotileGlobals vg = VolotileGlobals.getInstance();
	
	@Override
	protected String doInBackground(String... params) {

		int port_no = vg.get_port_no();
		Ss.log("sendEndData", "sendEndData " + port_no);
		InetAddress serverAddr = null;

		Socket socket = null;

		try {
			serverAddr = InetAddress.getByName("127.0.0.1");
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

		try {
			socket = new Socket(serverAddr, port_no);
		} catch (IOException e) {
			e.printStackTrace();
		}

		DataOutputStream out = null;
		// A null socket means the connect attempt threw, so no stream is opened.
		if (socket != null)
			try {
				out = new DataOutputStream(socket.getOutputStream());
			} catch (IOException e) {
				e.printStackTrace();
			}

		byte[] dane = { 0 };
		if (out != null)
			try {
				out.write(dane);
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		// The result is always null, so onPostExecute receives null.
		return null;
	}

	@Override
	protected void onPostExecute(String result) {

		super.onPostExecute(result);

	}

}

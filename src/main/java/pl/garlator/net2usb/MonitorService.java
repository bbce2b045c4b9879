/*
 * Runs a background service that listens on a TCP port, reads one request per connection, hands
 * the bytes to a USB worker thread and writes the device's reply back to the client.
 * onStartCommand reads port and buffer size from preferences, takes wake and Wi-Fi locks, posts
 * the ongoing notification, registers the stop and USB-detach receivers, and launches
 * OrderPrintingMonitor, which runs the accept loop. State is shared through the VolotileGlobals
 * instance held in vg: the stop flag, the port, the running task and a busy flag that lets only
 * one USB exchange start at a time. Shutdown runs from a "pl.garlator.stopMonitor" broadcast to
 * stopService, then onDestroy, which sets the stop flag and connects to its own port so the
 * blocking accept() returns.
 */
package pl.garlator.net2usb;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

public class MonitorService extends Service {
	private final static String LOGTAG = "Net2usb.monitor";
	/**
	 * orderPrintingQueue writes each string taken from this queue to the device as one bulk
	 * transfer.
	 */
	Queue<String> qe = new LinkedList<String>();
	VolotileGlobals vg = VolotileGlobals.getInstance();
	/**
	 * Defaults only; onCreate and onStartCommand replace both with the preference values.
	 */
	int port_no = 9100;
	int buffersize = 4096;
	private AsyncTask opm;

	/**
	 * Worker thread for the current USB exchange, started by orderPrintingSend.
	 */
	Thread comm;

	
	int fcrdev_com_in_progress;

	UsbManager mManager;
	UsbInterface mInterface;
	UsbDevice mDevice;
	UsbDeviceConnection mConnection;
	UsbEndpoint mEndpoint_out;
	UsbEndpoint mEndpoint_in;
	



	/**
	 * Acquired in onStartCommand and released in onDestroy, so the CPU and Wi-Fi stay up while the
	 * port is served.
	 */
	PowerManager.WakeLock wakeLock = null;
	WifiManager.WifiLock wifiLock = null;
	/**
	 * The accept loop's background thread writes these, and onDestroy closes them again to end or
	 * unblock that loop.
	 */
	ServerSocket serverSocket = null;
	Socket socket = null;

	private AsyncTask mNetAsyncTask;

	private Handler m_handler;

	@Override
	public void onCreate() {
		// The handler binds to the thread running onCreate, so m_statusChecker later runs on that
		// thread.
		m_handler = new Handler();
		try {
			m_handler.removeCallbacks(m_statusChecker);
		} catch (Exception e) {
		}

		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());

		// Port and buffer size are stored as strings and parsed here; a non-numeric value makes
		// Integer.valueOf throw NumberFormatException.
		port_no = Integer.valueOf(sharedPref.getString("pref_port_no", "9100"));
		buffersize = Integer.valueOf(sharedPref.getString("pref_buffersize",
				"4096"));

		Boolean adblogging = sharedPref.getBoolean("adblogging", false);
		Boolean debug_mode = sharedPref.getBoolean("debug_mode", false);

		vg.set_adblogging(adblogging);
		vg.set_debug_mode(debug_mode);
	}

	/**
	 * Receives the stop broadcast sent by FinActivity, the USB-detach receiver, the trial timer
	 * and a failed port bind; it shows a toast and stops this service, which leads to onDestroy.
	 */
	private final BroadcastReceiver stopMonitor_broadcast = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {

			Toast.makeText(getBaseContext(),
					getString(R.string.stoping_message), Toast.LENGTH_SHORT)
					.show();
			try {
				MonitorService.this.stopService(new Intent(MonitorService.this,
						MonitorService.class));
			} catch (Exception e) {
			}

		}
	};

	// Connects to the local listener so that a blocking accept() returns
	private void sendEndData() {
		// Runs on a new thread because onDestroy calls this on the main thread, where network
		// calls throw NetworkOnMainThreadException.
		Thread t = new Thread() {

			public void run() {
				// Taken from vg, where onStartCommand stored the port that the loop binds.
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

				// Each step runs only if the previous one produced a socket or stream; on failure
				// the thread logs the stack trace and ends.
				DataOutputStream out = null;
				if (socket != null)
					try {
						out = new DataOutputStream(socket.getOutputStream());
					} catch (IOException e) {
						e.printStackTrace();
					}

				// One zero byte makes the loop's read() return; because the stop flag is already
				// set, the loop does not forward this byte to the device.
				byte[] dane = { 0 };
				if (out != null)
					try {
						out.write(dane);
						socket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}

		};

		t.start();
	}

	/**
	 * Serves one client at a time: each accepted connection gets a single read, one USB exchange
	 * and one reply, and is closed before the next accept().
	 */
	public class OrderPrintingMonitor extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... arg0) {
			Ss.log(LOGTAG, "General printing started");

			SharedPreferences sharedPref = PreferenceManager
					.getDefaultSharedPreferences(getBaseContext());
			Boolean debug_mode = sharedPref.getBoolean("debug_mode", false);
			// A single read takes at most buffersize bytes, so only the first buffersize bytes of
			// a longer request reach the device.
			byte[] in = new byte[buffersize];

			try {
				// If the port cannot be bound, for example because it is already in use, the
				// service asks itself to stop and the task ends with false.
				serverSocket = new ServerSocket(port_no);
				Ss.log(LOGTAG, "Listening on port " + port_no);
			} catch (IOException e) {
				e.printStackTrace();
				sendBroadcast(new Intent("pl.garlator.stopMonitor"));
				return false;
			}

			// Both stop conditions are checked only between connections, so an accept() that is
			// already blocked needs the wake-up connection from sendEndData.
			while (!vg.get_stop_server() && !isCancelled()) {


					Ss.log(LOGTAG, "Should stop server in: "+ vg.get_stop_server());				
					DataOutputStream out = null;
					try {
					socket = serverSocket.accept();
					out = new DataOutputStream(socket.getOutputStream());
					DataInputStream inp = new DataInputStream(
							new BufferedInputStream(socket.getInputStream(),
									4096));

					
					
					Ss.log(LOGTAG, "Connection from ip: "
							+ socket.getInetAddress());					
					// read returns the count actually received, or -1 if the client closed without
					// sending; with -1, Arrays.copyOf throws and the inner catch skips the reply.
					int length = inp.read(in);
						// Checked again after the read so the wake-up byte from sendEndData is not
						// sent to the device.
						if (!vg.get_stop_server()) {
							
							// The buffer is trimmed to the bytes read, e.g. 10 of 4096, so the USB
							// side sees only the request; afterwards it is replaced by a fresh
							// buffersize array, otherwise the next read would be capped at 10
							// bytes.
							try {
								in = Arrays.copyOf(in, length);
								Ss.log(LOGTAG, "InC <-- NET: " + new String(in));

								// Blocks until the USB exchange ends; it returns null if another
								// exchange is in progress, and writing that null throws into the
								// catch below, so the client gets no reply.
								byte[] out_b = orderPrintingSend(in);
								in = new byte[buffersize];
								out.write(out_b);

								Ss.log(LOGTAG, "OutG --> NET: "
										+ new String(out_b));
								if (debug_mode){
									// writeUTF sends a two-byte length followed by the modified
									// UTF-8 text, after the device reply.
									out.writeUTF("Hello!");
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
						
						
					} catch (IOException e1) {
						e1.printStackTrace();
					}finally{
				    // Closing in finally ends each client connection even when the read or the
				    // reply fails.
				    if (socket != null)
						try {
							socket.close();
						} catch (IOException e) {
							e.printStackTrace();
						}		
				    if (out != null)
						try {
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}		
					}
					Ss.log(LOGTAG, "Should stop server out: "+ vg.get_stop_server());
				}
				
				// Reached once the stop flag is set or the task is cancelled; closing the listener
				// frees the port so a later start can bind it.
				try {
					socket.close();
					serverSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			
			return true;

		}

	} // OrderPrintingMonitor

	@Override
	public void onDestroy() {
		Ss.log("Log_Tag__________SVC_onDestroy", "DDD");

		// Set before the wake-up connection, so the loop both exits and ignores the wake-up byte.
		vg.set_stop_server(true);
		
		try {
			// cancel(true) interrupts the worker thread, but an interrupt does not wake a thread
			// blocked in ServerSocket.accept(), hence the wake-up connection that follows.
			opm = vg.get_opm();
			boolean y = opm.cancel(true);
			Ss.log(LOGTAG, "Result: "+ y);
		} catch (Exception e) {
		}
		
		Ss.log("sendEndData", "sendEndData");
		sendEndData();
		
		Toast.makeText(this, getString(R.string.stopped_message),Toast.LENGTH_SHORT).show();

		try {		
			m_handler.removeCallbacks(m_statusChecker);
			// Closing the listener from this thread also makes a blocked accept() throw; the whole
			// block shares one catch, so an exception ends it early and is ignored.
			socket.close();	
			serverSocket.close();
			
			this.stopSelf();
			

		} catch (Exception e) {
		}

		// Clearing the busy flag here means a later orderPrintingSend is not refused if an
		// exchange was cut off.
		vg.set_monitor_running_or_stopping(false);
		vg.setFcrdev_com_in_progress(0);
		NotificationManager m_notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
		// Removes the ongoing notification posted with id 1 by NotificationServiceRunningMessage.
		m_notificationManager.cancel(1);
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("pl.garlator.monitorStopped");
		sendBroadcast(broadcastIntent);
		
		wakeLock.release();
		wifiLock.release();
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; that exception is ignored.
			unregisterReceiver(UsbDeviceDetachedReceiver_svc);
			unregisterReceiver(stopMonitor_broadcast);
		} catch (Exception e) {
		}
		
	}

	/**
	 * Acts only when the detached device has the vendor and product ids stored in vg as the device
	 * in use; other USB devices are ignored.
	 */
	private final BroadcastReceiver UsbDeviceDetachedReceiver_svc = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
				Log.d(LOGTAG, "************** USB unplugged stopping  service **********");
				Toast.makeText(getBaseContext(),
						getString(R.string.usb_detached), Toast.LENGTH_SHORT)
						.show();
				UsbDevice device = (UsbDevice) intent
						.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				int vendor_id = device.getVendorId();
				int product_id = device.getProductId();

				if (vendor_id == vg.get_device_inuse_vendor()
						&& product_id == vg.get_device_inuse_product()) {
					try {
						// The USB connection is closed before the stop broadcast tears the service
						// down.
						mConnection.close();
					} catch (Exception e) {
					}

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("pl.garlator.stopMonitor");
					sendBroadcast(broadcastIntent);
				}
			}
		}

	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Cleared first so that after an earlier stop the new accept loop runs.
		vg.set_stop_server(false);
		WifiManager wifiManager = ((WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE));
		// The toast shows the Wi-Fi address and port a client should use; without a Wi-Fi address
		// it reads 0.0.0.0.
		String ipAddress = Formatter.formatIpAddress(wifiManager
				.getConnectionInfo().getIpAddress());
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		Boolean debug_mode = sharedPref.getBoolean("debug_mode", false);

		port_no = Integer.valueOf(sharedPref.getString("pref_port_no", "9100"));
		// Stored in vg so sendEndData and NetAsyncTask connect to the same port the loop binds.
		vg.set_port_no(port_no);
		buffersize = Integer.valueOf(sharedPref.getString("pref_buffersize",
				"4096"));

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// PARTIAL_WAKE_LOCK keeps the CPU running with the screen off, and WIFI_MODE_FULL keeps
		// the radio active, so clients can still reach the port.
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Net2usb_Wakelock");
		wakeLock.acquire();
		
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Net2usb_Wifilock");
        wifiLock.acquire();
				
		Toast.makeText(this,
				getString(R.string.working_message) + ipAddress + ":" + port_no,
				Toast.LENGTH_SHORT).show();
		Ss.log(LOGTAG, "Buffer: " + buffersize);

		NotificationServiceRunningMessage(null, null, 0, "");

		vg.set_monitor_running_or_stopping(true);
		// Unregistering first keeps repeated start commands from registering the receivers twice;
		// the exception when they are not registered yet is ignored.
		try {
			unregisterReceiver(UsbDeviceDetachedReceiver_svc);
			unregisterReceiver(stopMonitor_broadcast);
		} catch (Exception e) {
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		registerReceiver(UsbDeviceDetachedReceiver_svc, filter);

		IntentFilter filter2 = new IntentFilter("pl.garlator.stopMonitor");
		registerReceiver(stopMonitor_broadcast, filter2);

		// Without the full version, m_statusChecker stops the service after 10000 ms (10 s) in
		// debug mode or 900000 ms (15 min) otherwise.
		if (!vg.getIsFullVersion()) {
			if (debug_mode)
				m_handler.postDelayed(m_statusChecker, 10000);
			else
				m_handler.postDelayed(m_statusChecker, 900000);
		}
		
		// A new loop is started for each start command; its handle is stored in vg so onDestroy
		// can cancel it.
		opm = new OrderPrintingMonitor();

		opm.execute("");
		
		vg.set_opm(opm);

		// START_STICKY asks the system to recreate a killed service and call onStartCommand again,
		// with a null intent, which this method does not read.
		return START_STICKY;
	}

	/**
	 * Posted once per start command; it marks the limit as reached in vg and requests the stop.
	 */
	Runnable m_statusChecker = new Runnable() {

		@Override
		public void run() {
			Ss.log(LOGTAG, "Stopping Monitor Service...");
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("pl.garlator.stopMonitor");
			sendBroadcast(broadcastIntent);
			vg.set_limit_reached(true);
			m_handler.removeCallbacks(m_statusChecker);
		}
	};

	/**
	 * Posts or replaces notification 1: an ongoing, high-priority entry with a Stop action that
	 * opens FinActivity, and a tap action that opens MainActivity, or About when target is
	 * "version". target must not be null because equals is called on it; a null title_ or message
	 * falls back to the default, and test == 1 removes the notification right after posting it.
	 */
	void NotificationServiceRunningMessage(String title_, String message,
			int test, String target) {

		String title = "Net2usb";
		if (title_ != null)
			title = title_;
		String content = getString(R.string.works_message);
		if (message != null)
			content = message;

		Intent resultIntent = new Intent(this, MainActivity.class);
		Intent priorityIntent = resultIntent;

		if (target.equals("version")) {
			priorityIntent = new Intent(this, About.class);
		}

		// FinActivity only broadcasts the stop request, so the Stop button stops the service
		// without showing a screen.
		Intent pendingIntent_ = new Intent(getBaseContext(), FinActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(
				getBaseContext(), 0, pendingIntent_, 0);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this)
				.setSmallIcon(R.drawable.device_access_bightness_low)
				.setContentTitle(title)
				.setOngoing(true)
				.addAction(0, getString(R.string.stop), pendingIntent)
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setContentText(content);

		// The stack builder object will contain an artificial back stack for
		// the
		// started Activity.
		// This ensures that navigating backward from the Activity leads out of
		// your app to the Home screen.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		// Adds the back stack for the Intent (but not the Intent itself)
		stackBuilder.addParentStack(MainActivity.class);

		// Adds the Intent that starts the Activity to the top of the stack
		stackBuilder.addNextIntent(priorityIntent);
		// FLAG_UPDATE_CURRENT keeps an existing PendingIntent with request code 0 but replaces its
		// extras with the new ones.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);

		NotificationManager m_notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);

		m_notificationManager.notify(1, mBuilder.build());

		if (test == 1)
			m_notificationManager.cancel(1);

	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means clients cannot bind; the service is driven by start commands and
		// broadcasts.
		return null;
	}

	// Strips the "1`" control sequences from the data
    public String remove_control_data(String data){
    	// replaceAll takes a regex, but "1`" has no special characters, so e.g. "a1`b1`" becomes
    	// "ab".
    	String partial_data = data.replaceAll("1`", "");
    	return partial_data;
    }

    /**
     * Hands buffer to a UsbCom thread through vg, waits, then returns the bytes vg holds as
     * received. If the busy flag is already set, it returns null without touching the device.
     */
    public byte[] orderPrintingSend(byte[] buffer){
    	byte[] ret = null;
    	if(vg.getFcrdev_com_in_progress()==0) {
    		vg.setFcrdev_com_in_progress(1);
    		UsbCom usb = new UsbCom();
    		vg.set_data_to_send_b(buffer);
    		vg.set_response_length_expected(1);
    		comm = new Thread(usb);
    		comm.start();
    		// wait_for_device returns only once another thread changes the flag from 1; clearing
    		// it afterwards frees the device for the next request.
    		wait_for_device();
    		ret = vg.get_data_recevived_b();
    		Ss.log(LOGTAG,"Rec usb: ");
    		vg.setFcrdev_com_in_progress(0);    		
    	}
    	return ret;
    }
	
	/**
	 * Opens the device from the handles stored in vg and claims its interface with force, which
	 * detaches a kernel driver. It sends each queued string as one bulk transfer with a 100 ms
	 * timeout, then releases and closes; it does nothing while the busy flag is set.
	 */
	public void orderPrintingQueue() {
		if(vg.getFcrdev_com_in_progress()==0){			
			vg.setFcrdev_com_in_progress(1);			
			mDevice = vg.get_mDevice();
			mManager = vg.get_mManager();
			mInterface = vg.get_mInterface();
			mEndpoint_out = vg.get_mEnpoind_out();
		
			mConnection = mManager.openDevice(mDevice);
			mConnection.claimInterface(mInterface, true);
			String data;
			while ((data = qe.poll()) != null) {
				Ss.log(LOGTAG, "From queue :" + Ss.prepareToLog(data));
				// getBytes uses the platform default charset, which is UTF-8 on Android.
				byte[] dat = data.getBytes();
				mConnection.bulkTransfer(mEndpoint_out, dat, dat.length,100);
			}
			mConnection.releaseInterface(mInterface);
			mConnection.close();
			vg.setFcrdev_com_in_progress(0);		
		}
	}
	
	/**
	 * Polls every 10 ms on the calling thread with no timeout, so it waits for as long as the flag
	 * stays 1.
	 */
	public void wait_for_device(){
    	while(vg.getFcrdev_com_in_progress()==1){
    		SystemClock.sleep(10);
    	}
    }

}

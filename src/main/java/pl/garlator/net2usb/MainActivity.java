/*
 * Lets the user browse attached USB devices, test one of their interfaces, and pick one to be
 * driven by MonitorService, which listens on the TCP port shown next to the Wi-Fi address. Choices
 * live in two places: the VolotileGlobals instance vg, and default SharedPreferences under
 * VendorId, ProductId, InterfaceId, EndpointOutId, EndpointInId and device_selected. onCreate and
 * onResume call startUpActions, which either lists devices via refreshdevices or resumes a saved
 * choice via startMonitor. Select goes through useDevice, startMonitor, a permission request and
 * mUsbReceiver_svc, which starts the service 500 ms later. Test goes through testDevice and
 * mUsbReceiver_test, which sends a sequence on a UsbCom thread and prints the reply.
 */
package pl.garlator.net2usb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

@SuppressWarnings("deprecation")
@SuppressLint("NewApi")
public class MainActivity extends Activity implements View.OnClickListener {
	/**
	 * Vertical container rebuilt by each refreshdevices call; it becomes the single child of the
	 * devices scroll view, holding one card per attached device.
	 */
	LinearLayout ll1;
	Button buttonStart, buttonStop;
	/**
	 * Connection opened by whichever permission receiver ran last; the detach receiver closes it
	 * when the device in use is unplugged.
	 */
	UsbDeviceConnection mConnection;
	UsbDevice mDevice;
	UsbInterface mInterface;
	UsbManager mManager;
	UsbEndpoint mEnpoind_out;
	UsbEndpoint mEnpoind_in;
	/**
	 * Thread running a UsbCom instance for the latest test; each test replaces it with a new
	 * thread.
	 */
	Thread comm;
	private static final String LOGTAG = "";
	/**
	 * Set once SetupProlific has run on a device whose vendor id is 1659; both permission
	 * receivers check it, so within one activity instance the setup runs at most once.
	 */
	Boolean prolific_setuped = false;
	boolean debug_mode = false;
	/**
	 * Instance returned by VolotileGlobals.getInstance(); the activity reads and writes the
	 * selected device ids, endpoint objects, port, limit flag, monitor state and test data through
	 * it.
	 */
	VolotileGlobals vg = VolotileGlobals.getInstance();

	/**
	 * Each constant names one screen state that setUImessage turns into visibility, enabled state
	 * and text for the main views.
	 */
	public enum mMessage {
		selected_device_not_attached, no_device_to_select, select_test_device, listening, device_selected, limit_reached,
	}

	/**
	 * Two separate actions keep permission results for a test apart from those for starting the
	 * service, so each reaches its own receiver.
	 */
	private static final String ACTION_USB_PERMISSION_test = "com.android.example.USB_PERMISSION_test";
	private static final String ACTION_USB_PERMISSION_svc = "com.android.example.USB_PERMISSION_svc";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Ss.log(LOGTAG, "");
		// Preferences are copied into vg before startUpActions runs, because startUpActions
		// decides between listing and auto-starting from vg.get_device_selected().
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean device_selected = sharedPrefs.getBoolean("device_selected", false);

		String pref_port_no = sharedPrefs.getString("pref_port_no", "9100");
		boolean IsFullVersion = sharedPrefs.getBoolean("IsFullVersion", false);
		boolean adblogging = sharedPrefs.getBoolean("adblogging", false);
		// The port is stored as a string preference; with the default "9100" this yields 9100,
		// while a non-numeric value makes Integer.valueOf throw NumberFormatException here.
		int port_no = Integer.valueOf(pref_port_no);
		vg.set_adblogging(adblogging);
		vg.setIsFullVersion(IsFullVersion);
		vg.set_port_no(port_no);
		vg.set_device_selected(device_selected);
		TextView tv_premium = (TextView) findViewById(R.id.textView3);
		PremiumStatusUpdate premiumStatusUpdate = new PremiumStatusUpdate(this, tv_premium);
		premiumStatusUpdate.update();
		// onResume also calls startUpActions, so on a fresh launch the startup logic runs twice in
		// a row.
		this.startUpActions();
		IntentFilter monitorStopped = new IntentFilter("pl.garlator.monitorStopped");
		// Registered unconditionally here because onDestroy unregisters this receiver without a
		// try block.
		registerReceiver(monitorStopped_broadcast, monitorStopped);
	}

	/**
	 * Both the OK button and cancelling the dialog clear the limit flag and open PremiumMain, so
	 * every way out of the popup leads to the upgrade screen.
	 */
	void show_limit_popup() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.limit_reached_title));
		// set dialog message
		alertDialogBuilder.setMessage(getString(R.string.limit_reached_message)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				vg.set_limit_reached(false);
				Intent upgrade = new Intent(MainActivity.this, PremiumMain.class);
				startActivity(upgrade);
			}
		});
		alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				vg.set_limit_reached(false);
				Intent upgrade = new Intent(MainActivity.this, PremiumMain.class);
				startActivity(upgrade);
			}
		});
		alertDialogBuilder.show();
	}

	/**
	 * Views are looked up on every call. Only selected_device_not_attached, listening,
	 * device_selected and limit_reached change the enabled state of the buttons; the two list
	 * states just hide them.
	 */
	void setUImessage(mMessage message) {
		HorizontalScrollView hs_devices_list_ll = (HorizontalScrollView) findViewById(R.id.devices_list_ll);
		TextView device_info_tv = (TextView) findViewById(R.id.device_instructions_tv);
		Button stop_service_b = (Button) findViewById(R.id.stop_service_b);
		Button start_service_b = (Button) findViewById(R.id.start_service_b);
		Button change_device_b = (Button) findViewById(R.id.change_device_b);
		TextView status_tv = (TextView) findViewById(R.id.status);
		TextView messages_tv = (TextView) findViewById(R.id.messages);
		switch (message) {
			case selected_device_not_attached :
				hs_devices_list_ll.setVisibility(View.VISIBLE);
				device_info_tv.setText(getString(R.string.selected_device_not_attached_instruction));
				stop_service_b.setVisibility(View.GONE);
				stop_service_b.setEnabled(false);
				start_service_b.setVisibility(View.GONE);
				start_service_b.setEnabled(false);
				change_device_b.setVisibility(View.GONE);
				status_tv.setText(" ");
				messages_tv.setText(" ");
				break;
			case no_device_to_select :
				hs_devices_list_ll.setVisibility(View.VISIBLE);
				device_info_tv.setText(getString(R.string.no_devices_instruction));
				stop_service_b.setVisibility(View.GONE);
				start_service_b.setVisibility(View.GONE);
				change_device_b.setVisibility(View.GONE);
				status_tv.setText(" ");
				messages_tv.setText(" ");
				break;
			case select_test_device :
				hs_devices_list_ll.setVisibility(View.VISIBLE);
				device_info_tv.setText(getString(R.string.select_device_instruction));
				stop_service_b.setVisibility(View.GONE);
				start_service_b.setVisibility(View.GONE);
				change_device_b.setVisibility(View.GONE);
				status_tv.setText(" ");
				messages_tv.setText(" ");
				break;

			case listening :
				// Formatter.formatIpAddress reads the int in little-endian byte order, so an
				// ipAddress of 0x0100A8C0 is shown as 192.168.0.1.
				WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				int ipAddress = wifiInfo.getIpAddress();
				String ip = Formatter.formatIpAddress(ipAddress);
				int port_no = vg.get_port_no();
				Ss.log(LOGTAG, "port_no        : " + port_no);
				hs_devices_list_ll.setVisibility(View.GONE);
				device_info_tv.setText(" ");
				stop_service_b.setVisibility(View.VISIBLE);
				stop_service_b.setEnabled(true);
				start_service_b.setVisibility(View.VISIBLE);
				start_service_b.setEnabled(false);
				change_device_b.setVisibility(View.VISIBLE);
				status_tv.setText(getString(R.string.listening_message) + ip + ":" + port_no);
				messages_tv.setText(" ");
				break;
			case device_selected :
				hs_devices_list_ll.setVisibility(View.GONE);
				device_info_tv.setText(getString(R.string.device_selected_message));
				stop_service_b.setVisibility(View.VISIBLE);
				stop_service_b.setEnabled(false);
				start_service_b.setVisibility(View.VISIBLE);
				start_service_b.setEnabled(true);
				change_device_b.setVisibility(View.VISIBLE);
				status_tv.setText(" ");
				messages_tv.setText(" ");
				break;
			// Same button layout as device_selected, with start enabled so the user can retry;
			// only the instruction text differs.
			case limit_reached :
				hs_devices_list_ll.setVisibility(View.GONE);
				device_info_tv.setText(getString(R.string.limit_reached_message));
				stop_service_b.setVisibility(View.VISIBLE);
				stop_service_b.setEnabled(false);
				start_service_b.setVisibility(View.VISIBLE);
				start_service_b.setEnabled(true);
				change_device_b.setVisibility(View.VISIBLE);
				status_tv.setText(" ");
				messages_tv.setText(" ");
				break;
		}

	}

	/**
	 * Rebuilds the device list only while vg reports the monitor neither running nor stopping;
	 * otherwise it shows a toast and the listening screen.
	 */
	public void refreshdevices() {
		if (vg.get_monitor_running_or_stopping() == false) {
			this.setUImessage(mMessage.no_device_to_select);
			Ss.log(LOGTAG, "refreshdevices()");
			// Unregistering a receiver that is not registered throws, so the call is wrapped; this
			// drops any pending service permission callback while the list is shown.
			try {
				unregisterReceiver(mUsbReceiver_svc);
			} catch (Exception e) {
			}
			clearDeviceListing();
			UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
			HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
			Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
			// The first hasNext only switches the instruction text when at least one device
			// exists; the same iterator is then consumed by the loop below.
			if (deviceIterator.hasNext()) {
				this.setUImessage(mMessage.select_test_device);
			}
			ll1 = new LinearLayout(this);
			ll1.setOrientation(LinearLayout.VERTICAL);
			while (deviceIterator.hasNext()) {
				UsbDevice device = deviceIterator.next();
				LinearLayout llV1 = new LinearLayout(this);
				llV1.setOrientation(LinearLayout.VERTICAL);
				llV1.setBackgroundResource(R.drawable.inner);
				llV1.setPadding(10, 10, 10, 10);
				LinearLayout.LayoutParams params_llV1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params_llV1.setMargins(0, 0, 0, 10);
				llV1.setLayoutParams(params_llV1);
				llV1.addView(addDeviceTextView(device, new LinearLayout(this)));
				Ss.log(LOGTAG, "Scanning device id        : " + device.getDeviceName());
				int intf_count = device.getInterfaceCount();
				for (int i = 0; i < intf_count; i++) {
					LinearLayout llV2 = new LinearLayout(this);
					llV2.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
					llV2.setPadding(30, 5, 5, 5);
					Ss.log(LOGTAG, "Interfaces        : " + i);
					UsbInterface intf = device.getInterface(i);
					int intface_usb_class = intf.getInterfaceClass();
					int ep_count = intf.getEndpointCount();
					UsbEndpoint epOut = null;
					UsbEndpoint epIn = null;
					// Type and direction keep the values of the last endpoint scanned and feed
					// only the label string. Each index stays -1 when the interface has no bulk
					// endpoint in that direction, and when there are several the last matching one
					// wins. For example, bulk OUT at 0 and bulk IN at 1 give Out_Endpoint_ix 0 and
					// In_Endpoint_ix 1.
					int endpoint_type = -1, endpoint_direction = -1, Out_Endpoint_ix = -1, In_Endpoint_ix = -1;
					// Pick the bulk OUT and bulk IN endpoints of the interface
					for (int j = 0; j < ep_count; j++) {
						Ss.log(LOGTAG, "Endpoints        : " + j);
						UsbEndpoint ep = intf.getEndpoint(j);
						endpoint_type = ep.getType();
						endpoint_direction = ep.getDirection();
						if (endpoint_type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
							if (endpoint_direction == UsbConstants.USB_DIR_OUT) {
								epOut = ep;
								Out_Endpoint_ix = j;
							}
							if (endpoint_direction == UsbConstants.USB_DIR_IN) {
								epIn = ep;
								In_Endpoint_ix = j;
							}
						}
					}
					String test_device = i + " | " + intface_usb_class + " E: id e_type dir " + ep_count + "|" + endpoint_type + "|" + endpoint_direction;
					// addDeviceButtons fills and returns the same row it was given.
					llV2 = addDeviceButtons(test_device, device, intf, epOut, Out_Endpoint_ix, epIn, In_Endpoint_ix, llV2);
					llV1.addView(llV2);
				}
				ll1.addView(llV1);
			}
			HorizontalScrollView hs_devices_list_ll = (HorizontalScrollView) findViewById(R.id.devices_list_ll);
			// A HorizontalScrollView accepts only one direct child, which is why
			// clearDeviceListing must empty it before the new ll1 is added.
			hs_devices_list_ll.addView(ll1);
			// Unregistering first keeps the detach receiver from being registered twice when the
			// list is refreshed repeatedly.
			try {
				unregisterReceiver(UsbDeviceDetachedReceiver);
			} catch (Exception e) {
			}
			IntentFilter USB_DEVICE_DETACHED_filter = new IntentFilter();
			USB_DEVICE_DETACHED_filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
			registerReceiver(UsbDeviceDetachedReceiver, USB_DEVICE_DETACHED_filter);
		} else {
			Toast.makeText(this, getString(R.string.working_toast), Toast.LENGTH_SHORT).show();
			this.setUImessage(mMessage.listening);
		}

	}

	private void clearDeviceListing() {
		HorizontalScrollView hsv1 = (HorizontalScrollView) findViewById(R.id.devices_list_ll);
		// removeAllViewsInLayout removes the children without requesting a new layout pass.
		hsv1.removeAllViewsInLayout();
	}

	/**
	 * Opens a TCP socket on the calling thread, so the StrictMode thread policy is relaxed to
	 * permit network work there.
	 */
	public void testNet(View w) {
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		InetAddress IPAdres = null;
		try {
			IPAdres = InetAddress.getByName("");
		} catch (UnknownHostException e2) {
			e2.printStackTrace();
		}
		// An IOException while connecting ends the method before any output stream is created.
		Socket deviceSocket = null;
		int devide_port = 9100;
		try {
			deviceSocket = new Socket(IPAdres, devide_port);
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}
		DataOutputStream deviceOutStream = null;
		try {
			deviceOutStream = new DataOutputStream(deviceSocket.getOutputStream());
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		String cmds = "";
		String cmds2 = "";
		String ss = "2$dText";
		String page_start = "";
		byte[] cc = {7};
		byte[] cr = {27};
		byte[] lf = {13};
		String hex_cr = new String(cr);
		String hex_lf = new String(lf);
		page_start = page_start.replaceAll("", hex_cr);
		page_start = page_start.replaceAll("", hex_lf);
		byte[] data_to_send_b = page_start.getBytes();
		try {
			// The three prepared sequences, the page bytes and cc are combined into one write,
			// after which the socket is closed.
			deviceOutStream.write(Ss.concat_arrays(Ss.przygotuj_prosta_sekwencje(cmds), Ss.przygotuj_prosta_sekwencje(cmds2), Ss.przygotuj_prosta_sekwencje(ss), data_to_send_b, cc));
			deviceSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Test captures the endpoint objects for an immediate test. Select captures only the ids and
	 * indices, because those are what useDevice persists and what startMonitor later resolves
	 * again through getInterface and getEndpoint.
	 */
	private LinearLayout addDeviceButtons(String test_device, final UsbDevice device, final UsbInterface intface, final UsbEndpoint epOut, final int epOut_ix, final UsbEndpoint epIn, final int epIn_ix,
			LinearLayout llV2) {
		final int device_vendor = device.getVendorId();
		final int device_product = device.getProductId();
		final int intf_id = intface.getId();
		ImageView ifc_img = new ImageView(this);
		ifc_img.setImageResource(R.drawable.ifc);
		TextView device_info_tv = new TextView(this);
		device_info_tv.setPadding(10, 0, 10, 0);
		device_info_tv.setWidth(200);
		device_info_tv.setHorizontallyScrolling(false);
		device_info_tv.setText(getString(R.string.ifc) + intface.getId() + " \n" + getString(R.string.type) + resolveUsbClass(intface.getInterfaceClass()));
		Button test = new Button(this, null);
		test.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				testDevice(device, intface, epOut, epIn);
			};
		});
		test.setText(getString(R.string.test));
		Button use_it = new Button(this, null);
		use_it.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				useDevice(device_vendor, device_product, intf_id, epOut_ix, epIn_ix);
			};
		});
		use_it.setText(getString(R.string.select_device));
		llV2.addView(ifc_img);
		llV2.addView(device_info_tv);
		llV2.addView(test);
		llV2.addView(use_it);
		return llV2;
	}

	/**
	 * The chosen objects are stored in vg before permission is requested, because
	 * mUsbReceiver_test reads the interface back from vg once the grant arrives.
	 */
	private void testDevice(UsbDevice device, UsbInterface intface, UsbEndpoint epOut, UsbEndpoint epIn) {
		UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
		vg.set_mManager(usbManager);
		vg.set_mDevice(device);
		vg.set_mInterface(intface);
		vg.set_mEnpoind_out(epOut);
		vg.set_mEnpoind_in(epIn);
		PendingIntent mPermissionIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(ACTION_USB_PERMISSION_test), 0);
		// Re-registering on every test keeps exactly one registration of mUsbReceiver_test, and
		// the result of requestPermission arrives as an ACTION_USB_PERMISSION_test broadcast.
		try {
			unregisterReceiver(mUsbReceiver_test);
		} catch (Exception e) {
		}
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION_test);
		registerReceiver(mUsbReceiver_test, filter);
		usbManager.requestPermission(device, mPermissionIntent);
	}

	/**
	 * Persists the selection and then starts the monitor. commit writes synchronously, which
	 * matters because startMonitor reads these ids back from the same preferences right away.
	 */
	private void useDevice(int device_vendor, int device_product, int intf_id, int epOut_ix, int epIn_ix) {
		vg.set_device_selected(true);
		vg.set_device_inuse_vendor(device_vendor);
		vg.set_device_inuse_product(device_product);
		vg.set_device_inuse_interface(intf_id);
		vg.set_device_inuse_endpoint_out(epOut_ix);
		vg.set_device_inuse_endpoint_in(epIn_ix);
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor ed = sharedPrefs.edit();
		ed.putInt("VendorId", device_vendor);
		ed.putInt("ProductId", device_product);
		ed.putInt("InterfaceId", intf_id);
		ed.putInt("EndpointOutId", epOut_ix);
		ed.putInt("EndpointInId", epIn_ix);
		ed.putBoolean("device_selected", true);
		ed.commit();
		this.startMonitor();
	}

	/**
	 * Fills the given layout with an icon and a label for the whole device.
	 */
	private LinearLayout addDeviceTextView(UsbDevice device, LinearLayout ll1) {
		ll1.setBackgroundResource(R.drawable.outer);
		ll1.setPadding(3, 5, 0, 5);
		ImageView usb_img = new ImageView(this);
		usb_img.setImageResource(R.drawable.ic_action_usb);
		ll1.addView(usb_img);
		String full_name = device.getDeviceName();
		// Keeps the part after the last slash, so a device name of /dev/bus/usb/001/002 is shown
		// as 002.
		String device_name = full_name.substring(full_name.lastIndexOf("/") + 1, full_name.length());
		TextView device_label = new TextView(this);
		// Vendor and product ids are shown in hex, so a vendor id of 4660 appears as 1234.
		device_label.setText(getString(R.string.device) + " " + device_name + "\n" + getString(R.string.type) + this.resolveUsbClass(device.getDeviceClass()) + " \n" + getString(R.string.vendor)
				+ Integer.toHexString(device.getVendorId()) + " " + getString(R.string.product) + Integer.toHexString(device.getProductId()));
		ll1.addView(device_label);
		return ll1;
	}

	/**
	 * Maps a USB class code to a localized label, falling back to the unknown label for codes
	 * without a case. Class 0 matches USB_CLASS_PER_INTERFACE, so devices that define their class
	 * per interface show that label.
	 */
	public String resolveUsbClass(int class_am) {
		String class_str = "";
		switch (class_am) {
			case UsbConstants.USB_CLASS_APP_SPEC :
				class_str = getString(R.string.USB_CLASS_APP_SPEC);
				break;
			case UsbConstants.USB_CLASS_AUDIO :
				class_str = getString(R.string.USB_CLASS_AUDIO);
				break;
			case UsbConstants.USB_CLASS_COMM :
				class_str = getString(R.string.USB_CLASS_COMM);
				break;
			case UsbConstants.USB_CLASS_CONTENT_SEC :
				class_str = getString(R.string.USB_CLASS_CONTENT_SEC);
				break;
			case UsbConstants.USB_CLASS_CSCID :
				class_str = getString(R.string.USB_CLASS_CSCID);
				break;
			case UsbConstants.USB_CLASS_CDC_DATA :
				class_str = getString(R.string.USB_CLASS_CDC_DATA);
				break;
			case UsbConstants.USB_CLASS_HID :
				class_str = getString(R.string.USB_CLASS_HID);
				break;
			case UsbConstants.USB_CLASS_HUB :
				class_str = getString(R.string.USB_CLASS_HUB);
				break;
			case UsbConstants.USB_CLASS_MASS_STORAGE :
				class_str = getString(R.string.USB_CLASS_MASS_STORAGE);
				break;
			case UsbConstants.USB_CLASS_MISC :
				class_str = getString(R.string.USB_CLASS_MISC);
				break;
			case UsbConstants.USB_CLASS_PER_INTERFACE :
				class_str = getString(R.string.USB_CLASS_PER_INTERFACE);
				break;
			case UsbConstants.USB_CLASS_PHYSICA :
				class_str = getString(R.string.USB_CLASS_PHYSICA);
				break;
			case UsbConstants.USB_CLASS_PRINTER :
				class_str = getString(R.string.USB_CLASS_PRINTER);
				break;
			case UsbConstants.USB_CLASS_STILL_IMAGE :
				class_str = getString(R.string.USB_CLASS_STILL_IMAGE);
				break;
			case UsbConstants.USB_CLASS_VENDOR_SPEC :
				class_str = getString(R.string.USB_CLASS_VENDOR_SPEC);
				break;
			case UsbConstants.USB_CLASS_VIDEO :
				class_str = getString(R.string.USB_CLASS_VIDEO);
				break;
			case UsbConstants.USB_CLASS_WIRELESS_CONTROLLER :
				class_str = getString(R.string.USB_CLASS_WIRELESS_CONTROLLER);
				break;
			case 0x0f : // personal healthcare device: no UsbConstants field
				class_str = getString(R.string.USB_CLASS_PERSONAL_HEALTHCARE_DEVICE);
				break;
			case 0xdc : // diagnostic device: no UsbConstants field
				class_str = getString(R.string.USB_CLASS_DIAGNOSTICS_DEVICE);
				break;
			default :
				class_str = getString(R.string.USB_CLASS_unknown);
				break;
		}
		return class_str;
	};

	@Override
	public void onResume() {
		super.onResume();
		startUpActions();
	}

	/**
	 * The limit popup takes priority only when the app is not the full version, and the flag is
	 * cleared first so a later resume does not show it again. Otherwise a running monitor gets the
	 * listening screen, a saved device is started, and with neither the list of attached devices
	 * is shown.
	 */
	void startUpActions() {
		if (vg.get_limit_reached() && vg.getIsFullVersion() == false) {
			vg.set_limit_reached(false);
			show_limit_popup();
		} else {
			if (vg.get_monitor_running_or_stopping() == false) {
				if (vg.get_device_selected() == true) {
					this.setUImessage(mMessage.device_selected);
					this.startMonitor();
				} else {
					this.setUImessage(mMessage.select_test_device);
					this.clearDeviceListing();
					this.refreshdevices();
				}
			} else {
				this.setUImessage(mMessage.listening);
			}

		}

	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Any of these three receivers may never have been registered in this instance, so each
		// unregister is wrapped; monitorStopped_broadcast is always registered in onCreate.
		try {
			unregisterReceiver(mUsbReceiver_test);
		} catch (Exception e) {
		}
		try {
			unregisterReceiver(mUsbReceiver_svc);
		} catch (Exception e) {
		}
		try {
			unregisterReceiver(UsbDeviceDetachedReceiver);
		} catch (Exception e) {
		}
		unregisterReceiver(monitorStopped_broadcast);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		
		switch (item.getItemId()) {
			case R.id.menu_settings :
				Intent settings = new Intent(this, UserSettingActivity.class);
				this.startActivity(settings);
				break;
			case R.id.refreshdevices :
				Toast.makeText(this, getString(R.string.refreshing_message), Toast.LENGTH_SHORT).show();
				this.startUpActions();
				break;
			case R.id.about :
				Intent about = new Intent(this, About.class);
				this.startActivity(about);
				break;
			case R.id.inappb :
				Intent upgrade = new Intent(this, PremiumMain.class);
				this.startActivity(upgrade);
				break;
		}
		// Returns true for every item, including ids not handled by the switch.
		return true;
	}

	/**
	 * Handles the pl.garlator.monitorStopped broadcast. It shows the limit screen if vg says the
	 * limit was hit, and otherwise the device_selected screen so the monitor can be started again.
	 */
	private final BroadcastReceiver monitorStopped_broadcast = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {

			Toast.makeText(getBaseContext(), getString(R.string.stopped_message), Toast.LENGTH_SHORT).show();
			if (vg.get_limit_reached()) {
				setUImessage(mMessage.limit_reached);
			} else {
				setUImessage(mMessage.device_selected);

			}

		}
	};
	/**
	 * Posted 500 ms after mUsbReceiver_svc has opened and released the device; it starts
	 * MonitorService through the application context.
	 */
	final Runnable startService_runnable = new Runnable() {
		public void run() {
			startService(new Intent(getApplicationContext(), MonitorService.class));
		};
	};
	/**
	 * Posted by changeDevice so that the list is rebuilt some time after the stop broadcast is
	 * sent.
	 */
	final Runnable refreshdevices_delayed = new Runnable() {
		public void run() {
			refreshdevices();
		};
	};
	/**
	 * Only the vendor and product ids are compared, so unplugging any device with the same pair as
	 * the one in use stops the monitor. Unplugging any other device just refreshes the list.
	 */
	private final BroadcastReceiver UsbDeviceDetachedReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
				Ss.log(LOGTAG, "************** USB unplugged stopping  service **********");
				Toast.makeText(getBaseContext(), getString(R.string.usb_detached), Toast.LENGTH_SHORT).show();
				UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				int dev_vendor = device.getVendorId();
				int dev_product = device.getProductId();
				if (dev_vendor == vg.get_device_inuse_vendor() && dev_product == vg.get_device_inuse_product()) {
					// mConnection may still be null when no permission receiver has run yet; the
					// catch absorbs that as well as a failing close.
					try {
						mConnection.close();
					} catch (Exception e) {
					}
					stopMonitor();
					setUImessage(mMessage.device_selected);
				} else {
					refreshdevices();

				}

			}

		}
	};
	/**
	 * On a granted permission it opens the device and claims the interface stored by testDevice;
	 * with force set to true, claimInterface detaches a kernel driver if needed. It runs the
	 * vendor setup if required, releases and closes the device, then hands a test sequence to a
	 * UsbCom thread and prints the bytes returned through vg.
	 */
	private final BroadcastReceiver mUsbReceiver_test = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION_test.equals(action)) {
				// Runs on the main thread, so the whole sequence below, including the wait for the
				// worker, blocks the UI until it finishes.
				synchronized (this) {
					UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (device != null) {
							Ss.log(LOGTAG, "device with grant received mUsbReceiver_test" + device.getDeviceName());
							try {
								UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

								Ss.log(LOGTAG, "Dev " + device.getDeviceName() + " " + vg.get_mInterface().getId() + " " + vg.get_mEnpoind_out().getEndpointNumber() + " ");
								UsbInterface mInterface = vg.get_mInterface();
								mConnection = usbManager.openDevice(device);
								mConnection.claimInterface(mInterface, true);
								if (device.getVendorId() == 1659 && !prolific_setuped) {
									new SetupProlific().setupProlific(mConnection, device);
									prolific_setuped = true;
								}
								mConnection.releaseInterface(mInterface);
								mConnection.close();
								byte[] test_seq = ("Test").getBytes();
								String version_seq_crc = Ss.wylicz_sume_kontrolna(Ss.version_seq.getBytes());

								// The sequence is the plain test bytes followed by Ss.paper_5 and
								// by Ss.version_seq with its computed check string, each wrapped
								// by przygotuj_sekwencje.
								byte[] bill_start_seq = Ss.concat_arrays(test_seq, przygotuj_sekwencje(Ss.paper_5.getBytes()), przygotuj_sekwencje(Ss.concat_arrays(Ss.version_seq.getBytes(), version_seq_crc
										.getBytes())));
								byte esc[] = {0x1B, 0x40}, nl[] = {};
								byte[] ss = Ss.concat_arrays(bill_start_seq, test_seq, esc, test_seq, nl, "".getBytes(), nl, "".getBytes());
								UsbCom usbCom = new UsbCom();

								// The flag is set to 1 and the data staged in vg before the thread
								// starts, so the thread finds its input and wait_for_device cannot
								// return early on a stale value.
								vg.setFcrdev_com_in_progress(1);

								vg.set_data_to_send_b(ss);
								Ss.log(LOGTAG, "Data to send: bill_start_seq");
								comm = new Thread(usbCom);
								comm.start();
								// ----------------------tworzenie watku dla
								// wysylaniea itd

								wait_for_device();

								// Read only after wait_for_device returns; the bytes are decoded
								// with the platform default charset for the log and the messages
								// view.
								byte in[] = vg.get_data_recevived_b();

								Ss.log(LOGTAG, "Result_in:  " + in + " | " + new String(in));

								String msg = new String(in);
								printMessageOnUiThread(msg);
								// --------------------end of region

							} catch (Exception e) {

								printMessageOnUiThread(e.toString());
								e.printStackTrace();
							}
						} else {
							Ss.log(LOGTAG, "permission denied for device " + device);
						}

					}
				}
			}
		}
	};
	/**
	 * Repeats the open, claim, setup, release and close steps of the test receiver, but instead of
	 * sending data it schedules the MonitorService start.
	 */
	private final BroadcastReceiver mUsbReceiver_svc = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (ACTION_USB_PERMISSION_svc.equals(action)) {
				synchronized (this) {
					UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (device != null) {
							Ss.log(LOGTAG, "device with grant received mUsbReceiver_svc" + device.getDeviceName());
							try {
								UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

								UsbInterface mInterface = vg.get_mInterface();
								mConnection = usbManager.openDevice(device);
								mConnection.claimInterface(mInterface, true);
								if (device.getVendorId() == 1659 && !prolific_setuped) {
									new SetupProlific().setupProlific(mConnection, device);
									prolific_setuped = true;
								}
								mConnection.releaseInterface(mInterface);
								mConnection.close();
								// Checked again because changeDevice may have cleared the
								// selection while the permission dialog was open.
								if (vg.get_device_selected()) {
									// Handler() binds to the looper of the current thread, which
									// for a receiver registered this way is the main thread.
									final Handler handler = new Handler();
									handler.postDelayed(startService_runnable, 500);
								}

							} catch (Exception e) {
								printMessageOnUiThread(e.toString());
								e.printStackTrace();
							}
						} else {
							Ss.log(LOGTAG, "permission denied for device " + device);
						}

					}
				}
			}
		}
	};

	/**
	 * The timestamp is taken on the calling thread, while the append is posted to the UI thread,
	 * so worker threads and receivers can both call this.
	 */
	void printMessageOnUiThread(final String s) {
		final String date_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TextView messages_tv = (TextView) findViewById(R.id.messages);
				messages_tv.append(date_time + " " + s + "\n");
			}
		});
	}

	/**
	 * Stops the monitor and resets every stored id to -1 in both vg and preferences.
	 * refreshdevices only builds the list once vg reports the monitor neither running nor
	 * stopping, so the list is rebuilt 500 ms after the stop broadcast.
	 */
	public void changeDevice(View v) {
		stopMonitor(v);
		vg.set_device_selected(false);
		vg.set_device_inuse_vendor(-1);
		vg.set_device_inuse_product(-1);
		vg.set_device_inuse_interface(-1);
		vg.set_device_inuse_endpoint_out(-1);
		vg.set_device_inuse_endpoint_in(-1);
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor ed = sharedPrefs.edit();
		ed.putInt("VendorId", -1);
		ed.putInt("ProductId", -1);
		ed.putInt("InterfaceId", -1);
		ed.putInt("EndpointOutId", -1);
		ed.putInt("EndpointInId", -1);
		ed.putBoolean("device_selected", false);
		ed.commit();
		final Handler handler = new Handler();
		handler.postDelayed(refreshdevices_delayed, 500);

	}

	/**
	 * Button entry point: it clears the limit flag so a retry after reaching the limit can
	 * proceed, and does nothing while the monitor is running or stopping.
	 */
	public void startMonitor(View a) {
		vg.set_limit_reached(false);
		if (vg.get_monitor_running_or_stopping() == false) {
			this.startMonitor();
		}
	}

	/**
	 * Reloads the saved ids into vg and looks for an attached device with the same vendor and
	 * product; with several matches the last one wins. If none is attached, or the limit is
	 * reached, only the device_selected screen remains. Otherwise interface and endpoints are
	 * resolved by the saved indices, stored in vg, and permission is requested for
	 * mUsbReceiver_svc.
	 */
	public void startMonitor() {
		this.setUImessage(mMessage.device_selected);
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		UsbDevice selected_device = null;
		vg.set_device_inuse_vendor(sharedPrefs.getInt("VendorId", -1));
		vg.set_device_inuse_product(sharedPrefs.getInt("ProductId", -1));
		vg.set_device_inuse_interface(sharedPrefs.getInt("InterfaceId", -1));
		vg.set_device_inuse_endpoint_out(sharedPrefs.getInt("EndpointOutId", -1));
		vg.set_device_inuse_endpoint_in(sharedPrefs.getInt("EndpointInId", -1));
		UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		while (deviceIterator.hasNext()) {
			UsbDevice dev = deviceIterator.next();
			if (dev.getVendorId() == vg.get_device_inuse_vendor() && dev.getProductId() == vg.get_device_inuse_product()) {
				selected_device = dev;
			}
		}
		if (selected_device != null) {
			if (vg.get_limit_reached() == false) {
				this.setUImessage(mMessage.listening);
				WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				int ipAddress = wifiInfo.getIpAddress();
				String ip = Formatter.formatIpAddress(ipAddress);
				TextView status_tv = (TextView) findViewById(R.id.status);
				// The port is read directly from preferences here rather than from vg, so a
				// changed setting shows up on the next start even before onCreate runs again.
				int port_no = Integer.valueOf(sharedPrefs.getString("pref_port_no", "9100"));
				status_tv.setText(getString(R.string.listening_message) + ip + ":" + port_no);
				UsbInterface intface = selected_device.getInterface(vg.get_device_inuse_interface());
				UsbEndpoint out_ep = intface.getEndpoint(vg.get_device_inuse_endpoint_out());
				UsbEndpoint in_ep = intface.getEndpoint(vg.get_device_inuse_endpoint_in());
				vg.set_mManager(usbManager);
				vg.set_mDevice(selected_device);
				vg.set_mInterface(intface);
				vg.set_mEnpoind_out(out_ep);
				vg.set_mEnpoind_in(in_ep);
				Button stop_service_b = (Button) findViewById(R.id.stop_service_b);
				stop_service_b.setVisibility(View.VISIBLE);
				PendingIntent mPermissionIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(ACTION_USB_PERMISSION_svc), 0);
				// Unregistering first keeps a single registration of mUsbReceiver_svc across
				// repeated starts.
				try {
					unregisterReceiver(mUsbReceiver_svc);
				} catch (Exception e) {
				}
				IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION_svc);
				registerReceiver(mUsbReceiver_svc, filter);
				usbManager.requestPermission(selected_device, mPermissionIntent);
			}
		}
	}

	public void stopMonitor(View v) {
		stopMonitor();
	}

	/**
	 * Asks the service to stop through the pl.garlator.stopMonitor broadcast and switches the
	 * screen immediately, without waiting for the monitorStopped broadcast.
	 */
	public void stopMonitor() {
		Intent stopIt = new Intent();
		stopIt.setAction("pl.garlator.stopMonitor");
		sendBroadcast(stopIt);
		this.setUImessage(mMessage.device_selected);
	}

	/**
	 * Returns at once when the flag is anything other than 1; otherwise it blocks the calling
	 * thread for as long as the flag stays 1.
	 */
	public void wait_for_device() {
		// Polls every 10 ms until the USB worker thread clears the in-progress flag
		while (vg.getFcrdev_com_in_progress() == 1) {
			SystemClock.sleep(10);
		}
	}

	/**
	 * Passes 0x1B, an empty array, the given bytes, 0x1B again and an empty array to
	 * Ss.concat_arrays, in that order.
	 */
	public byte[] przygotuj_sekwencje(byte[] sekwencja) {
		byte es[] = {0x1B}, nl[] = {};
		return Ss.concat_arrays(es, nl, sekwencja, es, nl);
	}

	@Override
	public void onClick(View v) {
		// Every view id falls through to default, so clicks routed through this listener perform
		// no action.
		switch (v.getId()) {
			default :
				break;
		}

	}

	/**
	 * finish lets the normal lifecycle run, so onDestroy still unregisters the receivers.
	 */
	public void exit(View vv) {
		finish();

	}

	/**
	 * System.exit ends the whole process at once; onDestroy is not called and registered receivers
	 * are not unregistered first.
	 */
	public void systemExit() {
		System.exit(0);
	}

}

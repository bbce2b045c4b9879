/*
 * Process-wide state shared between the app's components and threads, reached through one lazily
 * created instance. It holds the USB handles UsbCom opens, the byte buffers of one exchange,
 * monitor and service flags, and settings such as the listening port and logging. UsbCom takes and
 * clears data_to_send_b, fills data_recevived_b and then sets fcrdev_com_in_progress to 0. The
 * accessors store and return values as given, with no checks; only getInstance is synchronized and
 * only the in-progress flag is volatile.
 */
package pl.garlator.net2usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;

public class VolotileGlobals {

	/**
	 * Created on the first getInstance call.
	 */
	private static VolotileGlobals instance = null;
	/**
	 * Boxed, so get_stop_server hands back null if null was set.
	 */
	private Boolean stop_server = false;
	/**
	 * Volatile, so a thread polling it sees UsbCom's reset to 0 and the reply written before that
	 * reset.
	 */
	private volatile int fcrdev_com_in_progress = 0;
	private boolean monitor_running_or_stopping = false;

	private int stop_service = 0;
	private byte[] data_to_send_b = null;
	private byte[] data_recevived_b = null;
	private int response_length_expected = 10;
	private int port_no =9100;
	private boolean monitor_autostart_override =  false;
	private boolean device_selected =  false;
	/**
	 * On by default, so Ss.log writes to logcat until this is turned off.
	 */
	private boolean adblogging =  true;
	private boolean debug_mode =  false;
	private boolean IsFullVersion =  false;
	private boolean limit_reached =  false;
	
	/**
	 * These five stay -1 until their setters store a value.
	 */
	private int device_inuse_vendor =  -1;
	private int device_inuse_product =  -1;
	private int device_inuse_interface =  -1;
	private int device_inuse_endpoint_in =  -1;
	private int device_inuse_endpoint_out =  -1;
	
	// USB
	private UsbManager mManager;
	/**
	 * Read by UsbCom at the start of each run. If the manager is unset, the open there fails and
	 * an empty reply is stored.
	 */
	private UsbEndpoint mEnpoind_out;
	private UsbEndpoint mEnpoind_in;
	private UsbDevice mDevice;
	private UsbInterface mInterface;
	/**
	 * Raw AsyncTask reference, only stored and returned here.
	 */
	private AsyncTask opm = null;
	
	public void set_opm(AsyncTask opm) {
		this.opm = opm;
	}
	
	public void set_stop_server(Boolean stop_server) {
		this.stop_server = stop_server;
	}

	public void setFcrdev_com_in_progress(int set_val) {
		this.fcrdev_com_in_progress = set_val;
	}
	
	/**
	 * The Boolean argument is unboxed into a primitive field, so passing null throws
	 * NullPointerException.
	 */
	public void set_monitor_running_or_stopping(Boolean monitoring) {
		this.monitor_running_or_stopping = monitoring;
	}

	public void set_mDevice(UsbDevice mDevice) {
		this.mDevice = mDevice;
	}
	
	public void set_mManager(UsbManager mManager) {
		this.mManager = mManager;
	}
	
	public void set_mInterface(UsbInterface mInterface) {
		this.mInterface = mInterface;
	}
	
	public void set_mEnpoind_in(UsbEndpoint mEnpoind_in) {
		this.mEnpoind_in = mEnpoind_in;
	}
	
	public void set_mEnpoind_out(UsbEndpoint mEnpoind_out) {
		this.mEnpoind_out = mEnpoind_out;
	}
	
	public void set_stop_service(int stop_service) {
		this.stop_service = stop_service;
	}
	
	/**
	 * Stores the caller's array itself, so later changes to it are visible to UsbCom.
	 */
	public void set_data_to_send_b(byte[] data_to_send_b) {
		this.data_to_send_b = data_to_send_b;
	}
	
	public void set_data_recevived_b(byte[] data_recevived_b) {
		this.data_recevived_b = data_recevived_b;
	}
	
	public void set_response_length_expected(int response_length_expected) {
		this.response_length_expected = response_length_expected;
	}
	
	public void set_port_no(int port_no) {
		this.port_no = port_no;
	}
	 public void set_monitor_autostart_override(boolean monitor_autostart_override) {
	  this.monitor_autostart_override = monitor_autostart_override;
	 }
	 
	 public void set_device_selected(boolean device_selected) {
	  this.device_selected = device_selected;
	 }
	 
	 public void set_adblogging(boolean adblogging) {
		  this.adblogging = adblogging;
		 }
	 
	 public void set_debug_mode(boolean debug_mode) {
		  this.debug_mode = debug_mode;
		 }
	 
	 public void setIsFullVersion(boolean isFullVersion) {
		  IsFullVersion = isFullVersion;
		 }
	 
	 public void set_limit_reached(boolean limit_reached) {
		  this.limit_reached = limit_reached;
		 }

		public void set_device_inuse_vendor(int device_inuse_vendor) {
			  this.device_inuse_vendor = device_inuse_vendor;
			 }
		
		public void set_device_inuse_product(int device_inuse_product) {
			  this.device_inuse_product = device_inuse_product;
			 }
		
		public void set_device_inuse_interface(int device_inuse_interface) {
			  this.device_inuse_interface = device_inuse_interface;
			 }
		
		public void set_device_inuse_endpoint_in(int device_inuse_endpoint_in) {
			  this.device_inuse_endpoint_in = device_inuse_endpoint_in;
			 }
		
		public void set_device_inuse_endpoint_out(int device_inuse_endpoint_out) {
			  this.device_inuse_endpoint_out = device_inuse_endpoint_out;
			 }
		
	public AsyncTask get_opm() {
		return opm;
	}
	
	public Boolean get_stop_server()
	{
		return stop_server;
	}

	public int getFcrdev_com_in_progress()
	{
	return fcrdev_com_in_progress;
	}
	
	public Boolean get_monitor_running_or_stopping()
	{
		return monitor_running_or_stopping;
	}
	
	public UsbDevice get_mDevice() {
	return mDevice;
	}
	
	public UsbManager get_mManager() {
	return mManager;
	}
	
	public UsbInterface get_mInterface() {
	return mInterface;
	}
	
	public UsbEndpoint get_mEnpoind_in() {
	return mEnpoind_in;
	}
	
	public UsbEndpoint get_mEnpoind_out() {
	return mEnpoind_out;
	}
	
	public int get_stop_service()
	{
		return stop_service;
	}
	
	/**
	 * Returns the stored array itself, not a copy.
	 */
	public byte[] get_data_to_send_b() {
		return data_to_send_b;
	}
	
	/**
	 * Holds UsbCom's last reply, which is empty when the device could not be opened, and null
	 * until a value is set.
	 */
	public byte[] get_data_recevived_b() {
		return data_recevived_b;
	}
	
	public int get_response_length_expected()
	{
		return response_length_expected;
	}
	
	public int get_port_no()
	{
		return port_no;
	}
	
	 public boolean get_monitor_autostart_override()
	 {
	  return monitor_autostart_override;
	 }

	 public boolean get_device_selected()
	 {
		 return device_selected;
	 }
	 
	 public boolean get_adblogging()
	 {
		 return adblogging;
	 }
	 
	 public boolean get_debug_mode()
	 {
		 return debug_mode;
	 }

	 public boolean getIsFullVersion()
	 {
		 return IsFullVersion;
	 }

	 public boolean get_limit_reached() {
		  return limit_reached;
		 }
	 
	 public int get_device_inuse_vendor() {
		 return device_inuse_vendor;
		}
		
		public int get_device_inuse_product() {
			return device_inuse_product;
		}
		
		public int get_device_inuse_interface() {
			return device_inuse_interface;
		}
		
		public int get_device_inuse_endpoint_in() {
			return device_inuse_endpoint_in;
		}
		
		public int get_device_inuse_endpoint_out() {
			return device_inuse_endpoint_out;
		}
	 
	/**
	 * Private, so instances come only from getInstance.
	 */
	private VolotileGlobals() {
	}

	/**
	 * Synchronized, so concurrent first calls still create a single instance.
	 */
	public static synchronized VolotileGlobals getInstance() {
		if (instance == null) {
			instance = new VolotileGlobals();
		}
		return instance;
	}

}

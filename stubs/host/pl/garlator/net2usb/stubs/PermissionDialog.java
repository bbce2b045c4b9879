package pl.garlator.net2usb.stubs;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Stand-in for the user's answer to Android's USB permission dialog, which Robolectric's UsbManager
 * never asks: it allows, or denies once a test says so, and answers through the app's PendingIntent.
 */
@Implements(UsbManager.class)
public class PermissionDialog extends ShadowUsbManager {
	private static boolean allow = true;

	/** What the user answers from now on. */
	public static void answer(boolean allowed) {
		allow = allowed;
	}

	@Implementation
	protected void requestPermission(UsbDevice device, PendingIntent pi) {
		if (allow) {
			grantPermission(device);
		}
		Intent answer = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allow);
		try {
			pi.send(RuntimeEnvironment.getApplication(), 0, answer);
		} catch (PendingIntent.CanceledException e) {
			throw new IllegalStateException(e);
		}
	}
}

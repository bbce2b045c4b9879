package pl.garlator.net2usb.stubs;

import android.app.Activity;

/**
 * Stand-in for the app store's billing service, which can't be had here. It answers every purchase
 * unpaid; only a test sets its field paid, and so makes it answer paid.
 */
public class Billing {
	private static boolean paid = false;

	/** Asks the store to buy the product; true when it is paid. */
	public static boolean purchase(Activity activity, String product) {
		return paid;
	}
}

/*
 * Checks the lite version's time limit on the monitor service. The service must still exist 1 ms
 * before the limit and be gone at it. After that the main screen shows the limit message, and a
 * dialog leads to the premium screen whichever way it is closed. The full version, and a service
 * started again, must outlast that limit.
 */
package pl.garlator.net2usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.garlator.net2usb.stubs.LoopbackAdapter;

public class LiteLimitTest extends AppCase {

	void running(boolean debug, boolean full) {
		prefs().edit().putString("pref_port_no", "9194").putBoolean("debug_mode", debug).putBoolean("IsFullVersion", full).commit();
		LoopbackAdapter.plugIn("ftdi");
		launch();
		select();
	}

	/** Past the limit the screen says so, and on coming back a dialog leads to the premium screen. */
	AlertDialog limitReached() {
		assertNull(service());
		assertEquals(main.getString(R.string.limit_reached_message), text(R.id.device_instructions_tv));
		// Pausing and resuming the screen is what brings up the dialog on coming back.
		controller.pause().resume();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	void premiumOpens() {
		host.pump();
		assertEquals(PremiumMain.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void inDebugModeTheLiteServiceStopsAfterTenSecondsAndOkOpensPremium() {
		running(true, false);
		host.advance(9999);
		assertNotNull(service());
		host.advance(1);
		limitReached().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		premiumOpens();
	}

	@Test
	public void theLiteServiceStopsAfterFifteenMinutesAndCancelOpensPremium() {
		running(false, false);
		// 899999 + 1 gives 900000 ms, the fifteen minutes; debug mode's 9999 + 1 gives 10000 ms.
		host.advance(899999);
		assertNotNull(service());
		host.advance(1);
		limitReached().cancel();
		premiumOpens();
	}

	@Test
	public void theFullVersionHasNoLimit() {
		running(true, true);
		assertEquals(main.getString(R.string.current_version_full), text(R.id.textView3));
		host.advance(3600000);
		assertNotNull(service());
	}

	@Test
	public void aServiceStartedAgainGetsItsWholeTime() {
		running(false, false);
		tap("Stop");
		host.advance(450000);
		tap("Start");
		listen();
		// Since the first start, 450000 + 500 + 899000 ms have passed, well over 900000. The
		// service can still be there only if the limit counts from the new start.
		host.advance(899000);
		assertNotNull(service());
	}
}

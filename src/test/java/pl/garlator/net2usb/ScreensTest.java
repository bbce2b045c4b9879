/*
 * Checks the screens reached from the main menu: premium buying with the billing stub set to fail
 * or succeed, the settings defaults, and the About and EULA pages loaded from assets. Opening a
 * screen is checked in two steps. First comes the intent the menu item starts, then a separately
 * built instance of that screen, since a started intent is only recorded, not run.
 */
package pl.garlator.net2usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import pl.garlator.net2usb.stubs.Billing;
import pl.garlator.net2usb.stubs.Start;

public class ScreensTest extends AppCase {

	/** The menu item opens its screen. */
	Activity open(int item, Class<? extends Activity> screen) {
		shadowOf(main).clickMenuItem(item);
		assertEquals(screen.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Building the screen here is needed because the menu click only records the intent.
		return Robolectric.buildActivity(screen).setup().get();
	}

	Activity buy() {
		launch();
		Activity premium = open(R.id.inappb, PremiumMain.class);
		Start.find(premium.getWindow().getDecorView(), premium.getString(R.string.buy_premium)).performClick();
		return premium;
	}

	@Test
	public void buyingUnpaidChangesNothing() {
		Activity premium = buy();
		// freshApp left Billing.paid false, so purchase fails and neither the preference nor the
		// globals change.
		assertFalse(prefs().contains("IsFullVersion"));
		assertFalse(VolotileGlobals.getInstance().getIsFullVersion());
		assertEquals(premium.getString(R.string.current_version_lite), ((TextView) premium.findViewById(R.id.version_info)).getText());
	}

	@Test
	public void buyingPaidStoresTheFullVersion() {
		ReflectionHelpers.setStaticField(Billing.class, "paid", true);
		buy();
		assertTrue(prefs().getBoolean("IsFullVersion", false));
		// Resetting the globals leaves only the stored preference, so the full-version text after
		// relaunching shows the flag was read back from preferences.
		freshApp();
		launch();
		assertEquals(main.getString(R.string.current_version_full), text(R.id.textView3));
	}

	@Test
	public void settingsHoldPortBufferSizeLoggingAndDebugMode() {
		launch();
		PreferenceActivity settings = (PreferenceActivity) open(R.id.menu_settings, UserSettingActivity.class);
		// The default port is the 9100 that the service listens on when no port was set, as
		// PrintServiceTest shows.
		assertEquals("9100", prefs().getString("pref_port_no", null));
		ListPreference buffer = (ListPreference) settings.findPreference("pref_buffersize");
		assertEquals(Arrays.asList(settings.getResources().getStringArray(R.array.buffersize)), Arrays.asList(buffer.getEntryValues()));
		assertEquals("4096", buffer.getValue());
		assertFalse(prefs().getBoolean("adblogging", true));
		assertFalse(prefs().getBoolean("debug_mode", true));
	}

	void showsAsset(Activity screen, int view, int file) throws Exception {
		String name = screen.getString(file);
		assertEquals("file:///android_asset/" + name, shadowOf((WebView) screen.findViewById(view)).getLastLoadedUrl());
		try (InputStream page = RuntimeEnvironment.getApplication().getAssets().open(name)) {
			// Each bundled page is expected to contain the app's name, which shows the asset
			// exists and holds the app's page.
			assertTrue(new String(page.readAllBytes()).contains("Net2usb"));
		}
	}

	@Test
	public void aboutAndEulaShowTheirPagesFromTheAssets() throws Exception {
		launch();
		showsAsset(open(R.id.about, About.class), R.id.about_c, R.string.about_filename);
		PreferenceActivity settings = (PreferenceActivity) open(R.id.menu_settings, UserSettingActivity.class);
		PreferenceScreen screen = settings.getPreferenceScreen();
		// The loop walks the preference list until the EULA title matches, so the test does not
		// depend on where the item sits.
		int eula = 0;
		while (!settings.getString(R.string.eula).equals(((Preference) screen.getRootAdapter().getItem(eula)).getTitle())) eula++;
		// Clicking the item starts the EULA screen, and that screen is then built with the very
		// intent it was started with.
		screen.onItemClick(null, null, eula, 0);
		Intent started = shadowOf(settings).getNextStartedActivity();
		assertEquals(Eula.class.getName(), started.getComponent().getClassName());
		showsAsset(Robolectric.buildActivity(Eula.class, started).setup().get(), R.id.webView1, R.string.eula_filename);
	}
}

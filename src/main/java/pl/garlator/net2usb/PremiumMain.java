/*
 * Screen for buying the full version. On opening it shows whether the lite or the full version is
 * current. Its buy handler asks the billing stub for the premium item and, only when that
 * succeeds, records the full version and refreshes the shown state.
 */
package pl.garlator.net2usb;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import pl.garlator.net2usb.stubs.Billing;

public class PremiumMain extends Activity {
	static final String SKU_PREMIUM = "premium";
	VolotileGlobals vg = VolotileGlobals.getInstance();
	PremiumStatusUpdate premiumStatusUpdate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.premium);
		premiumStatusUpdate = new PremiumStatusUpdate(this, (TextView) findViewById(R.id.version_info));
		premiumStatusUpdate.update();
	}

	public void buy(View v) {
		// When purchase returns false nothing changes. Otherwise the full version goes into the
		// preferences, which outlive a fresh globals instance, and into the in-memory globals that
		// the running app reads.
		if (Billing.purchase(this, SKU_PREMIUM)) {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			SharedPreferences.Editor ed = sharedPrefs.edit();
			ed.putBoolean("IsFullVersion", true);
			// commit writes synchronously, so the flag is stored before the text is refreshed.
			ed.commit();
			vg.setIsFullVersion(true);
			premiumStatusUpdate.update();
			Toast.makeText(this, getString(R.string.buy_thank_you), Toast.LENGTH_LONG).show();
		}
	}
}

package pl.garlator.net2usb;

import android.app.Activity;
import android.widget.TextView;

/**
 * Shows in a TextView whether this is the lite or the full version.
 */
public class PremiumStatusUpdate {
	Activity activity;
	TextView tv;
	VolotileGlobals vg = VolotileGlobals.getInstance();

	public PremiumStatusUpdate(Activity activity, TextView tv) {
		this.activity = activity;
		this.tv = tv;
	}

	public void update() {
		if (vg.getIsFullVersion()) {
			tv.setText(activity.getString(R.string.current_version_full));
		} else {
			tv.setText(activity.getString(R.string.current_version_lite));
		}
	}
}

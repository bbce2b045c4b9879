/*
 * Shows, in the screen's web view, an HTML page bundled in the app's assets, whose file name comes
 * from a string resource.
 */
package pl.garlator.net2usb;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class About extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		WebView wv = (WebView) findViewById(R.id.about_c);
		wv.loadUrl("file:///android_asset/" + getString(R.string.about_filename));

	}
}

/*
 * Shows the licence text in a WebView by loading the asset file whose name comes from the
 * eula_filename string resource.
 */
package pl.garlator.net2usb;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class Eula extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eula);
		WebView wv = (WebView) findViewById(R.id.webView1);
		wv.loadUrl("file:///android_asset/" + getString(R.string.eula_filename));

	}
}

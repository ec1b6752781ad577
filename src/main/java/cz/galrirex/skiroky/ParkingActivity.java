/*
 * Shows the parking page, an HTML string from the data source, in a WebView with a transparent
 * background so the quality background shows through. The HTML is Base64-encoded and loaded with
 * the "base64" encoding, so characters such as # and % are not read as URL syntax by loadData. Any
 * failure is swallowed and leaves the page blank.
 */
package cz.galrirex.skiroky;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import cz.galrirex.security.Base64;

public class ParkingActivity extends TopActivity implements IDebugSwitch {

	WebView webview = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_prakticke_parking);
		Tools.loadQualityBg(this, null, -1);

		try {
			webview = (WebView) findViewById(R.id.webview);
			String html_base64 = Base64.encode(MainActivity.dataSource().getHtmlParkovani(true, MainActivity.LARGE_SCREEN).getBytes("utf8"));
			webview.loadData(html_base64, "text/html; charset=utf8", "base64");
			webview.setBackgroundColor(0);
		}
		catch (Exception e) {
		}

	}

	/**
	 * Returning false means no options menu is shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	public void onClickSomething(View w) {

	}

}

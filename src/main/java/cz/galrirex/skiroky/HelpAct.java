/*
 * Shows an HTML help page from the app's assets in a full-screen WebView, taking the asset path
 * from the launching intent's action string.
 */
package cz.galrirex.skiroky;

import android.os.Bundle;
import android.view.Menu;
import android.webkit.WebView;

import cz.galrirex.security.Base64;

import java.io.IOException;

public class HelpAct extends TopActivity implements IDebugSwitch {

	WebView ww;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.ww = new WebView(this);
		setContentView(this.ww);
		try {
			// Read errors are only printed, which leaves the WebView empty.
			byte[] data = Tools.readStream(getAssets().open(getIntent().getAction()), 8000);
			String html_base64 = Base64.encode(data);
			this.ww.loadData(html_base64, "text/html; charset=utf8", "base64");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Returning false keeps the options menu from being shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

}

package cz.galrirex.skiroky;

import android.app.Activity;

/**
 * bazova trida pro aktivity, kdy je zapotrebi sledovat aktivni aktivitu
 *
 */
public abstract class TopActivity extends Activity {

	public static TopActivity topActivity;
	
	@Override
	protected void onResume() {
		// Set on every resume, so it tracks whichever subclass came to the foreground last.
		topActivity = this;
		
		super.onResume();
	}
	
	
}

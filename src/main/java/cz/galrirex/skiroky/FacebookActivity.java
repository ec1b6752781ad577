/*
 * Shows the main_facebook layout over the quality background, with no options menu; its click
 * handler does nothing.
 */
package cz.galrirex.skiroky;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

public class FacebookActivity extends Activity {

	@Override 
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_facebook);
        Tools.loadQualityBg(this, null, -1);
    }
    
    @Override 
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }
    
    public void onClickSomething(View v) {
    	
    }

}

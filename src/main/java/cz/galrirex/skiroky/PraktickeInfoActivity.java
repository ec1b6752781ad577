/*
 * Practical-information menu screen over the quality background. Each public click handler starts
 * one screen: the map, prices, lifts, slopes, parking or the ski bus. Returning false from
 * onCreateOptionsMenu shows no options menu.
 */
package cz.galrirex.skiroky;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

public class PraktickeInfoActivity extends TopActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_prakticke);
		Tools.loadQualityBg(this, null, -1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	public void onClickMapa(View w) {
		Intent intent = new Intent(this, MapaActivity.class);
		startActivity(intent);
	}

	public void onClickCenik(View w) {
		Intent intent = new Intent(this, CenikActivity.class);
		startActivity(intent);
	}

	public void onClickLanovky(View w) {
		Intent intent = new Intent(this, LanovkyActivity.class);
		startActivity(intent);
	}
	
	public void onClickSjezdovky(View w) {
		Intent intent = new Intent(this, SjezdovkyActivity.class);
		startActivity(intent);
	}

	public void onClickParking(View w) {
		Intent intent = new Intent(this, ParkingActivity.class);
		startActivity(intent);
	}

	public void onClickSkibus(View w) {
		Intent intent = new Intent(this, SkibusActivity.class);
		startActivity(intent);
	}

}

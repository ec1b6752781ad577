/*
 * Shows the next three skibus connections from a chosen time in one direction, as a table of stops
 * against connections. showtime becomes the current time on the first refresh; onClickSmer flips
 * the direction and onClickTime opens a picker whose result, through onTimeSet, replaces the time,
 * and each rebuilds the table. cal is shared: onClickTime loads showtime into it, so the picked
 * hour and minute keep that date.
 */
package cz.galrirex.skiroky;

import android.app.TimePickerDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;

public class SkibusActivity extends TopActivity implements IDebugSwitch, TimePickerDialog.OnTimeSetListener {
	/**
	 * onClickSmer flips this with 1 - direction, which maps 0 to 1 and 1 to 0.
	 */
	private int direction = DataSource.SMER_TAM;
	private Calendar cal;
	private Date showtime;
	/**
	 * Formats 24-hour time, e.g. 07:05, for the bottom time label.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_prakticke_skibus);	
		Tools.loadQualityBg(this, null, -1);
		
		cal = Calendar.getInstance(Locale.ENGLISH);
		
		if (MainActivity.dataSource().hasSkibusData()) {
			refreshSkibusData();
		} else {
			Toast.makeText(this, "Aktuální data nejsou k dispozici", Toast.LENGTH_LONG).show();
		}
	}
	
	private void refreshSkibusData() {
		refreshSkibusData(true);
	}
	
	/**
	 * The container is cleared first so each refresh replaces the rows instead of appending. An
	 * empty result makes data.get(0) throw, which lands in the catch and shows the unavailable
	 * toast; rows added before a failure stay.
	 */
	private void refreshSkibusData(boolean scroll) {
		if (showtime == null) {
			showtime = new Date();
		}
		((TextView)findViewById(R.id.skibus_bottom_time)).setText(sdf.format(showtime));
		LinearLayout ll = (LinearLayout)findViewById(R.id.skibus_container);
		ll.removeAllViews();
		DataSource ds = MainActivity.dataSource();
		LayoutInflater lif = getLayoutInflater(); 
		try {
			JSONArray labels = ds.getSkibusZastavky(direction);
			// Requests three connections. If fewer arrive, their columns and headers stay empty.
			ArrayList<DataSource.SkibusRow> data = ds.getSkibusNextSpoje(direction, showtime, 3);

			try{
				((TextView)findViewById(R.id.skibusLinka1)).setText(data.size() > 0 ? data.get(0).linka : "");
				((TextView)findViewById(R.id.skibusLinka2)).setText(data.size() > 1 ? data.get(1).linka : "");
				((TextView)findViewById(R.id.skibusLinka3)).setText(data.size() > 2 ? data.get(2).linka : "");
			} catch (Exception e) {}
			
			// Row count comes from the first connection; a stop without a label gets an empty one.
			for (int j = 0; j < data.get(0).data.size(); j++) {
				ViewGroup v = (ViewGroup)lif.inflate(R.layout.skibus_row, ll, false);
				((TextView)v.findViewById(R.id.skibusrow_label)).setText(labels.optString(j));
				((TextView)v.findViewById(R.id.skibus_row1)).setText(data.get(0).data.get(j));
				((TextView)v.findViewById(R.id.skibus_row2)).setText(data.size() > 1 ? data.get(1).data.get(j) : "");
				((TextView)v.findViewById(R.id.skibus_row3)).setText(data.size() > 2 ? data.get(2).data.get(j) : "");
				// Even j, that is the first, third, fifth row, gets the alternate background.
				if (j % 2 == 0) {
		            v.setBackgroundColor(getResources().getColor(R.color.odd_row_bg));
				}
				
				ll.addView(v);
			}
		} catch (Exception e) {
			Toast.makeText(this, "Aktuální data nejsou k dispozici", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu) { return false; }

	public void onClickSmer(View w) {
		direction = 1 - direction;
		refreshSkibusData();
	}
	
	public void onClickTime(View w) {
		if (showtime == null) {
			showtime = new Date();
		}
		// Seeds the picker with the shown time and sets the date that onTimeSet keeps.
		cal.setTime(showtime);
		TimePickerDialog dlg = new TimePickerDialog(this, this, 
			    cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true);
		dlg.show();
	}
	
	/**
	 * Slides the help panel in or out; the skibus help image is loaded on first use, and delta
	 * falls back from view height to bitmap height to half of displayLongerSide.
	 */
	public void onClickHelp(View w) {
		try {
			final FrameLayout fl = (FrameLayout)findViewById(R.id.help_container);
			TextView tw = (TextView)findViewById(R.id.tmpid100);
			final ImageView ivw = (ImageView)fl.findViewById(R.id.help);
			
			int delta = 0;
			if (ivw.getDrawable() instanceof BitmapDrawable) {
				delta = ivw.getHeight();
			} else {
				ivw.setImageResource(R.drawable.skibus_info_image_domky_);
			}

			if (delta == 0) {
				delta = ((BitmapDrawable)ivw.getDrawable()).getBitmap().getHeight();
				if (delta == 0) {
					delta = MainActivity.displayLongerSide/2;
				}
			}
			
			if (fl.getVisibility() == View.VISIBLE) {
				Animation a = new TranslateAnimation(0, 0, 0, -delta);
			    a.setDuration(750);
			    a.setAnimationListener(new AnimAdapter() {
					@Override
					public void onAnimationEnd(Animation arg0) {
						fl.setVisibility(View.GONE);
					}
				});
			    tw.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cenik_otaznik_btn_, 0);
			    ivw.startAnimation(a);
			} else {
				tw.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cenik_otaznik_selected_btn_, 0);
				Animation a = new TranslateAnimation(0, 0, -delta, 0);
			    a.setDuration(750);
			    ivw.startAnimation(a);
				fl.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) { }
	}

	@Override
	public void onTimeSet(TimePicker v, int hr, int min) {
		cal.set(Calendar.HOUR_OF_DAY, hr);
		cal.set(Calendar.MINUTE, min);
		showtime = cal.getTime();
		refreshSkibusData();
	}
}

/*
 * Builds the weather screen in three sections. The first is a horizontal row of forecast columns
 * from getPocasiPredpoved, separated by thin lines. The second is a top table with temperature and
 * snow depth, and the third a bottom table with snow details and the last update, both read from
 * the first getPocasi record. Each section has its own try, so a failure leaves that section
 * partly filled while the others still fill.
 */
package cz.galrirex.skiroky;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONObject;

public class PocasiActivity extends TopActivity {

	private LinearLayout main_hscroll_container;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_pocasi);
		Tools.loadQualityBg(this, null, -1);
		
		main_hscroll_container = (LinearLayout)findViewById(R.id.pocasi_v_scrollview_content);
		
		initPocasiContent();
		initTopTable();
		initBottomTable();
	}
	
	private void initBottomTable() {
		try {
			// Only the first record is used; a missing key throws, and fields set before it keep
			// their text.
			JSONObject o = MainActivity.dataSource().getPocasi().get(0);
			TextView vyskaSnehu, snihMimo, typSnehu, novySnih, lastAkt;
			
			vyskaSnehu = (TextView)findViewById(R.id.main_pocasi_vyskasnehu);
			vyskaSnehu.setText(o.getString("vyska_snehu"));
			
			snihMimo = (TextView)findViewById(R.id.main_pocasi_vyskasnehu_mimo);
			snihMimo.setText(o.getString("snih_mimo"));
			
			typSnehu = (TextView)findViewById(R.id.main_pocasi_typsnehu);
			typSnehu.setText(o.getString("typ_snehu"));
			
			novySnih = (TextView)findViewById(R.id.main_pocasi_novysnih);
			novySnih.setText(o.getString("novy_snih"));

			lastAkt = (TextView)findViewById(R.id.main_pocasi_last_akt);
			lastAkt.setText(new StringBuilder().append(getString(R.string.posledni_aktualizace)).append(" ").append(MainActivity.dataSource().pocasiAktualizaceStr).toString());
			
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}

	private void initTopTable() {
		TextView sniVyska, teplota;
		try {
			sniVyska = (TextView)findViewById(R.id.pocasi_toptable_snih);
			teplota = (TextView)findViewById(R.id.pocasi_toptable_teplota);
			
			JSONObject pocasi = MainActivity.dataSource().getPocasi().get(0);
			teplota.setText(pocasi.getString("teplota"));
			// Only the first space-separated token is shown, parsed as an integer, so "80 cm"
			// gives 80; a token that is not a number throws and leaves the field unset.
			StringTokenizer st = new StringTokenizer(pocasi.getString("vyska_snehu")," ");
			int snihVyska = Integer.parseInt(st.nextToken().trim());
			sniVyska.setText(Integer.toString(snihVyska));
			
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}

	private void initPocasiContent() {
		// Old columns are removed first so that building again does not duplicate them.
		main_hscroll_container.removeAllViews();
		RelativeLayout col;
		LayoutInflater li = getLayoutInflater();
		DataSource ds = MainActivity.dataSource();
		SimpleDateFormat sdf = new SimpleDateFormat("dd. MM. yyyy", Locale.getDefault());
		int index = 0;
		
		try {
			int length = ds.getPocasiPredpoved().size();
	
			for (JSONObject o: ds.getPocasiPredpoved()) {
				try {
					col = (RelativeLayout)li.inflate(R.layout.pocasi_center_col, main_hscroll_container, false);
					// "dt" is in seconds, and multiplying by the long 1000L gives milliseconds
					// without int overflow.
					Date dt = new Date(o.getLong("dt") * 1000L);
					
					TextView datum, popis, den, teplota;
					
					datum = (TextView)col.findViewById(R.id.pocasicol_datum);
					datum.setText(sdf.format(dt));
					popis = (TextView)col.findViewById(R.id.pocasicol_jasno);
					popis.setText(o.getJSONArray("weather").getJSONObject(0).getString("description"));
					den = (TextView)col.findViewById(R.id.pocasicol_den);
					den.setText(Tools.getDayOfWeekAbbr(dt, Locale.getDefault()).toUpperCase());
					JSONObject ot = o.getJSONObject("temp");
					teplota = (TextView)col.findViewById(R.id.pocasicol_tepl);
					// Both values go through SkyTools.round05 and are shown as "max/min" with one
					// decimal each.
					teplota.setText(String.format("%.1f/%.1f", SkyTools.round05((float) ot.getDouble("max")), SkyTools.round05((float) ot.getDouble("min"))));
					
					ImageView iw = (ImageView)col.findViewById(R.id.pocasicol_ikona);
					SkyTools.setCorrectWeatherIcon(iw, this, o.getJSONArray("weather").getJSONObject(0).getString("icon"));
					
					main_hscroll_container.addView(col);
					index++;
					// Separators go only between columns: with three forecasts, index is 1, 2 and
					// 3 after each add, so lines follow the first and second columns.
					if (index<length) {
						try {
					        View separator = new View(this);
					        separator.setBackgroundColor(getResources().getColor(R.color.transpwhiteSep2));
							// The line is one density-independent pixel wide, rounded to whole
							// pixels, and fills the height less its top and bottom margins.
							LinearLayout.LayoutParams lp = Tools.getLinearLayoutParams(Math.round(MainActivity.pixelDensity * 1), LinearLayout.LayoutParams.MATCH_PARENT);
					        lp.topMargin  = getResources().getDimensionPixelSize(R.dimen.gap_xxl) + getResources().getDimensionPixelSize(R.dimen.gap_big);
					        lp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.gap_big);
							lp.leftMargin = -1;  // negative margin pulls the separator one pixel to the left
					        main_hscroll_container.addView(separator, lp);
						}
						catch (Exception ex) {} 
					} // index<length
				} // try
				catch (Exception ex) {}
			} // for
		} // try
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	public void onClickSomething(View w) {

	}
	
}

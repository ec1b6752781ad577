/*
 * Shows a layered ski map whose six image layers can each be hidden with an eye button, and in
 * portrait builds legend lists below the map. onCreate restores the per-layer hidden flags from
 * saved state, picks the landscape or portrait layout, and loads the background and layer images.
 * In portrait it also sizes the map container and fills the legend containers from comma-separated
 * definitions. hiddenMapLayers is the shared state: onClickEye writes it, onSaveInstanceState
 * stores it, and initializeState reapplies it after a restore. onClickSubsectionArrow collapses or
 * expands legend subsections, using arrow bitmaps that are only built in portrait.
 */
package cz.galrirex.skiroky;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.StringTokenizer;

public class MapaActivity extends TopActivity implements IDebugSwitch {
	boolean isLandscape;
	private static final String M_LAYERS = "m_layers";
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores one flag per layer, so hidden layers survive a rotation or recreation.
		outState.putIntArray(M_LAYERS, hiddenMapLayers);
	}
	
	/**
	 * mapaLayers, mapaEyes, mapaSecContainers and mapaImages are parallel arrays, so index i
	 * refers to the same layer in each.
	 */
	private static final int[] mapaLayers = new int[]{R.id.praticke_mapa_mapa0, R.id.praticke_mapa_mapa1, R.id.praticke_mapa_mapa2, R.id.praticke_mapa_mapa3, R.id.praticke_mapa_mapa4, R.id.praticke_mapa_mapa5};
	private static final int[] mapaEyes = new int[]{R.id.praticke_mapa_eye0, R.id.praticke_mapa_eye1, R.id.praticke_mapa_eye2, R.id.praticke_mapa_eye3, R.id.praticke_mapa_eye4, R.id.praticke_mapa_eye5};
	/**
	 * A 0 entry marks a layer with no legend section; initializeState skips it, and onClickEye
	 * only handles tags 0, 1 and 3.
	 */
	private static final int[] mapaSecContainers = new int[]{R.id.prakt_mapa_section_sjezdovky, R.id.prakt_mapa_section_lanovky, 0, R.id.prakt_mapa_section_sluzby, 0, 0};
	private static final int[] mapaImages = new int[]{R.drawable.mapa_mapa_0_, R.drawable.mapa_mapa_1_, R.drawable.mapa_mapa_2_, R.drawable.mapa_mapa_3_, R.drawable.mapa_mapa_4_, R.drawable.mapa_mapa_5_};
	/**
	 * 1 means hidden and 0 means shown, indexed like mapaLayers.
	 */
	int[] hiddenMapLayers;
	/**
	 * Indexed by the numeric tag of the clicked subsection arrow.
	 */
	int[] subsectionIds = new int[]{R.id.prakticke_mapa_sjezd1_cont, R.id.prakticke_mapa_sjezd2_cont, R.id.prakticke_mapa_sjezd3_cont, R.id.prakticke_mapa_lanovky_cont1, R.id.prakticke_mapa_lanovky_cont2, R.id.prakticke_mapa_sluzby_cont1};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean freshStart = true;
		// With no saved array, all flags start at 0 and freshStart becomes false, so
		// initializeState runs only when an array was actually restored.
		hiddenMapLayers = savedInstanceState != null ? savedInstanceState.getIntArray(M_LAYERS) : null;
		if (hiddenMapLayers == null) {
			hiddenMapLayers = new int[mapaLayers.length];
			freshStart = false;
		}
		isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (isLandscape) {
			setContentView(R.layout.main_prakticke_mapa_l);
		} else {
			setContentView(R.layout.main_prakticke_mapa);
		}
		Tools.loadQualityBg(this, null, -1);
		// When the longer display side is below 568, layers go through the scaled loader with
		// factor 2; otherwise they are loaded directly. In both branches index walks mapaImages in
		// step with mapaLayers.
		if (MainActivity.displayLongerSide < 568) {
			int index = 0;
			Tools.loadMapLayerScaled(this, findViewById(R.id.praticke_mapa_mapabg), R.drawable.mapa_mapa_pozadi_, 2);
			for (int id : mapaLayers) {
			    Tools.loadMapLayerScaled(this, findViewById(id), mapaImages[index++], 2);
			}
		} else {
			int index = 0;
			Tools.loadMapLayer(this, findViewById(R.id.praticke_mapa_mapabg), R.drawable.mapa_mapa_pozadi_);
			for (int id : mapaLayers) {
			    Tools.loadMapLayer(this, findViewById(id), mapaImages[index++]);
			}
		}
		
		// Only the portrait branch sets the legend container fields and the arrow bitmaps; in
		// landscape they stay null.
		if (!isLandscape) {
			FrameLayout mapContainer = (FrameLayout)findViewById(R.id.praktice_mapa_container);
			ViewGroup.LayoutParams lp = mapContainer.getLayoutParams();
			float mapratio = 0.5633803f;
			Display display = getWindowManager().getDefaultDisplay(); 
			// The map height follows the screen width, for example a width of 1080 gives
			// (int)(1080 × 0.5633803) = 608.
			lp.height = (int)(display.getWidth() * mapratio);
			mapContainer.setLayoutParams(lp);
			
			sjezd_blue_container = (LinearLayout)findViewById(R.id.prakticke_mapa_sjezd1_cont);
			sjezd_red_container = (LinearLayout)findViewById(R.id.prakticke_mapa_sjezd2_cont);
			sjezd_black_container = (LinearLayout)findViewById(R.id.prakticke_mapa_sjezd3_cont);
			lanovkyContainer1 = (LinearLayout)findViewById(R.id.prakticke_mapa_lanovky_cont1);
			lanovkyContainer2 = (LinearLayout)findViewById(R.id.prakticke_mapa_lanovky_cont2);
			sluzbyContainer = (LinearLayout)findViewById(R.id.prakticke_mapa_sluzby_cont1);
			
			// Tokens alternate between number and name, and each iteration consumes two of them.
			// An odd token count would make the second nextToken throw NoSuchElementException,
			// which onCreate does not catch. trim removes the space that follows each comma.
			String lehkeDef = "1,Turistická, 1a,Přibližovák, 1b,Kaprun I., 1c,Kaprun II., 1d,Padák";
			StringTokenizer st = new StringTokenizer(lehkeDef, ",");
			LayoutInflater li = getLayoutInflater();
			while (st.hasMoreTokens()) {
				String id = st.nextToken().trim();
				String name = st.nextToken().trim();
				// Inflating with attach set to false only borrows the parent for layout params;
				// addView then attaches the row. Every group below uses sjezd_blue_container the
				// same way.
				ViewGroup v = (ViewGroup) li.inflate(R.layout.main_prakticke_sjezd_row, sjezd_blue_container, false);
				TextView numView = (TextView)v.findViewById(R.id.mapaSjezdRow_num);
				numView.setText(id);
				TextView titleView = (TextView)v.findViewById(R.id.mapaSjezdRow_title);
				titleView.setText(name);
				sjezd_blue_container.addView(v);
			}
			
			lehkeDef = "2,Křížek, 3,Slalomák, 5,Červená FIS, 5a,Dědek";
			st = new StringTokenizer(lehkeDef, ",");
			li = getLayoutInflater();
			while (st.hasMoreTokens()) {
				String id = st.nextToken().trim();
				String name = st.nextToken().trim();
				ViewGroup v = (ViewGroup) li.inflate(R.layout.main_prakticke_sjezd_row, sjezd_blue_container, false);
				TextView numView = (TextView)v.findViewById(R.id.mapaSjezdRow_num);
				numView.setText(id);
				TextView titleView = (TextView)v.findViewById(R.id.mapaSjezdRow_title);
				titleView.setText(name);
				ImageView ico = (ImageView)v.findViewById(R.id.mapaSjezdRow_ico);
				// Red rows replace the row layout's icon, while the first group keeps the icon
				// from the layout.
				ico.setImageResource(R.drawable.mapa_kolecko_cervene_);
				sjezd_red_container.addView(v);
			}
			
			lehkeDef = "4,Dřevařská";
			st = new StringTokenizer(lehkeDef, ",");
			li = getLayoutInflater();
			while (st.hasMoreTokens()) {
				String id = st.nextToken().trim();
				String name = st.nextToken().trim();
				ViewGroup v = (ViewGroup) li.inflate(R.layout.main_prakticke_sjezd_row, sjezd_blue_container, false);
				TextView numView = (TextView)v.findViewById(R.id.mapaSjezdRow_num);
				numView.setText(id);
				TextView titleView = (TextView)v.findViewById(R.id.mapaSjezdRow_title);
				titleView.setText(name);
				ImageView ico = (ImageView)v.findViewById(R.id.mapaSjezdRow_ico);
				ico.setImageResource(R.drawable.mapa_kolecko_cerne_);
				sjezd_black_container.addView(v);
			}
			
			lehkeDef = "A1,LD Horní Domky, A5,LD Lysá Hora";
			st = new StringTokenizer(lehkeDef, ",");
			li = getLayoutInflater();
			while (st.hasMoreTokens()) {
				String id = st.nextToken().trim();
				String name = st.nextToken().trim();
				ViewGroup v = (ViewGroup) li.inflate(R.layout.main_prakticke_sjezd_row, sjezd_blue_container, false);
				TextView numView = (TextView)v.findViewById(R.id.mapaSjezdRow_num);
				numView.setText(id);
				// Lift rows use black numbers and have their icon cleared with a null bitmap.
				numView.setTextColor(Color.BLACK);
				TextView titleView = (TextView)v.findViewById(R.id.mapaSjezdRow_title);
				titleView.setText(name);
				ImageView ico = (ImageView)v.findViewById(R.id.mapaSjezdRow_ico);
				ico.setImageBitmap(null);
				lanovkyContainer1.addView(v);
			}
			
			lehkeDef = "A2,Křížek,A3,Zalomený,A4,Montaz,A6,Kaprun I.,A7,Kaprun II.,A8,Snowpark";
			st = new StringTokenizer(lehkeDef, ",");
			li = getLayoutInflater();
			while (st.hasMoreTokens()) {
				String id = st.nextToken().trim();
				String name = st.nextToken().trim();
				ViewGroup v = (ViewGroup) li.inflate(R.layout.main_prakticke_sjezd_row, sjezd_blue_container, false);
				TextView numView = (TextView)v.findViewById(R.id.mapaSjezdRow_num);
				numView.setText(id);
				numView.setTextColor(Color.BLACK);
				TextView titleView = (TextView)v.findViewById(R.id.mapaSjezdRow_title);
				titleView.setText(name);
				ImageView ico = (ImageView)v.findViewById(R.id.mapaSjezdRow_ico);
				ico.setImageBitmap(null);
				lanovkyContainer2.addView(v);
			}
			
			// Icons pair with the service names by position: five names, five icons. A sixth name
			// would push index past the array.
			int[] imgids = new int[]{R.drawable.mapa_kolecko_zelena_, R.drawable.mapa_kolecko_bezova_, R.drawable.mapa_kolecko_fialova_, R.drawable.mapa_kolecko_ruzova_, R.drawable.mapa_kolecko_oranzova_};
			lehkeDef = "Pokladna,Infocentrum,Restaurace a občerstvení,Lyžařská škola,Ubytování";
			st = new StringTokenizer(lehkeDef, ",");
			int index = 0;
			li = getLayoutInflater();
			while (st.hasMoreTokens()) {
				String name = st.nextToken().trim();
				ViewGroup v = (ViewGroup) li.inflate(R.layout.main_prakticke_sjezd_row, sjezd_blue_container, false);
				TextView titleView = (TextView)v.findViewById(R.id.mapaSjezdRow_title);
				titleView.setText(name);
				ImageView ico = (ImageView)v.findViewById(R.id.mapaSjezdRow_ico);
				ico.setImageResource(imgids[index++]);
				// Service rows have no number and get an evenly padded icon.
				int pad = getResources().getDimensionPixelSize(R.dimen.gap_mini);
				ico.setPadding(pad, pad, pad, pad);
				sluzbyContainer.addView(v);
			}
			
			Matrix matrix = new Matrix();
			// arrowRot0 is the arrow bitmap rotated by -90°, shown for collapsed sections;
			// arrowRot90 is the unrotated bitmap, shown for expanded ones.
			matrix.postRotate(-90);
			arrowRot90 = ((BitmapDrawable)getResources().getDrawable(R.drawable.mapa_arrow_)).getBitmap();
			arrowRot0 = Bitmap.createBitmap(arrowRot90, 0, 0, arrowRot90.getWidth(), arrowRot90.getHeight(), matrix, true);
		}
		
		if (freshStart) {
			initializeState(savedInstanceState);
		}
	}

	Bitmap arrowRot0, arrowRot90;
	private LinearLayout sjezd_blue_container;
	private LinearLayout sjezd_red_container;
	private LinearLayout sjezd_black_container;
	private LinearLayout lanovkyContainer1;
	private LinearLayout lanovkyContainer2;
	private LinearLayout sluzbyContainer;
	
	/**
	 * Reapplies hiddenMapLayers to the views. A hidden layer becomes INVISIBLE, so it keeps its
	 * place in the frame. In portrait the eye icon also switches and any linked legend section
	 * becomes GONE.
	 */
	private void initializeState(Bundle savedInstanceState) {
		int index = 0;
		for (int id : mapaLayers) {
			ImageView layer = (ImageView)findViewById(id);
			boolean hidden = hiddenMapLayers[index] == 1;
			layer.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
			if (!isLandscape) {
				ImageView oko = (ImageView)findViewById(mapaEyes[index]);
				oko.setImageResource(hidden ? R.drawable.oko_schovany_ : R.drawable.mapa_ikona_eye_);
				
				int secId = mapaSecContainers[index];
				// A secId of 0 skips the legend update for layers without a section.
				if (secId > 0) {
					findViewById(secId).setVisibility(hidden ? View.GONE : View.VISIBLE);
				}
			}
			index++;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false suppresses the options menu.
		return false;
	}
	
	/**
	 * The eye's tag holds the layer index as a string. A non-numeric tag or one outside 0..5
	 * throws, and the exception is only printed. The new state comes from the layer's current
	 * visibility, not from hiddenMapLayers.
	 */
	public void onClickEye(View w) {
		try {
			int tag = Integer.parseInt(w.getTag().toString());
			ImageView layer = (ImageView)findViewById(mapaLayers[tag]);
			if (layer.getVisibility() == View.VISIBLE) {
				layer.setVisibility(View.INVISIBLE);
				((ImageView)w).setImageResource(R.drawable.oko_schovany_);
				
				if (tag == 0) {
					findViewById(R.id.prakt_mapa_section_sjezdovky).setVisibility(View.GONE);
				}
				if (tag == 1) {
					findViewById(R.id.prakt_mapa_section_lanovky).setVisibility(View.GONE);
				}
				if (tag == 3) {
					findViewById(R.id.prakt_mapa_section_sluzby).setVisibility(View.GONE);
				}
				
				// Records the state so onSaveInstanceState can persist it.
				hiddenMapLayers[tag] = 1;
			} else {				
				layer.setVisibility(View.VISIBLE);
				((ImageView)w).setImageResource(R.drawable.mapa_ikona_eye_);
				
				if (tag == 0) {
					findViewById(R.id.prakt_mapa_section_sjezdovky).setVisibility(View.VISIBLE);
				}
				if (tag == 1) {
					findViewById(R.id.prakt_mapa_section_lanovky).setVisibility(View.VISIBLE);
				}
				if (tag == 3) {
					findViewById(R.id.prakt_mapa_section_sluzby).setVisibility(View.VISIBLE);
				}
				
				hiddenMapLayers[tag] = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The tag selects an entry in subsectionIds, and the arrow image is looked up inside the
	 * clicked view, so the arrow must be its descendant.
	 */
	public void onClickSubsectionArrow(View w) {
		try {
			int tag = Integer.parseInt(w.getTag().toString());
			ViewGroup section = (ViewGroup)findViewById(subsectionIds[tag]);
			View view = w.findViewById(R.id.prakticke_mapa_arrow);
			if (section.getVisibility() == View.VISIBLE) {
				section.setVisibility(View.GONE);
				((ImageView)view).setImageBitmap(arrowRot0);
			} else {
				section.setVisibility(View.VISIBLE);
				((ImageView)view).setImageBitmap(arrowRot90);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

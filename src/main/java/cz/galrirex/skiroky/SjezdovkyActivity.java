/*
 * Shows the ski slopes screen: a map built from a background plus twelve stacked layer images and,
 * in portrait only, one inflated row per slope from the data source's JSON objects. A row's index
 * is also its map layer index and its child index in main_container, so click handlers read that
 * one number from the view tag to reach the layer, the row and hiddenMapLayers. The hidden flags
 * are saved to the bundle and, when onCreate gets them back, initializeState reapplies them after
 * the rows exist.
 */
package cz.galrirex.skiroky;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Display;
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

import org.json.JSONObject;

public class SjezdovkyActivity extends TopActivity implements IDebugSwitch, Constants {
	/**
	 * One flag per map layer in mapaLayers order: 1 means hidden, 0 means visible.
	 */
	int[] 								hiddenMapLayers;
	private LinearLayout				main_container;
	
	/**
	 * Parallel to mapaImages: the view at position i shows the drawable at position i and belongs
	 * to the slope row with index i.
	 */
	private static final int [] 		mapaLayers = 
		{R.id.praticke_mapa_mapa0, R.id.praticke_mapa_mapa1, R.id.praticke_mapa_mapa2, 
		 R.id.praticke_mapa_mapa3, R.id.praticke_mapa_mapa4, R.id.praticke_mapa_mapa5, 
		 R.id.praticke_mapa_mapa6, R.id.praticke_mapa_mapa7, R.id.praticke_mapa_mapa8, 
		 R.id.praticke_mapa_mapa9, R.id.praticke_mapa_mapa10, R.id.praticke_mapa_mapa11};
	private static final int [] 		mapaImages = 
		{R.drawable.mapa_sjezdovky_0_, R.drawable.mapa_sjezdovky_1_, R.drawable.mapa_sjezdovky_2_, 
		 R.drawable.mapa_sjezdovky_3_, R.drawable.mapa_sjezdovky_4_, R.drawable.mapa_sjezdovky_5_, 
		 R.drawable.mapa_sjezdovky_6_, R.drawable.mapa_sjezdovky_7_, R.drawable.mapa_sjezdovky_8_, 
		 R.drawable.mapa_sjezdovky_9_, R.drawable.mapa_sjezdovky_10_, R.drawable.mapa_sjezdovky_11_};
	private static final String			M_LAYERS = "m_layers";
	/**
	 * arrowRot90 is the arrow drawable as loaded, shown while a row's details are open; arrowRot0
	 * is a copy rotated by -90 degrees for the collapsed state.
	 */
	Bitmap								arrowRot0, arrowRot90;
	boolean								isLandscape;
	
	/**
	 * Only children tagged with a JSONObject, the slope rows, are touched. With online data a
	 * provoz of 1 shows the open text and zatrzeni_ image, and any other value, including a
	 * missing key, shows closed with krizek_; offline both are cleared. Exceptions are swallowed
	 * so the update-time label is still set.
	 */
	private void refreshStatuses() {
		boolean onlineData = MainActivity.dataSource().sjezdovkyOnline;
		try {
			for (int i = 0; i < main_container.getChildCount(); i++) {
				View v = main_container.getChildAt(i);
				if (v.getTag() instanceof JSONObject) {
					ViewGroup vg = (ViewGroup)v;
					JSONObject o = (JSONObject)vg.getTag();
					TextView t = (TextView)vg.findViewById(R.id.prakt_lanrow_info_provoz);
					ImageView iw = (ImageView)vg.findViewById(R.id.prakt_lanrow_provoz_img);
					if (onlineData) {
						boolean provoz = o.optInt("provoz", 0) == 1;
						t.setText(provoz ? "otevřena" : "zavřena");
						iw.setImageResource(provoz ? R.drawable.zatrzeni_ : R.drawable.krizek_);
					} else {
						t.setText("");
						iw.setImageBitmap(null);
					}
				}
			}
		}catch (Exception e) {}
		
		try {
			TextView tw = (TextView)findViewById(R.id.last_update_label);
			// The time appears only when the string exists and the data is online; otherwise the
			// unavailable message is shown.
			if (MainActivity.dataSource().sjezdovkyDataAktualizaceStr != null && onlineData) {
				tw.setText("Čas poslední aktualizace: " + MainActivity.dataSource().sjezdovkyDataAktualizaceStr);
			} else {
				tw.setText("Aktuální údaje o provozu nejsou k dispozici");
			}
		}catch (Exception e) {}
	}

	@Override
	protected void onSaveInstanceState(Bundle b) {
		super.onSaveInstanceState(b);
		b.putIntArray(M_LAYERS, hiddenMapLayers);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean callInitState = true;
		
		hiddenMapLayers = savedInstanceState != null ? 
				savedInstanceState.getIntArray(M_LAYERS) 
				: null;
		// A fresh start gets twelve zeros, all visible, and skips initializeState; a restored
		// array is reapplied at the end of onCreate.
		if (hiddenMapLayers == null) {
			hiddenMapLayers = new int[12];
			callInitState = false;
		}
		
		isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (isLandscape) {
			setContentView(R.layout.main_prakticke_sjezdovky_l);
		} else {
			setContentView(R.layout.main_prakticke_sjezdovky);	
		}
		Tools.loadQualityBg(this, null, -1);
		
		// Below 568 on the longer display side, the background and every layer load through
		// loadMapLayerScaled with argument 2; i walks mapaImages in step with mapaLayers.
		if (MainActivity.displayLongerSide  < 568 ) {
			Tools.loadMapLayerScaled(this, findViewById(R.id.praticke_mapa_mapabg), 
					R.drawable.mapa_sjezdovky_pozadi_, 2);
			int i = 0;
			for (int szId : mapaLayers) {
				Tools.loadMapLayerScaled(this, findViewById(szId), 
						mapaImages[i], 2);
				i++;
			}
		} else {
			Tools.loadMapLayer(this, findViewById(R.id.praticke_mapa_mapabg), 
					R.drawable.mapa_sjezdovky_pozadi_);
			int i = 0;
			for (int szId : mapaLayers) {
				Tools.loadMapLayer(this, findViewById(szId), 
						mapaImages[i]);
				i++;
			}
		}
		
		Matrix matrix = new Matrix();
		matrix.postRotate(-90);	
		BitmapDrawable bd = (BitmapDrawable)getResources().getDrawable(R.drawable.mapa_arrow_);
		arrowRot90 = bd.getBitmap(); 
		arrowRot0 = Bitmap.createBitmap(arrowRot90, 0, 0, 
				arrowRot90.getWidth(), arrowRot90.getHeight(), 
				matrix, true);
		
		int[] typColors = {
				getResources().getColor(R.color.sjezdovka_blue), 
				getResources().getColor(R.color.sjezdovka_red), 
				getResources().getColor(R.color.sjezdovka_black)};
		int[] circleResImg = {R.drawable.mapa_kolecko_modre_, 
				R.drawable.mapa_kolecko_cervene_, R.drawable.mapa_kolecko_cerne_};
		String[] sTypesLocalized = {"lehká", "střední", "těžká"};
		
		// The list and the fixed map height exist only in portrait; in landscape main_container
		// stays null, which initializeState avoids through isLandscape.
		if (!isLandscape) {
			FrameLayout mapContainer = (FrameLayout)findViewById(R.id.praktice_mapa_container);
			ViewGroup.LayoutParams lp = mapContainer.getLayoutParams();
			float mapratio = 0.5633803f;
			Display display = getWindowManager().getDefaultDisplay();
			// Height follows width at a fixed ratio: a 720-pixel-wide display gives (int)(720 *
			// 0.5633803) = 405 pixels.
			lp.height = (int)(display.getWidth() * mapratio);
			mapContainer.setLayoutParams(lp);

			main_container = (LinearLayout)findViewById(R.id.praticke_sjezdovky_main_cont);
			try {
				LayoutInflater li = getLayoutInflater();
				int idx = 0;
				// getString throws on a missing key; the catch sits outside the loop, so one bad
				// entry ends the list there while rows already added remain.
				for (JSONObject o : MainActivity.dataSource().getSjezdovky()) {
					String id = o.getString("id");
					String prevyseni = o.getString("prevyseni");
					String nazev = o.getString("nazev");
					// typ 1, 2, 3 become indices 0, 1, 2, and a missing typ counts as 1;
					// Tools.check with bounds 0 and 2 is applied before the value indexes the
					// three-element arrays.
					int typType = o.optInt("typ", 1) - 1;
					typType = Tools.check(typType, 0, 2);
					String delka = o.getString("delka");
					
					ViewGroup vg = (ViewGroup)li.inflate(R.layout.prakticke_sjezdovky_row, main_container, false);
					View vv = vg.findViewById(R.id.prakt_lanrow_subsectionheader);
					vv.setBackgroundColor(typColors[typType]);
					((ImageView)vg.findViewById(R.id.mapaSjezdRow_ico))
						.setImageResource(circleResImg[typType]);
					((TextView)vg.findViewById(R.id.prakt_lanrow_title_black)).setText(id);
					((TextView)vg.findViewById(R.id.prakt_lanrow_title_white)).setText(nazev);
					((TextView)vg.findViewById(R.id.prakt_lanrow_info_delka)).setText(delka + " m");
					((TextView)vg.findViewById(R.id.prakt_lanrow_info_kapacita)).setText(prevyseni + " m");
					((TextView)vg.findViewById(R.id.prakt_lanrow_info_obtiznost)).setText(sTypesLocalized[typType]);
					
					// The eye, arrow and header carry the row index for the click handlers; the
					// row itself carries its JSONObject for refreshStatuses.
					vg.findViewById(R.id.prakt_lanrow_eye).setTag(idx);
					vg.findViewById(R.id.prakt_lanrow_subsection_arrow).setTag(idx);
					vg.findViewById(R.id.prakt_lanrow_subsectionheader).setTag(idx);
					vg.setTag(o);
					// Rows from the thirteenth on have no map layer, so their eye is hidden rather
					// than letting onClickEye index past mapaLayers.
					if (idx >= mapaLayers.length) {
						vg.findViewById(R.id.prakt_lanrow_eye).setVisibility(View.INVISIBLE);
						
					}
					if (idx == 0) {
						vg.findViewById(R.id.separator).setVisibility(View.INVISIBLE);
					}
					
					main_container.addView(vg);
					idx++;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			refreshStatuses();
		}

		// Runs last because initializeState looks rows up by child index.
		if (callInitState) {
			initializeState(savedInstanceState);
		}
	}
	
	/**
	 * getChildAt returns null when there are fewer rows than layers, so those positions change
	 * only the map layer.
	 */
	private void initializeState(Bundle b) {
		int i = 0;
		for (int szId : mapaLayers) {
			ImageView v = ((ImageView)findViewById(szId));
			boolean layerIsHidden = hiddenMapLayers[i] == 1;
			v.setVisibility(layerIsHidden ? View.INVISIBLE : View.VISIBLE);
			if (!isLandscape) {
				ViewGroup vg = (ViewGroup)main_container.getChildAt(i);
				if (vg != null) {
					ImageView io = (ImageView)vg.findViewById(R.id.prakt_lanrow_eye);
					io.setImageResource(layerIsHidden ? 
							R.drawable.oko_schovany_ : 
							R.drawable.mapa_ikona_eye_);
					vg.findViewById(R.id.prakt_lanrow_subsection).
					setVisibility(layerIsHidden ? View.GONE : View.VISIBLE);
				}
			}
			i++;
		}
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		// Returning false keeps the options menu from showing.
		return false;
	}
	
	/**
	 * Toggles by the layer's current visibility, then records the result in hiddenMapLayers so
	 * onSaveInstanceState carries it; hiding also collapses the row's subsection. Failures are
	 * printed and ignored.
	 */
	public void onClickEye (View v) {
		try {
			int idx = Integer.parseInt(v.getTag().toString());
			ImageView vLayer = (ImageView)findViewById(mapaLayers[idx]);
			ViewGroup vg = (ViewGroup)main_container.getChildAt(idx);
			if (vLayer.getVisibility() == View.VISIBLE) {
				vLayer.setVisibility(View.INVISIBLE);
				((ImageView)v).setImageResource(R.drawable.oko_schovany_);
				vg.findViewById(R.id.prakt_lanrow_subsection).setVisibility(View.GONE);
				hiddenMapLayers[idx] = 1;
			} else {
				vLayer.setVisibility(View.VISIBLE);
				((ImageView)v).setImageResource(R.drawable.mapa_ikona_eye_);
				vg.findViewById(R.id.prakt_lanrow_subsection).setVisibility(View.VISIBLE);
				hiddenMapLayers[idx] = 0;
			}
		} catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	 * v may be the arrow or the header, both tagged with the row index; findViewById checks v
	 * itself and then its descendants to reach the arrow image.
	 */
	public void onClickSubsectionArrow (View v) {
		try {
			int idx = Integer.parseInt(v.getTag().toString());
			ViewGroup vg = (ViewGroup)((ViewGroup)main_container.getChildAt(idx))
					.findViewById(R.id.prakt_lanrow_infosubsection);
			View iw = v.findViewById(R.id.prakt_lanrow_subsection_arrow);
			
			
			if (vg.getVisibility() == View.VISIBLE) {
				vg.setVisibility(View.GONE);
				((ImageView)iw).setImageBitmap(arrowRot0);
			} else {
				vg.setVisibility(View.VISIBLE);
				((ImageView)iw).setImageBitmap(arrowRot90);
			}
			
		} catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	 * delta is the slide distance: the view height once the help image is loaded, else the bitmap
	 * height, else half of displayLongerSide; the image is set on first use. Hiding slides up by
	 * delta and sets GONE when the animation ends; showing makes the panel visible and slides it
	 * down from -delta.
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
				ivw.setImageResource(R.drawable.sjezdovky_info_image_domky_);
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
	
}

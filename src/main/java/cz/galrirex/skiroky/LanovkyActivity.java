/*
 * Shows a lift map built from a background and eight overlay layers the user can hide. In portrait
 * it also lists one row per lift, built from the JSON lift data. Row index, map layer index and
 * the index into hiddenMapLayers are the same number: onCreate stores it as a tag on each row's
 * eye, header and arrow views, and the click handlers read it back from that tag. hiddenMapLayers
 * is saved in the instance state and reapplied by initializeState once the views exist. Each row
 * keeps its JSON object as a tag, which refreshStatuses reads to show whether the lift is running.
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

public class LanovkyActivity extends TopActivity implements IDebugSwitch {

	/**
	 * Bundle key under which hiddenMapLayers is saved and restored.
	 */
	private static final String M_LAYERS = "m_layers";
	/**
	 * Overlay ImageView ids; position i pairs with mapaImages[i], hiddenMapLayers[i] and, in
	 * portrait, the i-th row of main_container, so these must keep the same length and order.
	 */
	private static final int [] mapaLayers = {
			R.id.praticke_mapa_mapa0, R.id.praticke_mapa_mapa1, 
			R.id.praticke_mapa_mapa2, R.id.praticke_mapa_mapa3,
			R.id.praticke_mapa_mapa4, R.id.praticke_mapa_mapa5,
			R.id.praticke_mapa_mapa6, R.id.praticke_mapa_mapa7
	};
	
	private static final int [] mapaImages = {
							R.drawable.mapa_lanovky_0_,
							R.drawable.mapa_lanovky_1_,
							R.drawable.mapa_lanovky_2_,
							R.drawable.mapa_lanovky_3_,
							R.drawable.mapa_lanovky_4_,
							R.drawable.mapa_lanovky_5_,
							R.drawable.mapa_lanovky_6_,
							R.drawable.mapa_lanovky_7_
	};
			
	/**
	 * One flag per map layer: 1 means hidden and 0 means visible. onCreate allocates it with 8
	 * entries to match mapaLayers.
	 */
	private int [] hiddenMapLayers = null;
	
	/**
	 * Set once in onCreate. In landscape no rows are built and main_container stays null.
	 */
	private boolean isLandscape;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Saving the flags lets a recreated activity, such as after rotation, hide the same layers
		// again.
		outState.putIntArray(M_LAYERS, hiddenMapLayers);
	}

	/**
	 * Filled only in portrait, with rows in the order of the JSON list.
	 */
	private LinearLayout main_container;
	
	
	// aktualizace info o aktuálním provozu
	private void refreshStatuses() {
		boolean online = MainActivity.dataSource().lanovkyOnline;
		
		try {
			// Only children tagged with a JSONObject are lift rows. In landscape main_container is
			// null, so the loop throws and the empty catch skips the status update.
			for(int i=0; i < main_container.getChildCount(); ++i) {
				View w = main_container.getChildAt(i);
				if ( w.getTag() instanceof JSONObject ) {
					ViewGroup row = (ViewGroup) w;
					JSONObject o = (JSONObject) row.getTag();

					TextView t = (TextView) row.findViewById(R.id.prakt_lanrow_info_provoz);
					ImageView iw = (ImageView) row.findViewById(R.id.prakt_lanrow_provoz_img);
					
					if(online) {			
						// A "provoz" value of 1 means running; a missing key or any other value
						// counts as stopped.
						boolean provoz = o.optInt("provoz",0) == 1;
						t.setText(provoz ? "v provozu" : "mimo provoz");
						iw.setImageResource(provoz ? R.drawable.zatrzeni_ : R.drawable.krizek_);
					} else {
						// When offline, the text and icon are cleared rather than left showing an
						// old state.
						t.setText("");
						iw.setImageBitmap(null);
					}
				}
			}
		} catch(Exception x) {}
		
		// čas poslední aktualizace
		try {
			TextView t = (TextView)findViewById(R.id.last_update_label);
		
			// The unavailable message appears if the timestamp is null or the data is offline.
			if ( MainActivity.dataSource().lanvkDataAktualizaceStr == null || !online ) {
				t.setText("Aktuální údaje o provozu nejsou k dispozici");
			}
			else {
				t.setText("Čas poslední aktualizace: " + MainActivity.dataSource().lanvkDataAktualizaceStr);
			}
		} catch(Exception x) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean callInitState = true;
		
		// A saved array means the activity is being recreated, so callInitState stays true and the
		// saved flags are reapplied after the views exist. A fresh start gets all zeros, meaning
		// all layers visible, and skips initializeState.
		hiddenMapLayers = savedInstanceState != null ? savedInstanceState.getIntArray(M_LAYERS) : null;
		if ( hiddenMapLayers == null ) {
			hiddenMapLayers = new int[8];
			callInitState = false;
		}

		isLandscape = getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE;
		if(isLandscape)
			setContentView(R.layout.main_prakticke_lanovky_l);
		else 
			setContentView(R.layout.main_prakticke_lanovky);
		
		Tools.loadQualityBg(this,null,-1);
		int index;

		// nastavit mapu
		if ( MainActivity.displayLongerSide < 568 ) {
			index = 0;
			
			Tools.loadMapLayerScaled(this, findViewById(R.id.praticke_mapa_mapabg), R.drawable.mapa_lanovky_pozadi_, 2);
			for(int id : mapaLayers) {
				Tools.loadMapLayerScaled(this,findViewById(id),mapaImages[index],2);
				index++;
			}
		}
		else {
			index = 0;
			
			Tools.loadMapLayer(this, findViewById(R.id.praticke_mapa_mapabg), R.drawable.mapa_lanovky_pozadi_);
			for(int id : mapaLayers) {
				Tools.loadMapLayer(this,findViewById(id),mapaImages[index]);
				index++;
			}
		}
			
		// vytvořit obrázki pro šipky
		
		Matrix matrix = new Matrix();
		// arrowRot90 is the arrow drawable unchanged. arrowRot0 is that bitmap rotated by -90
		// degrees and marks a collapsed subsection in onClickSubsectionArrow.
		matrix.postRotate(-90);
		BitmapDrawable d = (BitmapDrawable)getResources().getDrawable(R.drawable.mapa_arrow_);
		arrowRot90 = d.getBitmap();
		arrowRot0 = Bitmap.createBitmap(arrowRot90, 0, 0, arrowRot90.getWidth(), arrowRot90.getHeight(), matrix, true);
		
		if(!isLandscape) {
			// nastavit výšku frame-layoutu s mapou podle poměru stran mapy
	
			ViewGroup.LayoutParams lp;
			FrameLayout mapContainer;
			float mapratio;
			Display display;
	
			// This is the map's height-to-width ratio. For example, a 720 px wide display gives a
			// container height of (int)(720 * 0.5633803) = 405 px.
			mapratio=0.5633803f; 
			mapContainer = (FrameLayout) findViewById(R.id.praktice_mapa_container);
			lp = mapContainer.getLayoutParams();
			display = getWindowManager().getDefaultDisplay();
			lp.height = (int) (display.getWidth() * mapratio);
			mapContainer.setLayoutParams(lp);
		
		
				// přidat dej z JSONa
				main_container = (LinearLayout)findViewById(R.id.praticke_lanovky_main_cont);
	
				int [] circleResImg = {
						R.drawable.mapa_ikona_lanovka2,
						R.drawable.mapa_ikona_vlek2
				};
				
				try {
					LayoutInflater li = getLayoutInflater();
					
					index = 0;
					// getString throws if any of these five keys is missing. That exception ends
					// the loop in the catch, so the remaining rows are not added.
					for(JSONObject o: MainActivity.dataSource().getLanovky()) {
						String id = o.getString("cislo_vleku");
						String kapacita = o.getString("kapacita");
						String nazev = o.getString("nazev");
						String _typ = o.getString("typ");
						String delka = o.getString("delka");
						String typDesc;
						
						if ( Constants.LANOVKA_VLEK.equals(_typ) ) {
							typDesc = "tyčový lyžařský vlek";
						}
						else {
							typDesc = "čtyřsedačková lanová dráha";
						}
						// A drag lift selects the icon at index 1; any other type selects index 0.
						int typ = Constants.LANOVKA_VLEK.equals(_typ) ? 1 : 0;
						
						ViewGroup row = (ViewGroup) li.inflate(R.layout.prakticke_lanovky_row,main_container,false);
						
			    		((ImageView)row.findViewById(R.id.prakt_lanrow_subsection_img)).setImageResource(circleResImg[typ]);
						
						TextView t = (TextView)row.findViewById(R.id.prakt_lanrow_title_black);
						t.setText(id);
						t = (TextView)row.findViewById(R.id.prakt_lanrow_title_white);
						t.setText(nazev);
						t = (TextView)row.findViewById(R.id.prakt_lanrow_info_delka);
						t.setText(delka);
						t = (TextView)row.findViewById(R.id.prakt_lanrow_info_kapacita);
						t.setText(kapacita);
						t = (TextView)row.findViewById(R.id.prakt_lanrow_info_typ);
						t.setText(typDesc);
						
						// ikona oka, hlavička a šipka nesou index řádku
						View v = row.findViewById(R.id.prakt_lanrow_eye);
						// These index tags are how onClickEye and onClickSubsectionArrow find the
						// row and the map layer.
						v.setTag( Integer.valueOf(index) );
						v = row.findViewById(R.id.prakt_lanrow_subsectionheader);
						v.setTag( Integer.valueOf(index) );
						v = row.findViewById(R.id.prakt_lanrow_subsection_arrow);
						v.setTag( Integer.valueOf(index) );
								
						row.setTag(o);
						
						// The first row hides its separator.
						if ( index==0 )
							row.findViewById(R.id.separator).setVisibility(View.INVISIBLE);
						
						main_container.addView(row);
						++index;						
					}
				} catch(Exception x) {
					x.printStackTrace();
				}
				
				// Called only after the rows exist, so each row gets its status text.
				refreshStatuses();
		}
		
		// initializeState needs both the map layers and the rows, so it runs last.
		if(callInitState)
			initializeState(savedInstanceState);
	}
	
	/**
	 * Sets each layer's visibility from its flag. In portrait it also updates the matching row's
	 * eye icon and collapses the row's subsection. The null check skips layers beyond the number
	 * of rows, for example when the JSON list is shorter than eight.
	 */
	private void initializeState(Bundle savedInstanceState) {
		// nastavit správné stavy (ikonky oka) mapy

		int index = 0;
		for(int id : mapaLayers) {
			ImageView layer = (ImageView) findViewById(id);
	
			boolean hidden = hiddenMapLayers[index]==1;
			layer.setVisibility( hidden ? View.INVISIBLE : View.VISIBLE );

			if ( !isLandscape ) {
				ViewGroup row = (ViewGroup) main_container.getChildAt(index);
			
				if ( row != null ) {
					ImageView oko = (ImageView) row.findViewById(R.id.prakt_lanrow_eye);
					oko.setImageResource( hidden ? R.drawable.oko_schovany_ : R.drawable.mapa_ikona_eye_ );
				
					row.findViewById(R.id.prakt_lanrow_subsection).setVisibility( hidden ? View.GONE : View.VISIBLE );
				}
			}
			
			++index;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	public void onClickEye(View w) {
		try {
			// The tag holds the row index from onCreate and selects both the layer and the row. An
			// index of 8 or more throws, and the catch only prints the stack trace.
			int tag = Integer.parseInt(w.getTag().toString());
			
			ImageView layer = (ImageView) findViewById( mapaLayers[ tag ] );
			// viditelnost
			ViewGroup row = (ViewGroup) main_container.getChildAt(tag);
			
			// A visible layer is hidden: its eye icon changes, the row's subsection collapses and
			// the flag becomes 1. A hidden layer gets the reverse, with the flag set to 0.
			if ( layer.getVisibility() == View.VISIBLE ) {
				layer.setVisibility(View.INVISIBLE);
				((ImageView)w).setImageResource(R.drawable.oko_schovany_);
				
				row.findViewById(R.id.prakt_lanrow_subsection).setVisibility(View.GONE);
				
				hiddenMapLayers[tag] = 1;
			}
			else {
				layer.setVisibility(View.VISIBLE);
				((ImageView)w).setImageResource(R.drawable.mapa_ikona_eye_);
				
				row.findViewById(R.id.prakt_lanrow_subsection).setVisibility(View.VISIBLE);
				
				hiddenMapLayers[tag] = 0;
			}
		} catch( Exception x ) {
			x.printStackTrace();
		}
		
	}
	
	Bitmap arrowRot0, arrowRot90;
	public void onClickSubsectionArrow(View w) {
		try {
			// The tag holds the row index set on both the header and the arrow, so either view
			// toggles that row's info section.
			int tag = Integer.parseInt(w.getTag().toString());
			
			ViewGroup row = (ViewGroup) ((ViewGroup)main_container.getChildAt(tag)).findViewById( R.id.prakt_lanrow_infosubsection );
			// findViewById matches the view itself as well as its descendants, so a click on the
			// arrow keeps w as the arrow.
			w = w.findViewById(R.id.prakt_lanrow_subsection_arrow);

			// An expanded section collapses and shows arrowRot0; a collapsed section expands and
			// shows arrowRot90.
			if (row.getVisibility() == View.VISIBLE ) {
				row.setVisibility(View.GONE);
				((ImageView) w).setImageBitmap(arrowRot0);
			}
			else {
				row.setVisibility(View.VISIBLE);
				((ImageView) w).setImageBitmap(arrowRot90);
			}
		}
		catch(Exception x) {
			x.printStackTrace();
		}
	}
	
	// zobrazit / skrýt nápovědu s animací
	public void onClickHelp(View w) {
		try {
			final FrameLayout root = (FrameLayout) findViewById(R.id.help_container);
			final TextView title = (TextView) findViewById(R.id.tmpid100);
			final ImageView content = (ImageView) root.findViewById(R.id.help);

			int height = 0;
			// The first call loads the help image. Only an already loaded image gives a measured
			// height to use.
			if ( ! (content.getDrawable() instanceof BitmapDrawable) ) {
				// aktivovat obsah
				content.setImageResource(R.drawable.lanovky_info_image_domky_);
			}
			else
				height = content.getHeight();
			
            // With no measured height, the bitmap's height is used, and if that is 0, half the
            // display's longer side. For example, a 1280 px longer side gives a 640 px slide.
            if ( height == 0 ) {
            	// stanovit výšku defaultne z velikosti obráku, pokud existuje
            	height = ((BitmapDrawable)content.getDrawable()).getBitmap().getHeight();
            	if ( height == 0 )			// jinak defaultni výška
            		height = MainActivity.displayLongerSide / 2; 			
            }
            
			// A visible panel slides up by height over 750 ms and becomes GONE only when the
			// animation ends, so it stays on screen while it slides. A hidden panel becomes
			// visible and slides down from -height to 0.
			if ( root.getVisibility()==View.VISIBLE ) {
				Animation anim = new TranslateAnimation(0, 0, 0, - height);
				anim.setDuration(750);
				anim.setAnimationListener(new AnimAdapter() {
					@Override
					public void onAnimationEnd(Animation animation) {
						root.setVisibility(View.GONE);
					}
				});
				// The title's right-hand icon switches between the plain and selected
				// question-mark button to show whether help is open.
				title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cenik_otaznik_btn_, 0);
				content.startAnimation(anim);
			}
			else {
				title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cenik_otaznik_selected_btn_, 0);
				
				Animation anim = new TranslateAnimation(0, 0, -height, 0);
				anim.setDuration(750);
				content.startAnimation(anim);

				root.setVisibility(View.VISIBLE);
			}
		}
		catch ( Exception x ) {
		}
	}
	
}

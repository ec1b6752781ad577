/*
 * Shows a ski price list as HTML in a WebView, chosen by ticket type and season, with labels for
 * validity dates and opening hours. Content comes from MainActivity.dataSource(): if the cached
 * copy is valid it loads at once on the UI thread; otherwise run() fetches it on a background
 * thread and posts it back. The fields typ, lastTyp, hlavni, firstLoad and animToRun are shared
 * between the click handlers, the load thread's UI callback and the animation listeners. animToRun
 * must be set before loadData so that onPageFinished can start it. A help panel slides in and out
 * over the list.
 */
package cz.galrirex.skiroky;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import cz.galrirex.security.Base64;

import org.json.JSONObject;

/**
 * Runs itself as the Runnable of each background load that loadWebView starts, so several loads
 * can overlap.
 */
public class CenikActivity extends TopActivity implements Runnable, IDebugSwitch {
	
	/**
	 * The ordinal order matters: it indexes LABELS and both visibility arrays, the dialog's chosen
	 * index maps back through values(), and ordinal < 2 marks the types that have seasons.
	 */
	public enum JizdenkaTyp {
		Jednoden, Viceden, Jednojizda, Bodova
	}

	/**
	 * LABELS is indexed by JizdenkaTyp ordinal; LABELS2 uses index 0 when hlavni is true and 1
	 * otherwise.
	 */
	static final String [] LABELS = new String[] { "Časové jízdenky jednodenní", "Časové jízdenky vícedenní", "Jednotlivá jízda", "Bodová jízdenka"};
	static final String [] LABELS2 = new String[] { "Hlavní sezóna", "Vedlejší sezóna" };
	/**
	 * Durations in milliseconds: FADE_STE_DUR is used for each half of a cross-fade, and
	 * FADE_STE_DUR_FIRST for the first fade-in.
	 */
	static long FADE_STE_DUR = 350; 
	static long FADE_STE_DUR_FIRST = 500; 
	/**
	 * Only the first two types (ordinal < 2) have seasons. lowbutton_vis only
	 * hides the later types' controls, while lowbutton_vis2 removes them from layout.
	 */
	static int [] lowbutton_vis = new int[4]; 
	static int [] lowbutton_vis2 = new int[4]; 
    static { 
		lowbutton_vis[0] = View.VISIBLE; lowbutton_vis[1] = View.VISIBLE;
		lowbutton_vis[2] = View.INVISIBLE; lowbutton_vis[3] = View.INVISIBLE;
		lowbutton_vis2[0] = View.VISIBLE; lowbutton_vis2[1] = View.VISIBLE;
		lowbutton_vis2[2] = View.GONE; lowbutton_vis2[3] = View.GONE;
	}
	
	/**
	 * Set from isFinishing() in onPause and cleared in onResume; run() posts no result while it is
	 * true.
	 */
	private boolean finished;
	/**
	 * True when the first content comes from the background thread. That result then fades
	 * straight in and fills the date labels, instead of cross-fading.
	 */
	private boolean firstLoad;
	/**
	 * A fade-in waiting for the next page; onPageFinished starts it once and clears it, so the new
	 * page appears only after it has rendered.
	 */
	protected Animation animToRun;
	private TextView cenikLabel;
	private TextView sezonaLabel;
	private TextView platnostLabel;
	private TextView provozniDobaLabel;
	private View hlavniSezButton;
	private View vedlejsiSezButton;
	
	private WebView webview;
	private WebView webviewHelp;
	
	/**
	 * Set to true here and in onCreate, and never changed in this class.
	 */
	private boolean domky = true;
	private boolean hlavni = true;
	/**
	 * lastTyp holds the type shown before the latest change; animateWebviewChange compares it with
	 * typ to choose which labels fade.
	 */
	private JizdenkaTyp typ = JizdenkaTyp.Jednoden, lastTyp = JizdenkaTyp.Jednoden;
	
    @Override 
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_prakticke_cenik);
        Tools.loadQualityBg(this, null, -1);
        domky = true;
        
        webview = (WebView) findViewById(R.id.cenik_webview);  
        webview.getSettings().setJavaScriptEnabled(false);
        webview.setWebViewClient(new WebViewClient() {
    	    @Override
    	    public void onPageFinished(WebView view, String url) {
    	        // The transparent background is applied again after every page load.
    	        webview.setBackgroundColor(0x00000000);
    	        if (animToRun != null) {
        			webview.startAnimation(animToRun);
        			animToRun = null;
        		}
    	    }
    	});
        
        try {
            // An empty page shows the transparent WebView at once, before any price list is ready.
            String summary = "<html><head></head><body></body></html>";
            // The HTML is passed to loadData base64-encoded from its UTF-8 bytes, which matches
            // the charset in the MIME type.
            String html_base64 = Base64.encode(summary.getBytes("utf8"));
            webview.loadData(html_base64, "text/html; charset=utf8", "base64");
            webview.setBackgroundColor(0x00000000);
        } catch (Exception e) { }
        
        cenikLabel = (TextView) findViewById(R.id.ceniktyplabel);
        sezonaLabel = (TextView) findViewById(R.id.cenik_sezonalabel);
        platnostLabel = (TextView) findViewById(R.id.cenik_platnost);
        provozniDobaLabel = (TextView) findViewById(R.id.cenik_platnost2);
        hlavniSezButton = findViewById(R.id.cenik_button_hlavniSez);
        vedlejsiSezButton = findViewById(R.id.cenik_button_vedleSez);
        // With firstLoad false, updateUIForType leaves the date labels empty; they are filled at
        // 110 on the cached path or in run() on the thread path.
        finished = false;
        firstLoad = false;
        updateUIForType();
        // Cached path: the date labels are filled and the fade-in is set before loadData. Any
        // exception, or an invalid cache, falls back to the thread path with firstLoad set.
        if (MainActivity.dataSource().isHTMLCenik_avail_valid(domky, hlavni, typ)) 
        	try {
            String html_base64 = Base64.encode(MainActivity.dataSource().getHTMLCenik(domky, hlavni, typ).getBytes("utf8"));
            updateUIForType_data();
            Animation fadeIn = new AlphaAnimation(0, 1);
	        fadeIn.setFillAfter(true);
	        fadeIn.setInterpolator(new AccelerateDecelerateInterpolator());
	        fadeIn.setDuration(FADE_STE_DUR_FIRST);
	        animToRun = fadeIn;
            webview.loadData(html_base64, "text/html; charset=utf8", "base64");
            } catch (Exception e) { firstLoad = true; loadWebView(); }
        else { firstLoad = true; loadWebView(); }
    }
    
	@Override
	protected void onResume() {
		finished = false;
		super.onResume();
	}

	@Override
	protected void onPause() {
		// This is true only when the activity is closing, not when it is merely paused.
		finished = isFinishing();
		super.onPause();
	}
    
    private void loadWebView() {
    	new Thread(this).start();
    }

	@Override
	public void run() {
		try {
			// The choice this thread loads; a later choice while it loads shows its own result.
			final JizdenkaTyp t = typ;
			final boolean h = hlavni;
			// The busy indicator is shown only when the cache check fails.
			boolean willUseNet = false;
			DataSource ds = MainActivity.dataSource();
			if (!ds.isHTMLCenik_avail_valid(domky, h, t)) willUseNet = true;
			if (willUseNet) hideBusyIndicator(false);
			final String html_base64 = Base64.encode(ds.getHTMLCenik(domky, h, t).getBytes("utf8"));
			// If the activity is finishing, the result is dropped and the indicator is left as it
			// is.
			if (!finished) {
				hideBusyIndicator(true);
				runOnUiThread(new Runnable() {
					public void run() {
						if (t != typ || h != hlavni) return;
						// The first load fades straight in. Later loads cross-fade through
						// animateWebviewChange, because firstLoad is cleared after every posted
						// result.
						if (firstLoad) {
							updateUIForType_data();
							Animation fadeIn = new AlphaAnimation(0, 1);
					        fadeIn.setFillAfter(true);
					        fadeIn.setInterpolator(new AccelerateDecelerateInterpolator());
					        fadeIn.setDuration(FADE_STE_DUR_FIRST);
					        animToRun = fadeIn;
				            webview.loadData(html_base64, "text/html; charset=utf8", "base64");
						} else animateWebviewChange(html_base64);
						firstLoad = false;
					}
				});
			}
		} catch (Exception e) { }
	}

    @Override 
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }
    
    public void onClickSomething(View v) {
    	// The dialog lists LABELS with the current type checked; choosing the same type again does
    	// nothing.
    	final String [] choices = LABELS;
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle("Ceník")
    	.setSingleChoiceItems(choices, typ.ordinal(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {				
				dialog.dismiss();
				if (which != typ.ordinal()) {
					// lastTyp must be saved before typ changes so that animateWebviewChange sees
					// both values.
					lastTyp = typ;
					typ = JizdenkaTyp.values()[which];
					DataSource ds = MainActivity.dataSource();
					if (ds.isHTMLCenik_avail_valid(domky, hlavni, typ)) {
				        try {
				        	String html = MainActivity.dataSource().getHTMLCenik(domky, hlavni, typ);
				            animateWebviewChange(Base64.encode(html.getBytes("utf8")));
				        } catch (Exception e) { }
					} else {
						// firstLoad is cleared so the background result cross-fades instead of
						// fading straight in. The labels are updated only when the fade-out ends.
						firstLoad = false;
						loadWebView();
					}
				}
			}        		
    	});
    	Dialog alertDialog = builder.create();
    	alertDialog.show();
    } 
    
    public void onClickHlavSez(View v) {
    	if (!hlavni) {
    		hlavni = true;
    		// With lastTyp equal to typ, no type change is seen, so only the validity and
    		// opening-hours labels fade. The season label text changes at once.
    		lastTyp = typ;
    		if (typ.ordinal() < 2) sezonaLabel.setText(LABELS2[hlavni ? 0 : 1]);
    		DataSource ds = MainActivity.dataSource();
	        if (ds.isHTMLCenik_avail_valid(domky, hlavni, typ)) {
	        	try {
		            animateWebviewChange(Base64.encode(MainActivity.dataSource().getHTMLCenik(domky, hlavni, typ).getBytes("utf8")));
	        	} catch (Exception e) { }
	        } else {
	        	firstLoad = false;
	        	loadWebView();
	        }
    	}
    }
    
    public void onClickVedlSez(View v) {
    	if (hlavni) {
    		hlavni = false;
    		lastTyp = typ;
    		if (typ.ordinal() < 2) sezonaLabel.setText(LABELS2[hlavni ? 0 : 1]);
    		DataSource ds = MainActivity.dataSource();
	        if (ds.isHTMLCenik_avail_valid(domky, hlavni, typ)) {
	        	try {
		            animateWebviewChange(Base64.encode(MainActivity.dataSource().getHTMLCenik(domky, hlavni, typ).getBytes("utf8")));
	        	} catch (Exception e) { }
	        } else {
	        	firstLoad = false;
	        	loadWebView();
	        }
    	}
    }
    
    private void animateWebviewChange(final String html_base64) {
    	// For example, Jednoden to Bodova: all four labels fade out. After 350 ms
    	// updateUIForType_anim hides the season buttons and labels, the new page loads, and only
    	// cenikLabel fades in.
    	boolean typ_change = typ != lastTyp;
    	boolean animSezona = typ_change;
    	// switching between one-day and multi-day tickets keeps the labels in place
		if (typ == JizdenkaTyp.Jednoden && lastTyp == JizdenkaTyp.Viceden) animSezona = false;
		if (typ == JizdenkaTyp.Viceden && lastTyp == JizdenkaTyp.Jednoden) animSezona = false;
		final boolean animSezonaCenik = animSezona;
		Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setFillAfter(true);
        fadeOut.setInterpolator(new AccelerateDecelerateInterpolator());
        fadeOut.setDuration(FADE_STE_DUR);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
        	    public void onAnimationEnd(Animation animation) {
        	    	updateUIForType_anim();
                    // Dates and opening hours exist only for the two season types.
                    if (typ.ordinal() < 2) updateUIForType_data();
        	        Animation fadeIn = new AlphaAnimation(0, 1);
        	        fadeIn.setFillAfter(true);
        	        fadeIn.setInterpolator(new AccelerateDecelerateInterpolator());
        	        fadeIn.setDuration(FADE_STE_DUR);
        	        animToRun = fadeIn;
                    // The fade-in stored just above starts in onPageFinished, after this page has
                    // rendered.
                    webview.loadData(html_base64, "text/html; charset=utf8", "base64");
                    if (typ.ordinal() < 2) {
    	        		if (animSezonaCenik) sezonaLabel.startAnimation(AnimationUtils.loadAnimation(CenikActivity.this, R.anim.fadein));
    	        		platnostLabel.startAnimation(AnimationUtils.loadAnimation(CenikActivity.this, R.anim.fadein));
        	        	provozniDobaLabel.startAnimation(AnimationUtils.loadAnimation(CenikActivity.this, R.anim.fadein));
        	        }
        	        if (animSezonaCenik) cenikLabel.startAnimation(AnimationUtils.loadAnimation(CenikActivity.this, R.anim.fadein));
        	    }
        	    public void onAnimationRepeat(Animation animation) {}
				public void onAnimationStart(Animation animation) { }
        });
		// Season-dependent labels fade out only if the previous type showed them.
		if (lastTyp.ordinal() < 2) {
    		if (animSezonaCenik) sezonaLabel.startAnimation(AnimationUtils.loadAnimation(CenikActivity.this, R.anim.fadeou));
    		platnostLabel.startAnimation(AnimationUtils.loadAnimation(CenikActivity.this, R.anim.fadeou));
        	provozniDobaLabel.startAnimation(AnimationUtils.loadAnimation(CenikActivity.this, R.anim.fadeou));
        }
		if (animSezonaCenik) cenikLabel.startAnimation(AnimationUtils.loadAnimation(CenikActivity.this, R.anim.fadeou));
        if (!animSezonaCenik && lastTyp.ordinal() < 2) cenikLabel.setText(LABELS[typ.ordinal()]); 
        // The WebView fade-out drives the sequence; its end listener swaps the content and starts
        // the fade-ins.
        webview.startAnimation(fadeOut);    	
    }
    
    public void onClickHelp(View v) {
	    final FrameLayout root = (FrameLayout) findViewById(R.id.help_container);
	    final TextView title = (TextView) findViewById(R.id.tmpid100);
	    if (root.getVisibility() == View.VISIBLE) {
	    	// The panel slides up by the display's longer side over 750 ms. It becomes GONE only
	    	// when the slide ends, so it stays visible while it moves.
	    	Animation slideOut = new TranslateAnimation(0, 0, 0, -MainActivity.displayLongerSide);
	    	slideOut.setDuration(750);
	    	webviewHelp.startAnimation(slideOut);
	    	slideOut.setAnimationListener(new Animation.AnimationListener() {
        	    public void onAnimationEnd(Animation animation) {
        	    	root.setVisibility(View.GONE);
        	    }
        	    public void onAnimationRepeat(Animation animation) {}
				public void onAnimationStart(Animation animation) { }
	    	});
	    	title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cenik_otaznik_btn_, 0);
	    } else {
	    	try {
		    	// The help WebView is created once, on the first open whose text loads. The top
		    	// padding is the separator's bottom edge, so it needs that view to be laid out already.
		    	if (root.getChildCount() == 0) {
		    		View separator = findViewById(R.id.separator);
		    		root.setPadding(root.getPaddingLeft(), separator.getBottom(), root.getPaddingRight(), 0);
			    	webviewHelp = new WebView(this);
		            String html_base64 = Base64.encode(MainActivity.dataSource().getCenikVysvetlivkyHTML(domky).getBytes("utf8"));
		            webviewHelp.loadData(html_base64, "text/html; charset=utf8", "base64");
			    	root.addView(webviewHelp);
		    	}
		    	// This also runs when the panel is reopened: the existing help view slides back in
		    	// from above.
		    	Animation slideIn = new TranslateAnimation(0, 0, -MainActivity.displayLongerSide, 0);
		    	slideIn.setDuration(750);
		    	webviewHelp.startAnimation(slideIn);
		    	root.setVisibility(View.VISIBLE);
		    	title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cenik_otaznik_selected_btn_, 0);
	    	} catch (Exception e) { }
	    }
    }
    
    /**
     * A true argument sets the indicator to GONE and false sets it to VISIBLE. Off the main
     * thread, the method posts itself to the UI thread, where the Looper check then passes.
     */
    public void hideBusyIndicator(final boolean hide) {
		if (Looper.getMainLooper() == Looper.myLooper()) findViewById(R.id.busy_indicator).setVisibility(hide ? View.GONE : View.VISIBLE); else
		runOnUiThread(new Runnable() {
			public void run() {
				hideBusyIndicator(hide);
			}
		});
    }
    
    /**
     * Reads the first entry of the matching downloaded JSON array. A missing date throws, and the
     * catch leaves the remaining labels unchanged, while a missing provozni_doba gives optString's
     * default. Types with ordinal 2 or more leave the labels untouched.
     */
    private void updateUIForType_data() {
		try {
		if (typ == JizdenkaTyp.Jednoden) {
			JSONObject info = MainActivity.dataSource().lastDownloadCenikDenDomky_json.getJSONObject(0);
			platnostLabel.setText(String.format("od %s - do %s", info.getString("datum_od"), info.getString("datum_do")));
			provozniDobaLabel.setText(info.optString("provozni_doba"));
		} else if (typ == JizdenkaTyp.Viceden) {
			JSONObject info = MainActivity.dataSource().lastDownloadCenikViceDenniDomky.getJSONObject(0);
			platnostLabel.setText(String.format("od %s - do %s", info.getString("datum_od"), info.getString("datum_do")));
			provozniDobaLabel.setText(info.optString("provozni_doba"));
		}
		} catch (Exception e) { }
    }
    
    /**
     * Same as updateUIForType but never fills the date labels. sezonaLabel's visibility comes from
     * lowbutton_vis2 because it is set last.
     */
    private void updateUIForType_anim() {
    	try {
	    	cenikLabel.setText(LABELS[typ.ordinal()]);
	    	sezonaLabel.setVisibility(lowbutton_vis[typ.ordinal()]);
	    	if (typ.ordinal() < 2) sezonaLabel.setText(LABELS2[hlavni ? 0 : 1]);
			hlavniSezButton.setVisibility(lowbutton_vis[typ.ordinal()]);
			vedlejsiSezButton.setVisibility(lowbutton_vis[typ.ordinal()]);
			sezonaLabel.setVisibility(lowbutton_vis2[typ.ordinal()]);
			platnostLabel.setVisibility(lowbutton_vis2[typ.ordinal()]);
			provozniDobaLabel.setVisibility(lowbutton_vis2[typ.ordinal()]);
    	} catch (Exception e) { }
    }
    
    /**
     * Differs from updateUIForType_anim only in filling the date labels when firstLoad is set. For
     * example, Bodova keeps the space of its INVISIBLE season buttons but removes its GONE labels
     * from the layout.
     */
    private void updateUIForType() {
    	try {
	    	cenikLabel.setText(LABELS[typ.ordinal()]);
	    	sezonaLabel.setVisibility(lowbutton_vis[typ.ordinal()]);
	    	if (typ.ordinal() < 2) sezonaLabel.setText(LABELS2[hlavni ? 0 : 1]);
			hlavniSezButton.setVisibility(lowbutton_vis[typ.ordinal()]);
			vedlejsiSezButton.setVisibility(lowbutton_vis[typ.ordinal()]);
			sezonaLabel.setVisibility(lowbutton_vis2[typ.ordinal()]);
			platnostLabel.setVisibility(lowbutton_vis2[typ.ordinal()]);
			provozniDobaLabel.setVisibility(lowbutton_vis2[typ.ordinal()]);
			if (firstLoad) updateUIForType_data();
    	} catch (Exception e) { }
    }

}

/*
 * Shows the news list for one category from DataSource's category list. When the cache has no
 * valid news for a category, the activity starts itself as a Runnable on a new thread. That thread
 * downloads, then posts the same Runnable to the UI thread, where run() calls repopulateFor to
 * build the rows. run() tells the two roles apart by comparing loopers. The threads share
 * categoryToLoad, forceRefresh and shouldStop, and the refresh button spins while a download runs.
 */
package cz.galrirex.skiroky;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class NovinkyActivity extends TopActivity implements IDebugSwitch, Runnable, View.OnClickListener {
	
	/**
	 * Formats dates as day. month. year.
	 */
	public static SimpleDateFormat sdf = new SimpleDateFormat("dd. MM. yyyy", Locale.ENGLISH);
	private DataSource dataSource;
	/**
	 * Index into getNovinkyCategs, starting at 0. Only repopulateFor changes it, so during a
	 * download the dialog still marks the old category.
	 */
	private int mCheckedItem = 0;
	private LinearLayout main_container;
	private LinearLayout main_container2;
	/**
	 * Set before each worker starts; both the worker and its UI post read it.
	 */
	protected int categoryToLoad;
	private boolean forceRefresh;
	/**
	 * Filled once per process; repopulateFor builds a local map with the same entries and does not
	 * read this one.
	 */
	public static HashMap<String, Integer> iconMap; // mapping kategorie -> ikona
	// busy indicator
	private RotateAnimation busyAnim;
	private ImageView refreshBtn;
	/**
	 * Setting it true lets the current spin finish its cycle and then re-enables the refresh
	 * button.
	 */
	private boolean shouldStopAnimation=false;
	
	/**
	 * True after a pause while finishing; the worker then skips the redraw and the busy indicator.
	 */
	private boolean shouldStop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_novinky);
		
		Tools.loadQualityBg(this, null, -1);
		forceRefresh = false;

		dataSource = MainActivity.dataSource();
		main_container = (LinearLayout) findViewById(R.id.novinky_content_container);
		main_container2 = (LinearLayout) findViewById(R.id.novinky_content_container2);
		refreshBtn = (ImageView) findViewById(R.id.refreshBtn);

		if (iconMap == null) {
			// init icon map
			iconMap = new HashMap<String, Integer>();
			iconMap.put("lyzovani", R.drawable.novinky_ikona_01_);
			iconMap.put("snowpark", R.drawable.novinky_ikona_02_);
			iconMap.put("bezky", R.drawable.novinky_ikona_03_);
			iconMap.put("akce", R.drawable.novinky_ikona_04_);
			iconMap.put("gastronomie", R.drawable.novinky_ikona_05_);
			iconMap.put("fotosoutez", R.drawable.novinky_ikona_06_);
		}

		
		// With a missing or expired cache the list is built on the worker's UI post; otherwise it
		// is drawn at once.
		if (!dataSource.hasValidNovinkyFor(mCheckedItem)) {
			// populate with default news category, not yet cached or expired cache
			categoryToLoad = mCheckedItem;
			new Thread(this).start();
		} else 
			// populate with first category
			repopulateFor(mCheckedItem);
	}
	
	@Override
	protected void onResume() {
		shouldStop = false;
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Only a finishing pause stops the worker, so a download that ends while the activity is
		// merely paused still draws.
		shouldStop = isFinishing();
		super.onPause();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	/**
	 * The row's tag is the news JSONObject set in repopulateFor; it reaches the detail screen
	 * through the static NewsDetailActivity.data.
	 */
	public void onClickRow(View w) {
		try {
			JSONObject o = (JSONObject) w.getTag();
			NewsDetailActivity.data = o;
			Intent intent = new Intent(this, NewsDetailActivity.class);
			startActivity(intent);
		} catch (Exception e) {
			// ignore
		}
	}
	
	public void onClickRefresh(View w) {
		try {
			// forceRefresh goes to downloadNovinky and is cleared once the worker's download returns.
			forceRefresh = true;
			categoryToLoad = mCheckedItem;
			new Thread(this).start();
		} catch (Exception e) {
			// ignore
		}
	}
	
	public void onClickChooseCategory(View w) {
		// Dialog labels are element [1] of each category array, and the checked item is the
		// current category. Choosing the current one does nothing; a category with valid cached
		// news is drawn at once.
		String[] choices = new String[dataSource.getNovinkyCategs().size()];
		int index = 0;
		for (String[] categ : dataSource.getNovinkyCategs()) {
			choices[index++] = categ[1];
		}
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Výběr kategorií")
				.setSingleChoiceItems(choices,	mCheckedItem, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// user checked the item
								// which = the clicked one index
								dialog.dismiss();
								if(which != mCheckedItem) {
									//non valid news cached
									if (!dataSource.hasValidNovinkyFor(which)) {
										categoryToLoad = which;
										new Thread(NovinkyActivity.this).start();
									} else repopulateFor(which);
								}
							}
						});

		// Create the AlertDialog object and show it
		Dialog d = builder.create();
		d.show();
	}

	/**
	 * Clears the list, sets the category label and removes the previous banner and padding row by
	 * their fixed ids. It then adds one row per news item, then either the banner or a no-data
	 * text, then the padding row. An exception stops the build, and the rows added so far stay.
	 */
	protected void repopulateFor(int which) {
		mCheckedItem = which;
		main_container.removeAllViews();
		
		HashMap<String, Integer> iconMap = new HashMap<String, Integer>();
		iconMap.put("lyzovani", R.drawable.novinky_ikona_01_);
		iconMap.put("snowpark", R.drawable.novinky_ikona_02_);
		iconMap.put("bezky", R.drawable.novinky_ikona_03_);
		iconMap.put("akce", R.drawable.novinky_ikona_04_);
		iconMap.put("gastronomie", R.drawable.novinky_ikona_05_);
		iconMap.put("fotosoutez", R.drawable.novinky_ikona_06_);
		
		((TextView)findViewById(R.id.novinky_kategorie_label)).setText(dataSource.getNovinkyCategs().get(which)[1]);
		
		// remove banner and padding row of the previous category
		View existing = main_container2.findViewById(10000001);
		if (existing != null) main_container2.removeView(existing);
		existing = main_container2.findViewById(10000002);
		if (existing != null) main_container2.removeView(existing);
		try {
			LayoutInflater li = this.getLayoutInflater();
			// get novinky for category
			for (JSONObject n : dataSource.downloadNovinky(mCheckedItem, forceRefresh)) {
				// The value is not used, but getString throws on a missing key, so an item without
				// a category ends the build here.
				n.getString("category");
				ViewGroup row = (ViewGroup) li.inflate(R.layout.novinky_row, main_container, false);
				row.setTag(n);
				TextView title = (TextView) row.findViewById(R.id.novinky_row_title);
				// The timestamp is in seconds; times 1000 gives the milliseconds Date expects.
				title.setText(sdf.format(new Date(1000L * Tools.getNumericVal(n, "timestamp"))));
				TextView t = (TextView) row.findViewById(R.id.novinky_row_perex);
				t.setText(n.getString("text"));
				t = (TextView) row.findViewById(R.id.novinky_row_text);
				t.setText(n.getString("title"));
				// icon
				String category = n.getString("category");
				Integer iconRes = iconMap.get(category);
				if (iconRes != null) {
					ImageView iw = (ImageView) row.findViewById(R.id.novinky_row_icon);
					iw.setImageResource(iconRes);
				}
				main_container.addView(row);
			}
			if (main_container.getChildCount() > 0) {
				ImageView iw = new ImageView(this);
				iw.setImageResource(R.drawable.novinky_banner);
				// The height is 150/640 of the shorter side, for example 1080 gives 253.
				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(MainActivity.displayShorterSide * 150 / 640f));
				iw.setLayoutParams(p);
				iw.setClickable(true);
				iw.setScaleType(ScaleType.CENTER_CROP);
				iw.setOnClickListener(this);
				main_container2.addView(iw);
				// The id lets the next repopulateFor find and remove this banner.
				iw.setId(10000001);
			} else {
				TextView tv = new TextView(this);
				tv.setText(R.string.nodata);
				main_container.addView(tv);
			}
			// finally add the padding row to main_container2
			View row = li.inflate(R.layout.novinky_row_pad, main_container, false);
			main_container2.addView(row);
			row.setId(10000002);
		} catch (Exception e) {
			// ignore
		}
		
		// Reached with an empty list only when an exception stopped the build before any row or
		// no-data text was added.
		if (main_container.getChildCount()==0) {
			TextView tv = new TextView(this);
			tv.setText(R.string.nodata);
			tv.setTextColor(Color.WHITE);
			tv.setPadding(0, 20, 0, 0);
			main_container.addView( tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}
	
	@Override
	public void run() {
		if (Looper.getMainLooper() == Looper.myLooper()) {
			if (!shouldStop) repopulateFor(categoryToLoad);
		} else {
			if (!shouldStop) {
				try {
					hideBusyIndicator(false);
					dataSource.downloadNovinky(categoryToLoad, forceRefresh);
					// cleared before the redraw, so it reads the cache just filled instead of forcing
					// a download on the main thread
					forceRefresh = false;
					runOnUiThread(this);
				} catch (Exception e) {
				}
				// Cleared on failure too, so the next load does not force a download.
				forceRefresh = false;
				if (!shouldStop) hideBusyIndicator(true);
			}
		}
	}

	/**
	 * Off the main thread it re-posts itself to the UI thread. The animation turns 0 to -180
	 * degrees, runs twice at 750 ms, about 1.5 s per cycle, and the listener restarts it until
	 * shouldStopAnimation is set. Hiding only sets that flag, so the spin ends at the end of a
	 * cycle.
	 */
	public void hideBusyIndicator(final boolean hide) {
		// create the rotation animation once
		if (busyAnim == null) {
			RotateAnimation rt = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
			rt.setRepeatCount(1);
			rt.setDuration(750);
			rt.setAnimationListener(new AnimAdapter() {
				@Override
				public void onAnimationEnd(Animation animation) {
					if (!shouldStopAnimation) {
						animation.reset();
						animation.start();
					} else refreshBtn.setClickable(true); 
				}
			});
			busyAnim = rt;
		}
		// run animation ...  
		if (Looper.myLooper() == Looper.getMainLooper()) {
			if (!hide) {
				// A clickable button means no spin is running, so a second start request during a
				// spin is ignored.
				if (refreshBtn.isClickable()) {
					refreshBtn.clearAnimation();
					refreshBtn.startAnimation(busyAnim);
					refreshBtn.setClickable(false);
					shouldStopAnimation = false;
				}
			} else shouldStopAnimation = true;
		} else runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideBusyIndicator(hide);
			}
		});
	}

	@Override
	public void onClick(View v) {
		startActivity(new Intent(this, SoutezeActivity.class));
	}
	
	
}

/*
 * Runs the app's main screen. onCreate records display sizes and the cache directory in static
 * fields and shows a splash layout. The first onResume starts this class's run method on a
 * background thread, which builds the HTTP cache and data source, loads stored data, refreshes
 * remote data and then swaps in the main layout on the UI thread. Two contest-registration uploads
 * run on daemon threads guarded by volatile state flags, and a bitmap cache combines a
 * synchronized weak map with files in the external cache directory. Static accessors read fields
 * set in onCreate and in run, so they need both to have happened first.
 */
package cz.galrirex.skiroky;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * Implements Runnable so that onResume can hand this activity to a new Thread for the first data
 * load.
 */
public class MainActivity extends TopActivity implements IDebugSwitch, ICache, Constants, Runnable {

	public static final boolean skiareal_domky = true; 
	
	/**
	 * Set in onCreate and onResume and cleared in onPause when finishing; the static cache helpers
	 * return null or false while it is null.
	 */
	public static MainActivity instance;
	public static Resources res;
	private PageScrollView scrollView;
	public static boolean LARGE_SCREEN = false; // dobre ke zjisteni velkych obrazovek
	/**
	 * Set in onCreate to the larger display dimension minus the status bar height, and used for
	 * page and container heights.
	 */
	public static int displayLongerSide;
	public static int displayShorterSide;
	public static float pixelDensity;
	public static DisplayMetrics dispMetrics;
	
	/**
	 * Ends with a separator so that file names can be appended directly; the variant below names
	 * the directory itself for File operations.
	 */
	private static String CACHE_DIR;
	private static String CACHE_DIR_nolastSlash;
	
	/**
	 * Paths of temporary resized photos, deleted in onPause when the activity finishes; every
	 * access locks on the list because the upload thread adds to it.
	 */
	ArrayList<String> toDeleteOnExit = new ArrayList<String>();
	
	/**
	 * Preference keys set to true after a successful Skipass or Nikon registration.
	 */
	static final String P_VOTED1 = "pvo1";
	static final String P_VOTED2 = "pvo2";
	
	/**
	 * Photos with a side above this, or larger than 300000 bytes, are resized; decodeSmart halves
	 * the image until both sides are below it.
	 */
	static final int REQUIRED_PHOTO_SIZE = 1350;
	
	// pro hlavni datovy handler
	private boolean firstRun;
	private DataSource dataSource;
	private HTTPCache httpCache;
	private boolean isRefreshingData = false;
	/**
	 * Checked between the steps of doInitialDataLoadBg so that a finishing activity stops further
	 * loading.
	 */
	private boolean shouldStopWork; // true when the activity is finishing
	/**
	 * Time of the last onPause; onResume reloads data when more than 0.6 hours have passed since
	 * then.
	 */
	private long lastWakeState;
	/**
	 * A WeakHashMap drops an entry once its key string is no longer strongly reachable, so entries
	 * can vanish and callers fall back to disk; all access locks on the map.
	 */
	private static WeakHashMap<String, Bitmap> imageCache = new WeakHashMap<String, Bitmap>();
	
	/**
	 * Volatile so that the UI thread sees the resets made by the upload threads.
	 */
	private volatile int uploadThreadState, uploadThreadState2; // 0 = stopped, 1 = started and running
	
	/**
	 * Both start methods return at once while this is true, so only one registration upload runs
	 * at a time.
	 */
	public boolean uploadInProgress() {
		return (uploadThreadState == 1 || uploadThreadState2 == 1);
	}
	
	/**
	 * Sends the Skipass registration on a daemon thread and reports on the UI thread: code 0
	 * stores P_VOTED1 and shows success, 2 reports that only one entry is allowed, anything else
	 * shows a failure, with the server message when there is one.
	 */
	public void startUploadSkipass(final String name, final String mail) {
		if (uploadInProgress())
			return;
		// Set before the thread starts so that a second call made straight away already sees an
		// upload in progress.
		uploadThreadState2 = 1;
		Thread uploadThread2 = new Thread() {
			@Override
			public void run() {
				int toReport = -1;
				String message = null;
			
				try {
					// A failed request or a missing field leaves toReport at -1, which falls to
					// the generic failure message.
					JSONObject result = dataSource.doUploadSkipass(name, mail);
					toReport = Integer.parseInt(result.getString("error_code"));
					message = result.getString("error_message");
				} catch (Exception e) { }
				
				final int _report = toReport;
				final String _msg = message;
					
				try {
					if (MainActivity.instance != null)
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (_report == 0) {
									MainActivity.this.getPreferences(MODE_PRIVATE).edit().putBoolean(P_VOTED1, true).commit();
									Tools.setInfoMessage("Registrace do soutěže Skipass proběhla úspěšně.", MainActivity.topActivity);
								} else if (_report == 2) {
									Tools.setInfoMessage("Registrace se nezdařila.\nSoutěže se lze zúčastnit pouze jednou.", MainActivity.topActivity);
								} else {
									if (_msg != null)
										Tools.setInfoMessage("Registrace se nezdařila.\nProsím, zopakujte registraci později.\nPříčina: " + _msg, MainActivity.topActivity);
									else Tools.setInfoMessage("Registrace se nezdařila.\nProsím, zopakujte registraci později.", MainActivity.topActivity);
								}
							}
						});
				} catch (Exception e) { }
				
				// Reset once the message is posted, not after the posted runnable has run.
				uploadThreadState2 = 0;
			}
		};
		uploadThread2.setDaemon(true);
		uploadThread2.start();
	}
	
	/**
	 * Uploads each photo, then sends the registration; if a photo fails or the registration fails,
	 * every photo the server accepted is deleted again on the server.
	 */
	public void startUploadNikon(final String name, final String mail, final String year, final List<Nikon2Act.PhotoRec> _photos) {
		if (uploadInProgress())
			return;
		// Iteration no longer depends on the caller's list, but the PhotoRec elements are shared
		// and are updated in place.
		final ArrayList<Nikon2Act.PhotoRec> photos = new ArrayList<Nikon2Act.PhotoRec>(_photos); // create a copy (not a reference)
		uploadThreadState = 1;
		Thread uploadThread = new Thread() {
			@Override
			public void run() {
				// 1. Nejdrive uploadneme vsechny fotky
				try {
					boolean photoUploadErr = false;
					for (Nikon2Act.PhotoRec p : photos) {
						p.delete = false;
						// A photo with both an upload path and a server id already set is treated
						// as sent and skipped.
						if (p.path4upload != null && p.uploadCode != null)
							continue;
						
						// For example, a 4000x3000 photo is resized, while a 1200x900 file of
						// 250000 bytes is uploaded from its original path.
						if (p.width > REQUIRED_PHOTO_SIZE || p.height > REQUIRED_PHOTO_SIZE || new File(p.path).length() > 300000L) {
							resizePhotoForUpload(p);
						} else p.path4upload = p.path;
						
						p.uploadCode = null;
						p.uploadErCode = 0;
						p.info = null;
						
						try {
							// The photo's position in the list is sent along with it.
							JSONObject info = dataSource.doUploadPhoto(p, photos.indexOf(p));
							p.info = info;
							p.delete = true;
							p.uploadCode = info.getString("id");
							// The photo counts as sent only when this code parses to 0; an
							// exception marks it -1.
							p.uploadErCode = Integer.parseInt(info.getString("error_code"));
						} catch (Exception e) {
							p.uploadErCode = -1;
						}
						
						// The first rejected or failed photo stops the loop, so later photos keep
						// delete == false and are never sent.
						if (p.uploadErCode != 0) {
							photoUploadErr = true;
							break;
						}
					}
				
					int toReport = -1;
					String message = null;
					
					// A photo failure always triggers cleanup; otherwise only a thrown
					// registration request sets this.
					boolean deletePhotos = photoUploadErr; // ALWAYS delete on error
					
					if (!photoUploadErr) {
						try {
							JSONObject result = dataSource.doUploadNikon(name, mail, year, photos);
							toReport = Integer.parseInt(result.getString("error_code"));
							message = result.getString("error_message");
						} catch (Exception e) {
							deletePhotos = true;
						}
					}
						
					// Only photos with delete set are removed on the server, but every uploadCode
					// is cleared so that a later attempt uploads all photos again.
					if (deletePhotos || toReport != 0) {
						try {
							for (Nikon2Act.PhotoRec p : photos) {
								if (p.delete) dataSource.doDeletePhoto(p.uploadCode);
								p.uploadCode = null;
							}
						} catch (Exception e) { }
					}
					
					// Marker used only locally for a failed photo upload; the UI runnable tests it
					// before the server codes.
					if (photoUploadErr)
						toReport = 7520;
					
					final int _report = toReport;
					final String _msg = message;
					
					if (MainActivity.instance != null)
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Outcome order: photo failure, success (stores P_VOTED2), already
								// entered, then generic failure with the optional server message.
								if (_report == 7520) {
									Tools.setInfoMessage("Registrace se nezdařila, nepodařilo se odeslat fotografie.", MainActivity.topActivity);
								} else
								if (_report == 0) {
									MainActivity.this.getPreferences(MODE_PRIVATE).edit().putBoolean(P_VOTED2, true).commit();
									Tools.setInfoMessage("Registrace do Fotosoutěže Nikon proběhla úspěšně.", MainActivity.topActivity);
								} else if (_report == 2) {
									Tools.setInfoMessage("Registrace se nezdařila.\nSoutěže se lze zúčastnit pouze jednou.", MainActivity.topActivity);
								} else {
									if (_msg != null)
										Tools.setInfoMessage("Registrace se nezdařila.\nProsím, zopakujte registraci později.\nPříčina: " + _msg, MainActivity.topActivity);
									else Tools.setInfoMessage("Registrace se nezdařila.\nProsím, zopakujte registraci později.", MainActivity.topActivity);
								}
							}
						});
				} catch (final Exception e1) {
					// Catches any unexpected exception from the whole sequence and shows its
					// localized message.
					if (MainActivity.instance != null)
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Tools.setInfoMessage("Registrace se nezdařila - neznámá chyba: " + e1.getLocalizedMessage(), MainActivity.topActivity);
							}
						});
				}
					
				uploadThreadState = 0;
			}
		};
		uploadThread.setDaemon(true);
		uploadThread.start();
	}
	
	long lastBackPress = 0;
	/**
	 * While an upload runs, a second back press within 1750 ms exits; a press at t and again at
	 * t+1000 leaves, but at t+2000 only shows the toast again, since every press updates
	 * lastBackPress.
	 */
	public void onBackPressed() {
		if (uploadInProgress()) {
			if (System.currentTimeMillis() - lastBackPress < 1750) {
				super.onBackPressed();
			} else {
				Toast.makeText(MainActivity.instance, "Registrace do soutěže stále probíhá. Stiskněte znovu pro ukončení aplikace.", Toast.LENGTH_LONG).show();
			}
			lastBackPress = System.currentTimeMillis();
		} else super.onBackPressed();
	}

	/**
	 * Decodes a downsampled copy, writes it as a temporary JPEG and registers the file for
	 * deletion when the activity finishes.
	 */
	protected void resizePhotoForUpload(final Nikon2Act.PhotoRec p) {
		try {
			Bitmap b = decodeSmart(p.path);
			p.path4upload = saveBitmapTmp(b);
			synchronized (toDeleteOnExit) { toDeleteOnExit.add(p.path4upload); }
		} catch (Exception ex) {	}
	}
	
	@SuppressWarnings("resource")
	private Bitmap decodeSmart(String path) throws Exception {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		
		FileInputStream fis = new FileInputStream(path);
		BitmapFactory.decodeStream(fis, null, o);
		fis.close();
		
		int      scale = 1;
		int width_tmp = o.outWidth, height_tmp = o.outHeight;
		// For a 4000x3000 image, scale 2 gives 2000x1500, still too large, and scale 4 gives
		// 1000x750, so inSampleSize becomes 4.
		while (width_tmp >= REQUIRED_PHOTO_SIZE || height_tmp >= REQUIRED_PHOTO_SIZE) {
			scale *= 2;
			width_tmp = o.outWidth / scale; 
			height_tmp = o.outHeight / scale;
		}
		
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		Bitmap b = null;
		try {
			o2.inSampleSize = scale; 
			// inScaled false and inDensity 1 stop BitmapFactory from rescaling for screen density.
			o2.inScaled = false;
         
			o2.inPreferredConfig = Bitmap.Config.ARGB_8888;
			o2.inDensity = 1;
				fis = new FileInputStream(path);
				b = BitmapFactory.decodeStream(fis, null, o2);
			fis.close();
		} catch (Exception | OutOfMemoryError e) {
			fis.close();
			// RGB_565 uses 2 bytes per pixel instead of 4, halving memory for the retry after a
			// failed decode.
			o2.inPreferredConfig = Bitmap.Config.RGB_565;
			fis = new FileInputStream(path);
			b = BitmapFactory.decodeStream(fis, null, o2);
			fis.close();
		}
		
		return b;
	}


	public static boolean isAndroid4OrNewer() {
		// True for a release string starting with "4." or for API level 15 and above.
		return (android.os.Build.VERSION.RELEASE.startsWith("4.")) || (android.os.Build.VERSION.SDK_INT >= 15);
	}
	
	/**
	 * Returns the system status bar dimension only on versions older than Android 4; on newer ones
	 * it returns 0, so onCreate subtracts nothing there.
	 */
	public int getStatusBarHeight() { 
      int result = 0;
      if (!isAndroid4OrNewer()) {
	      int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
	      if (resourceId > 0)
	          result = getResources().getDimensionPixelSize(resourceId);
      } else result = 0;
      return result;
	}
	
	private boolean isLargeScreen(Context ctx) {
		// Large and extra-large size classes count as large; every other class, including
		// undefined, gives false.
		int screenLayout = ctx.getResources().getConfiguration().screenLayout;
		switch (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
	    	case Configuration.SCREENLAYOUT_SIZE_LARGE:
	    		return true;
	    	case Configuration.SCREENLAYOUT_SIZE_XLARGE:
	    		return true;
		}
		return false;
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Both upload flags start at 0 for this activity.
		uploadThreadState = uploadThreadState2 = 0; 
		
		Display display = getWindowManager().getDefaultDisplay(); 
		
		pixelDensity = getResources().getDisplayMetrics().density;
		displayShorterSide = display.getWidth();  
		displayLongerSide = display.getHeight();
		// Swaps the values so the fields hold the shorter and longer sides whatever the current
		// orientation.
		if (displayShorterSide > displayLongerSide) {
			displayShorterSide = display.getHeight();
			displayLongerSide = display.getWidth();
		}
		
		dispMetrics = new DisplayMetrics();
		
		display.getMetrics(dispMetrics);
		
		displayLongerSide -= getStatusBarHeight();
		
		LARGE_SCREEN = isLargeScreen(this);
		
		instance = this;
		res = getResources();
		
		// nastaveni cache pro bitmapy
		CACHE_DIR = Environment.getExternalStorageDirectory()
				.getAbsoluteFile() + File.separator + "Android" + File.separator
				+ "data" + File.separator + instance.getPackageName()
				+ File.separator;
		
		CACHE_DIR_nolastSlash = Environment.getExternalStorageDirectory()
				.getAbsoluteFile() + File.separator + "Android" + File.separator
				+ "data" + File.separator + instance.getPackageName();

		// The cache directory is created only when external storage is mounted writable.
		if (isSDCardWritable()) {
			File dd = new File(CACHE_DIR_nolastSlash);
			if (!dd.exists()) {
				dd.mkdirs();
			}
		}
		
		setContentView(R.layout.splash);
		
		// generate first run
		firstRun = true;
		
		ImageView m = (ImageView) findViewById(R.id.imageViewSp);
		ViewGroup.LayoutParams lp = m.getLayoutParams();
		// The splash image height is 1.775 times the shorter side, so a 720-pixel side gives 1278
		// pixels.
		lp.height = (int)(displayShorterSide * 1.775f);
		m.setLayoutParams(lp);
	}
	
	private void resetAktualneWidget() {
		try {
			TextView snih = (TextView) findViewById(R.id.aktualne_snih_text);
			snih.setText(" - ");
		} catch (Exception e) { }
	}
	
	/**
	 * Clears the snow text, then fills the widget from the data source; any failure stops at that
	 * point and leaves the remaining fields as they were.
	 */
	private void updateAktualneWidget() {
		resetAktualneWidget();
		try {
			TextView snih = (TextView) findViewById(R.id.aktualne_snih_text);
			// An update posted while the splash layout is shown ends here; run calls this again
			// after setting the main layout.
			if (snih == null)
				return; // main layout not shown yet
			
			TextView teplota = (TextView) findViewById(R.id.aktualne_teplota_text);
			ImageView teploic = (ImageView) findViewById(R.id.aktualne_teplota_ikona);
			ImageView teploIndic = (ImageView) findViewById(R.id.aktualne_teplo_indic);
			View snihIndic = findViewById(R.id.aktualne_snih_indic);
			
			JSONObject pocasi = dataSource.getPocasi().get(0);
			teplota.setText(pocasi.getString("teplota"));
			
			try {
				teploic.setImageBitmap(null);
				// The forecast icon is optional, so its failure does not stop the rest of the
				// widget update.
				JSONObject o = dataSource.getPocasiPredpoved().get(0);
				SkyTools.setCorrectWeatherIconDark(teploic, this, o.getJSONArray("weather").getJSONObject(0).getString("icon"));
			} catch (Exception e2) { }
			
			// Takes the first space-separated token, so "45 cm" gives 45.
			int snihVyska = Integer.parseInt((new StringTokenizer(pocasi.getString("vyska_snehu"), " ")).nextToken().trim());
			snih.setText(Integer.toString(snihVyska));
			
			// snow indicator is scaled to 0..200
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)snihIndic.getLayoutParams();
			if (snihVyska < 0)
				snihVyska = 0;
			if (snihVyska > 200)
				snihVyska = 200;
			// Usable height is the widget background height minus 44 dp; for 300 px, a snow height
			// of 45 gives 67 px and 250 is clamped to 200, giving 300 px.
			int totalH = (int) (getResources().getDimensionPixelSize(R.dimen.aktualne_widgetbg_h) - 44*pixelDensity);
			lp.height = (int) ((totalH * snihVyska) / (double)200);
			snihIndic.setLayoutParams(lp);
			snihIndic.setVisibility(ImageView.VISIBLE);
			
			// Takes the text before the degree sign and swaps a decimal comma, so "-3,5 °C"
			// becomes -3.5.
			float teplotaValue = Float.parseFloat((new StringTokenizer(pocasi.getString("teplota"), "°")).nextToken().trim().replace(',', '.'));
			// At or below -20 degrees the indicator image is cleared; otherwise it is cropped to
			// the temperature.
			if (teplotaValue <= -20) 
				teploIndic.setImageBitmap(null); 
			else {
				BitmapDrawable bb = ((BitmapDrawable)getResources().getDrawable(R.drawable.temp_indicator_bck_));
				Bitmap fullIndicator = bb.getBitmap();
				teploIndic.setImageBitmap( Tools.cropTempImage(fullIndicator, teplotaValue) );
				teploIndic.setVisibility(ImageView.VISIBLE);
			}
		} catch (Exception e) { }
		
		try {
			// Builds one ticker line of entries such as "05.01.  title text | "; timestamps are in
			// seconds and are multiplied by 1000.
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.", Locale.getDefault());
			StringBuffer result = new StringBuffer();
			for (JSONObject o : dataSource.getNovinkyHP()) {
				Date d = new Date(o.getLong("timestamp")*1000);
				result.append(sdf.format(d));
				result.append(' ');
				result.append(' ');
				result.append(o.getString("title").trim());
				result.append(' ');
				result.append(o.getString("text").trim());
				result.append(" | ");
			}
			// With any entry, the last three characters, the closing " | ", are removed.
			if (dataSource.getNovinkyHP().size() > 0)
				result.setLength(result.length() - 3);
			
			// The text is trimmed once more before display, and the view is then selected so that
			// its marquee scrolls.
			TextView t = (TextView) findViewById(R.id.widgetAktualneNews);
			t.setText(result.toString().trim());
			
			((TextView) findViewById(R.id.widgetAktualneNews)).setSelected(true);
			
		} catch(Exception ex) {  }
	}
	
	@Override
	protected void onResume() {
		instance = this;
		
		if (firstRun) {
			firstRun = false;
			new Thread(this).start();
		} else {
			isRefreshingData = false;
			shouldStopWork = false;
			if (lastWakeState > 0) {
				long diff = System.currentTimeMillis() - lastWakeState;
				if (diff > Tools.hoursToMs(0.6f)) {
					doInitialDataLoad(true);
				}
			}
		}
		
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		// True only when finishing, which makes a running background load stop before its next
		// step.
		shouldStopWork = isFinishing();
		lastWakeState = System.currentTimeMillis();
		
		// Temporary resized photos are deleted only when the activity finishes, not on every
		// pause.
		if (isFinishing()) {
			// the upload thread adds to the list under the same lock
			synchronized (toDeleteOnExit) {
				try {
					for (String p : toDeleteOnExit)
						try { new File(p).delete(); } catch (Exception e) { }
				} catch (Exception e) { }
				toDeleteOnExit.clear();
			}
		}
		
		// Clearing instance makes the static cache helpers return null or false from then on.
		if (isFinishing()) {
			instance = null;
			httpCache.finish();
		}
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	/**
	 * One sixth of the shorter side, so 720 gives 120; 50 is used before onCreate has measured the
	 * display.
	 */
	public int getSwipeMinDist() {
		return (displayShorterSide == 0) ? 50 : displayShorterSide / 6;
	}

	// b_volejte
	public void onClickVolej(View w) {
		// Asks for confirmation first; only the positive button starts the phone-call intent.
		final AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
		builder1.setMessage("Opravdu chcete zavolat Horskou službu?").setCancelable(true)
				.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
				        	@Override
					        	public void onClick(DialogInterface dialog, int id) {
					        	   	dialog.dismiss();
					    				
				        	     		Intent intent = new Intent(Intent.ACTION_CALL,
				        	     				Uri.parse("tel:+420602167470"));
				        	     		startActivity(intent);
					        	   }
				        	}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				        		@Override
				        		public void onClick(DialogInterface dialog, int id) {
				        			dialog.cancel();
				        		}
				        	});
		final AlertDialog alert = builder1.create();
		alert.show();
	}
	
	
	public void onClickPraktickeInfo(View w) {
		Intent intent = new Intent(this, PraktickeInfoActivity.class);
		startActivity(intent);
	}
	
	public void onClickPocasi(View w) {
		Intent intent = new Intent(this, PocasiActivity.class);
		startActivity(intent);
	}
	

	public void onClickPanorama(View w) {
		Intent intent = new Intent(this, PanoramaActivity.class);
		startActivity(intent);
	}
	
	public void onClickNovinky(View w) {
		Intent intent = new Intent(this, NovinkyActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Scrolled less than 60% of the screen height goes to page 1, anything further goes back to
	 * page 0.
	 */
	public void onClickArrow(View w) {
		try {
			if (scrollView.getScrollY() < displayLongerSide * 0.6)
				scrollView.setPage(1);
			else scrollView.setPage(0);
		} catch (Exception ex) { }
	}
	
	public void onClickKontakt(View w) {
		Intent intent = new Intent(this, KontaktActivity.class);
		startActivity(intent);
	}
	
	/**
	 * getPackageInfo throws when the app package named there is not installed, which selects the
	 * web address instead of the app URI.
	 */
	public static Intent getOpenFacebookIntent(Context context) {
		try {
			context.getPackageManager().getPackageInfo(
					"com.facebook.katana", 0);
			return new Intent(Intent.ACTION_VIEW,
					Uri.parse("fb://profile/1234567890"));
		} catch (Exception e) {
			return new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://www.facebook.com/1234567890"));
		}
	}

	public void onClickFacebook(View w) {
		startActivity(getOpenFacebookIntent(MainActivity.instance));
	}

	public void onClickSouteze(View w) {
		Intent intent = new Intent(this, SoutezeActivity.class);
		startActivity(intent);
	}

	public DataSource getDataSource() {
		return dataSource;
	}
	
	/**
	 * Needs instance to be set and returns null until run has created the data source.
	 */
	public static DataSource dataSource() {
		return instance.dataSource;
	}
	
	public static HTTPCache httpCache() {
		return instance.httpCache;
	}
	
	/**
	 * True unless the release string starts with "1.", "2.0" or "2.1".
	 */
	public static boolean froyoOrNewer() {
		return !(android.os.Build.VERSION.RELEASE.startsWith("1.")) &&
				!(android.os.Build.VERSION.RELEASE.startsWith("2.0")) && 
				!(android.os.Build.VERSION.RELEASE.startsWith("2.1"));
	}
	
	/**
	 * Loads the widget data first and posts a widget update, then the remaining data sets in a
	 * fixed order, returning between steps when shouldStopWork is set; such a return also skips
	 * the cache maintenance at the end.
	 */
	private void doInitialDataLoadBg(boolean force) {
		try {
			// Keeps a second refresh from running while one is already marked as in progress.
			if (isRefreshingData)
				return;
			isRefreshingData = true;
			dataSource.ensureAktualneWidgetData(force);
			isRefreshingData = false;
			if (shouldStopWork) return;
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateAktualneWidget();
				}
			});
			
			dataSource.ensureCenikVysvetlivky();
			if (shouldStopWork) return;
			
			dataSource.ensureKontaktyData();
			if (shouldStopWork) return;
			
			dataSource.ensureSkibus(force);
			if (shouldStopWork) return;
			
			dataSource.ensureXmlData(force);
			if (shouldStopWork) return;
			
			// Price lists are always loaded with true, whatever force is.
			dataSource.ensureDataCeniky(true);
			if (shouldStopWork) return;
		} catch (Exception e) { }
		
		try {
			// The network cache is cleared at most once every 48 hours, with the time stored in
			// preferences.
			long lastApply = getPrefs().getLong("clearNetCache", 0);
			if (lastApply <= System.currentTimeMillis() - Tools.hoursToMs(48)) {
				httpCache.clearNetCache(false);
				getPrefs().edit().putLong("clearNetCache", System.currentTimeMillis()).commit();
			}
		} catch (Exception ex) { }
			
		// Trims the disk cache directory to 10 MB, at most once every 48 hours.
		applyCacheSize(10); // in MBs
	}
	
	/**
	 * Runs doInitialDataLoadBg on a new background thread so that onResume returns at once.
	 */
	private void doInitialDataLoad(final boolean force) {
		Thread t = new Thread() {
			public void run() {
				doInitialDataLoadBg(force);
			}
		};
		t.start();
	} 
		
	/**
	 * Sums the sizes of plain files directly in the cache directory, skipping subdirectories;
	 * returns 0 when storage is not mounted writable.
	 */
	protected long computeUsedCacheSize() {
		if (isSDCardWritable()) {
			long l = 0;
	        File f = new File(CACHE_DIR_nolastSlash);
	        File[] files = f.listFiles();
	        for (File ff : files)
	        	if (ff.isFile())
	        		l += ff.length();
	        return l;
		} else return 0;
	}
	
	public static android.content.SharedPreferences getPrefs() {
		return instance.getPreferences(MODE_PRIVATE);
	}
	
	/**
	 * With a limit of 10 MB (10485760 bytes) and 12 MB in use, the oldest files are deleted until
	 * at least 2 MB are freed; the time stamp is stored even when nothing needed deleting.
	 */
	protected void applyCacheSize(int cacheSizeMB) {
		try {
			long lastApply = getPrefs().getLong("clearCache", 0);
			if (lastApply <= System.currentTimeMillis() - Tools.hoursToMs(48)) {
				long currentLen = computeUsedCacheSize();
				
				if (currentLen > cacheSizeMB * 1024 * 1024 && currentLen > 0L) {
					long toDeleteBytes = currentLen - (cacheSizeMB * 1024 * 1024);
			        File f = new File(CACHE_DIR_nolastSlash);
			        
			        ArrayList<File> content = new ArrayList<File>();
			        content.addAll(Arrays.asList(f.listFiles()));
			        // delete the oldest files first until enough space is freed
			        while (toDeleteBytes > 0) {
				        // Each pass selects the oldest remaining file.
				        long oldest = Long.MAX_VALUE;
				        File selected = null;
			        	for (File ff : content)
			        		if (ff.isFile() && ff.lastModified() < oldest)  {
			        			oldest = ff.lastModified();
			        			selected = ff;
			        		}
			        	// Stops when no plain files remain, even if the target has not been
			        	// reached.
			        	if (selected == null)
			        		break;
			        	toDeleteBytes -= selected.length();
			        	selected.delete();
			        	content.remove(selected);
			        }
				}
			
				getPrefs().edit().putLong("clearCache", System.currentTimeMillis()).commit();
			}
		} catch (Exception ex) { }
	}
	
	
	// bitmap cache
	public static Bitmap getCachedBitmap(final String key) {
		// Checks memory first and then the disk cache.
		return getCachedBitmap(key, true);
	}
	
	/**
	 * On a memory miss with loadDisk set, decodes the file named by bitmapUrl2filename and puts
	 * the result back into memory.
	 */
	public static Bitmap getCachedBitmap(final String key, boolean loadDisk) {
		if (instance == null || key == null)
			return null;
		
		Bitmap b;
		synchronized (imageCache) {
			b = imageCache.get(key);
			if (b != null)
				return b;
		}
		
		if (!loadDisk)
			return null;
			
		String filename = bitmapUrl2filename(key);
		if (filename != null) {
			if (isSDCardWritable()) {
				String filePath = CACHE_DIR + filename;
				File f = new File(filePath);
				if (f.exists()) {
					b = BitmapFactory.decodeFile(filePath);
					synchronized (imageCache) {
						MainActivity.imageCache.put(key, b);
					}
					return b;
				}
			}
		}
		
		return null;
	}
	
    /**
     * The name is the current time plus a random number below 1000, with no extension; the bitmap
     * is written as JPEG at quality 80.
     */
    public String saveBitmapTmp(Bitmap b) throws IOException {
   	 	String path = CACHE_DIR + System.currentTimeMillis() + "_" + ((int)(Math.random()*1000));
   	 	FileOutputStream fos = new FileOutputStream(path);
   	 	try {
   	 		b.compress(Bitmap.CompressFormat.JPEG, 80, fos);
   	 	} catch (RuntimeException e) {
   	 		// nothing was written (b is null when decoding failed), so the temp file goes
   	 		new File(path).delete();
   	 		throw e;
   	 	} finally {
   	 		fos.close();
   	 	}
   	 	return path; 
    }
	
	/**
	 * Always stores the bitmap in memory; on disk it writes the raw bytes unchanged when given,
	 * otherwise a PNG encoding.
	 */
	public static void cacheBitmap(final String key, final Bitmap b, byte[] raw, boolean canBePutOnDisk) {
		if (instance == null || key == null || b == null)
			return;
		
		synchronized (imageCache) {
			MainActivity.imageCache.put(key, b);
		}
		
		if (!canBePutOnDisk)
			return;
		
		String filename = bitmapUrl2filename(key);
		if (filename == null)
			return;
		
		if (isSDCardWritable()) {
			String filePath = CACHE_DIR + filename;
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(filePath);
				if (raw != null)
					fos.write(raw);
				else b.compress(Bitmap.CompressFormat.PNG, 90, fos);
			} catch (Exception e) { 
				// a partly written file would later count as cached
				new File(filePath).delete();
			} finally {
				try { fos.close(); } catch (Exception e) { }
			}
		}
	}
	
	/**
	 * Checks only that a memory entry or a cache file exists, without decoding anything.
	 */
	public static boolean cached(final String fileUrl) {
		if (instance == null || fileUrl == null)
			return false;
		
		synchronized (imageCache) {
			if (MainActivity.imageCache.containsKey(fileUrl))
				return true;
		}
		
		String filename = bitmapUrl2filename(fileUrl);
		if (filename != null) {
			if (isSDCardWritable()) {
				String filePath = CACHE_DIR + filename;
				return new File(filePath).exists();
			}
		}
			
		return false;
	}
	
	private static String bitmapUrl2filename(String key) {
		int loc = key.indexOf("://");
		if (!(loc != -1 || key.indexOf('/') != -1 || key.indexOf('\\') != -1)) {
			return key;
		}
		
		StringBuffer sb = new StringBuffer(key);
		if (loc != -1)
			sb.delete(0, loc + 1);
		
		for (int i = 0; i < sb.length(); i++) {
			char c = sb.charAt(i);
			boolean OK = ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') ||
						(c >= '0' && c <= '9') || c == '_' || c == '-');
			if (!OK)
				sb.setCharAt(i, '_');
		}
		
		return sb.toString();
	}
	
	// returns true if sd card is writable
	public static boolean isSDCardWritable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
			return true;
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return false;
		} else {
			// something else is wrong. Not existing, etc...
			return false;
		}
	} 


	@Override
	public void run() { // initial data refresh
		final long start = System.currentTimeMillis();
		// Initialization errors are ignored, so the cache object exists even if init failed.
		httpCache = new HTTPCache();
		try {
			httpCache.init(this);
		} catch (Exception e1) { }
		// dataSource and httpCache are assigned only on this thread, so the static accessors
		// return null until this point.
		dataSource = new DataSource(this);
		
		// try loading old data
		try {
			// Loads previously stored data so that screens have content before the network refresh
			// finishes.
			dataSource.initializeOffline();
		} catch (Exception e) { }
		
		doInitialDataLoadBg(true);
		
		// minimal splash showup delay
		while (System.currentTimeMillis() - start < 1700)
			try { Thread.sleep(200); } catch (InterruptedException e) { }

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Replaces the splash with the main layout; views from here on exist only after
				// this call.
				setContentView(R.layout.activity_main);
				
				// set quality on this display
				Tools.loadQualityBg(MainActivity.instance, null, -1);
				
				scrollView = (PageScrollView) MainActivity.this.findViewById(R.id.background_holder);
				scrollView.arrowIndicator = (ImageView) scrollView.findViewById(R.id.main_arrow_screenflip);
				
				ImageView iw = (ImageView) MainActivity.this.findViewById(R.id.bgimg0);
				ViewGroup.LayoutParams lp = iw.getLayoutParams();
				// The background image height is 1.1854167 times the shorter side, so 720 gives
				// 853 pixels.
				lp.height = (int)(MainActivity.displayShorterSide * 1.1854167f);
				iw.setLayoutParams(lp);
				
				ViewGroup container = (ViewGroup) MainActivity.this.findViewById(R.id.main_aktualnewidget_container);
				ViewGroup.LayoutParams p = container.getLayoutParams();
				// The first page fills exactly the usable screen height; the info panel below is
				// shorter by the arrow size.
				p.height = MainActivity.displayLongerSide;
				container.setLayoutParams(p);
				
				container = (ViewGroup) MainActivity.this.findViewById(R.id.main_infopanel_container);
				p = container.getLayoutParams();
				p.height = MainActivity.displayLongerSide-MainActivity.res.getDimensionPixelSize(R.dimen.main_arrow_screenflip_size);
				container.setLayoutParams(p);
				
				// Fills the widget now that its views exist, since the update posted during
				// loading ran while the splash was shown.
				updateAktualneWidget();
			}
		});
	}
}

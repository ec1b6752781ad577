/*
 * Shows the panorama records in a grid, loading the data on a worker thread when it is not there
 * yet and each picture with an AsyncTask. The activity is its own Runnable: on the worker thread
 * it calls ensurePanoramaData and posts itself to the grid, and on the UI thread it fills the grid
 * or shows a toast. The refresh button spins as the busy indicator. numOfLoadTaskRunning counts
 * picture loads in flight, and the spinning stops when it drops to zero. When the activity is
 * finishing, shouldStopLoading makes pending tasks skip their download.
 */
package cz.galrirex.skiroky;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.InputStream;

import cz.galrirex.skiroky.DataSource.PanoramaRec;

public class PanoramaActivity extends TopActivity implements IDebugSwitch, Runnable {

	private GridView main_container;
	private ImageView refreshBtn;
	private RotateAnimation busyAnim;
	/**
	 * The animation listener reads this flag; once it is set, the current cycle ends and the
	 * button becomes clickable again.
	 */
	private boolean shouldStopAnimation = false;
	private DataSource dataSource;
	/**
	 * Incremented in loadImageAsync and decremented in onPostExecute; refresh is refused while it
	 * is above zero.
	 */
	private int numOfLoadTaskRunning;
	private boolean shouldStopLoading;
	private boolean forceRefresh;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_panorama);
		Tools.loadQualityBg(this, null, -1);
		dataSource = MainActivity.dataSource();
		numOfLoadTaskRunning = 0;
		forceRefresh=false;
		
		// Find container view
		main_container = (GridView)findViewById(R.id.panorama_content);
		refreshBtn = (ImageView)findViewById(R.id.refreshBtn);

		// Data that is already present fills the grid at once; otherwise the worker thread fetches
		// it with forceRefresh off.
		if (dataSource.hasPanoramaData()) {
			hideBusyIndicator(true);
			populateGrid();
		}
		else {
			hideBusyIndicator(false);
			forceRefresh=false;
			new Thread(this).start();
		}
	
	}
	
	private void populateGrid() {
		hideBusyIndicator(true);
		// The counter is reset before the new adapter because its getView calls start loads again.
		numOfLoadTaskRunning = 0;
		main_container.setAdapter(new PanoramaAdapter(this));
	}

	@Override
	protected void onResume() {
		shouldStopLoading = false;
		super.onResume();
	}

	@Override
	protected void onPause() {
		// The flag is true only when the activity is finishing; onResume clears it.
		shouldStopLoading = isFinishing();
		if (isFinishing()) {
			try {
				// Dropping the view references keeps finished tasks from touching dead views, and
				// any exception here, such as a missing array, is ignored.
				for (PanoramaRec rec : dataSource.getPanoramaArray()) {
					rec.imageViewReference = null;
					rec.isLoadingImage = false;
				}
			}
			catch (Exception ex) {}
		}
		super.onPause();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	public void onClickPlay(View w) {
		PanoramaRec rec = (PanoramaRec) w.getTag();
		String videoUrl = rec.videoUrl;
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl));
		if (rec.videoMimeType !=null && rec.videoMimeType.length()>0)
			i.setDataAndType(Uri.parse(videoUrl), rec.videoMimeType);
		else
			i.setDataAndType(Uri.parse(videoUrl), "video/*");
		startActivity(i);
	}
	

	public void onClickPanoramaRefresh(View w) {
		// Taps are ignored while picture loads are pending; a refresh passes true to
		// ensurePanoramaData.
		if (numOfLoadTaskRunning<=0) {
			forceRefresh = true;
			hideBusyIndicator(false);  // start the busy animation
			new Thread(this).start();
		}
	}

	public void hideBusyIndicator(final boolean hide) {
		// The animation is built once and reused: one run is two 750 ms half turns, and the
		// listener restarts it until shouldStopAnimation is set, so a stop takes effect only at
		// the end of a cycle.
		if (busyAnim==null) {
			RotateAnimation rt = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			rt.setRepeatCount(1);
			rt.setDuration(750);
			
			rt.setAnimationListener(new AnimAdapter() {
				@Override
				public void onAnimationEnd(Animation animation) {
					if (!shouldStopAnimation) {
						animation.reset();
						animation.start();
					}
					else
						refreshBtn.setClickable(true);
				}
			});
			
			busyAnim = rt;
		}

		// Views may only be touched on the main thread, so calls from other threads are reposted
		// with runOnUiThread. A start needs the button to be clickable, so a second start while it
		// spins does nothing.
		if (Looper.myLooper()==Looper.getMainLooper()) {
			if (!hide) {
				if (refreshBtn.isClickable()) {
					refreshBtn.clearAnimation();
					refreshBtn.startAnimation(busyAnim);
					refreshBtn.setClickable(false);
					shouldStopAnimation = false;
				}
			}
			else shouldStopAnimation = true;
		}
		else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideBusyIndicator(hide);
				}
			});
		}
	}
	
	public void loadImageAsync(PanoramaRec r, ImageView image) {
		// The picture goes to the view that shows the record last; the guard stops a second
		// download for the same record.
		r.imageViewReference = image;
		if (!r.isLoadingImage) {
			numOfLoadTaskRunning++;
			r.isLoadingImage = true;
			hideBusyIndicator(false);
			LoadImageTask lt = new LoadImageTask();
			lt.execute(r);
		}
	}

	private class LoadImageTask extends AsyncTask<PanoramaRec, Void, Bitmap> {
		private PanoramaRec rec;

		@Override
		protected Bitmap doInBackground(PanoramaRec... params) {
			try {
				rec = params[0]; // only single-element array is being passed
				// The counter is zeroed here, so the onPostExecute decrement goes negative and is
				// clamped back to 0.
				if (shouldStopLoading) {
					numOfLoadTaskRunning = 0;
					return null;
				}
				Point pp = null;
				// Without a stored size, pp stays null and only the panorama_item_w width is
				// passed to the download.
				if (rec.hasImgSize) {
					pp = new Point(rec.imgW, rec.imgH);
				}
				SkyTools.ImageSource urlis = SkyTools.getImageSource(PanoramaActivity.this, rec.image);
				Bitmap bitmap = SkyTools.downloadBigImageFor(urlis, pp, getResources().getDimensionPixelSize(R.dimen.panorama_item_w));
				if (bitmap != null) {
					String cacheKey = rec.getCacheKey();
					// The bitmap is stored under the record's key so a later getView finds it in
					// the cache.
					MainActivity.cacheBitmap(cacheKey, bitmap, null, true);
				}
				
				return bitmap;
			} catch (Exception e) {
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			// This runs on the UI thread: it clears the guard so the record can load again and
			// stops the busy indicator after the last task.
			rec.isLoadingImage = false;
			numOfLoadTaskRunning--;
			if (numOfLoadTaskRunning<=0) {
				numOfLoadTaskRunning = 0;
				hideBusyIndicator(true);
			}
			if (result != null) {
				try {
					// The view reference is null after a finishing onPause, and that exception is
					// swallowed. A view recycled for another record keeps that record's picture.
					if (rec.imageViewReference.getTag() == rec)
						rec.imageViewReference.setImageBitmap(result);
				} 
				catch (Exception ex) {}
			}
		}
	}


	@Override
	public void run() {
		// The same run serves both threads, and which branch runs depends on the thread it is
		// called from.
		if (Looper.myLooper()==Looper.getMainLooper()) {
			hideBusyIndicator(true);
			if (dataSource.hasPanoramaData()) {
				populateGrid();
			}
			else 
				Toast.makeText(PanoramaActivity.this, "Nepodařilo se načíst potřebná data.", Toast.LENGTH_SHORT).show();
		}
		else {
			// Thread code
			dataSource.ensurePanoramaData(forceRefresh);
			main_container.post(this);    // finish in main/UI thread
		}
	}

}

/*
 * Displays the single news item held in the static data field, which must be set before this
 * activity starts. onCreate fills in the date, title, text and category icon, then shows the image
 * from MainActivity's bitmap cache or starts LoadImageTask. The task fetches through httpCache,
 * downloads a width-scaled bitmap, caches it under the URL, and onPostExecute shows it and hides
 * the progress bar. shouldStopLoading, set in onPause and onResume, lets a task that starts while
 * the activity is finishing skip the download.
 */
package cz.galrirex.skiroky;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

import org.json.JSONObject;

public class NewsDetailActivity extends TopActivity implements IDebugSwitch {
	private boolean shouldStopLoading;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.news_detail_activity);
		Tools.loadQualityBg(this, null, -1);
		
		// If any key is missing or data is null, the empty catch ends setup silently and leaves
		// the later views unfilled.
		try {
			String imgUrl = data.optString("img");
			TextView date = (TextView)findViewById(R.id.newsdetail_date);
			TextView title = (TextView)findViewById(R.id.newsdetail_title);
			TextView text = (TextView)findViewById(R.id.newsdetail_text);
			ImageView img = (ImageView)findViewById(R.id.newsdetail_image);
			img.setVisibility(View.GONE);
			img.setImageBitmap(null);
			// The timestamp is in seconds and Date expects milliseconds, for example 1500 becomes
			// 1500000.
			date.setText(NovinkyActivity.sdf.format(new Date(Tools.getNumericVal(data, "timestamp") * 1000L)));
			text.setText(data.getString("text"));
			title.setText(data.getString("title"));
			String category = data.getString("category");
			// Categories without a mapped icon leave the date without a drawable.
			Integer iconRes = NovinkyActivity.iconMap.get(category);
			if (iconRes != null) {
				date.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
			}
			// optString returns "" rather than null when there is no image
			if (imgUrl != null && imgUrl.length() > 0) {
				ViewGroup.LayoutParams lp = img.getLayoutParams();
				// The image height is 40% of the longer display side, for example 1920 gives 768.
				lp.height = (int)(MainActivity.displayLongerSide * 0.4);
				img.setLayoutParams(lp);
				img.setVisibility(View.VISIBLE);
				
				Bitmap b = null;
				// A cached URL can still return a null bitmap, and that case falls through to a
				// download.
				if (MainActivity.cached(imgUrl)) {
					b = MainActivity.getCachedBitmap(imgUrl);
				}
				if (b != null) {
					img.setImageBitmap(b);
				} else {
					findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
					loadImageAsync(imgUrl, img);
				}
			} else {
				img.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}
	}
	
	public static JSONObject data;
	
	@Override
	protected void onResume() {
		shouldStopLoading = false;
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		// This is true only when the activity is finishing; a pause for another screen lets
		// loading continue.
		shouldStopLoading = isFinishing();
		super.onPause();
	}
	
	public void onClickSomething(View w) {
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
	public void loadImageAsync(String url, ImageView image) {
    	LoadImageTask lt = new LoadImageTask();
    	lt.image = image;
    	lt.execute(url);
    }
	
	private class LoadImageTask extends AsyncTask <String, Void, Bitmap> {
		ImageView image;
		
		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bitmap = null;
			try {
				// The flag is read once, before the download starts; a download already running is
				// not interrupted.
				if (!shouldStopLoading) {
					int w = image.getWidth();
					// If the view is not laid out yet, the width falls back to the shorter side
					// minus both screen margins, for example 1080 − 2 × 32 = 1016.
					if (w == 0) w = MainActivity.displayShorterSide - getResources().getDimensionPixelSize(R.dimen.screen_margin) * 2;
					HTTPCache.TimedData data = MainActivity.httpCache().httpReq(params[0], ICache.TIER_IMAGES, false);
					bitmap = SkyTools.downloadBigImageFor(SkyTools.getImageSource(data.data), null, w);
					if (bitmap != null) {
						// Caching under the same URL lets the next opening take the cached path in
						// onCreate.
						MainActivity.cacheBitmap(params[0], bitmap, null, true);
					}
				}
			} catch (Exception e) {
				// Any failure yields null, so only the progress bar is hidden.
				bitmap = null;
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			findViewById(R.id.progressBar).setVisibility(View.GONE);
			if (result != null) {
				try {
					image.setImageBitmap(result);
				} catch (Exception e) {
				}
			}
		}
	}
}

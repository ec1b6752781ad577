/*
 * Rounds floats to the nearest half, maps trimmed icon codes to light or dark drawables, and
 * decodes bitmaps from an ImageSource built over a raw resource, a byte array or a URL.
 * downloadBigImageFor may open the same source twice: first to read only the bounds through
 * determineSizeOfImage, then to decode with a power-of-two sample size chosen from the width
 * ratio. closeLast follows each decode, so sources that remember their latest stream release it.
 */
package cz.galrirex.skiroky;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class SkyTools {
	


	/**
	 * @return round to 0.5, either upwards or downwards 
	 */
	public static float round05(float x) {
		float delta;

		// For 2.3 the candidates are 2, 2.5 and 3; 2.5 is 0.2 away against 0.3 for 2, so 2.5 wins.
		// Because the comparisons are strict, ties go to the whole number: 2.25 gives 2 and 2.75
		// gives 3.
		if (x > 0) {
			int c = (int) x;

			float c1 = c + 0.5f;
			float c2 = c + 1f;

			float xXc1 = Math.abs(x - c1);
			float xXc = Math.abs(x - c);
			float xXc2 = Math.abs(x - c2);

			if (x < c1) {
				delta = (xXc1 < xXc) ? c1 : c;
			} else {
				delta = (xXc1 < xXc2) ? c1 : c2;
			}

		} else {
			// Zero and negatives mirror this, since the cast truncates toward zero: for -2.8 the
			// candidates are -2, -2.5 and -3, and -3 (0.2 away) beats -2.5 (0.3 away).
			int c = (int) x;

			float c1 = c - 0.5f;
			float c2 = c - 1f;

			float xXc1 = Math.abs(x - c1);
			float xXc = Math.abs(x - c);
			float xXc2 = Math.abs(x - c2);

			if (x < c1) {
				delta = (xXc1 < xXc2) ? c1 : c2;
			} else {
				delta = (xXc1 < xXc) ? c1 : c;
			}
		}

		return delta;
	}

	

	/**
	 * Determines really fastly the size of an image without downloading it in
	 * its entirety.
	 * 
	 * @param in
	 *            the source of the image
	 * @return the image point read from the stream, or null if failed
	 */
	private static Point determineSizeOfImage(ImageSource in) {
		// Returns null only if opening or decoding throws; the stream is closed through the
		// source's own close method.
		Point ret = null;
		try {
			InputStream bitis = in.open();
			BitmapFactory.Options o = new BitmapFactory.Options();// returns
																	// width,
																	// height,
																	// and mime-type
			o.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, decodeStream allocates no pixels and only fills
			// outWidth and outHeight.
			BitmapFactory.decodeStream(bitis, null, o);
			in.close(bitis);

			ret = new Point(o.outWidth, o.outHeight);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}
	
	
	/**
	 * The icon must be non-null because it is trimmed first. Only the nine listed codes get a
	 * drawable; any other value clears the view.
	 */
	public static void setCorrectWeatherIcon(ImageView iw, Activity ctx,
			String icon) {
		icon = icon.trim();
		if (icon.equals("02d")) {
			iw.setImageResource(R.drawable.pocasi_ikona_svetla_02d_);
		} else if (icon.equals("01d")) {
			iw.setImageResource(R.drawable.pocasi_ikona_svetla_01d_);
		} else if (icon.equals("03d")) {
			iw.setImageResource(R.drawable.pocasi_ikona_svetla_03d_);
		} else if (icon.equals("04d")) {
			iw.setImageResource(R.drawable.pocasi_ikona_svetla_04d_);
		} else if (icon.equals("09d")) {
			iw.setImageResource(R.drawable.pocasi_ikona_svetla_09d_);
		} else if (icon.equals("10d")) {
			iw.setImageResource(R.drawable.pocasi_ikona_svetla_10d_);
		} else if (icon.equals("11d")) {
			iw.setImageResource(R.drawable.pocasi_ikona_svetla_11d_);
		} else if (icon.equals("13d")) {
			iw.setImageResource(R.drawable.pocasi_ikona_svetla_13d_);
		} else if (icon.equals("50d")) {
			iw.setImageResource(R.drawable.pocasi_ikona_svetla_50d_);
		} else {
			iw.setImageBitmap(null);
		}

	}

	/**
	 * Uses the same codes as setCorrectWeatherIcon, so the two lists must be kept in step.
	 */
	public static void setCorrectWeatherIconDark(ImageView iw, Activity ctx,
			String icon) {
		icon = icon.trim();
		if (icon.equals("02d")) {
			iw.setImageResource(R.drawable.pocasi_ikona_tmava_02d_);
		} else if (icon.equals("01d")) {
			iw.setImageResource(R.drawable.pocasi_ikona_tmava_01d_);
		} else if (icon.equals("03d")) {
			iw.setImageResource(R.drawable.pocasi_ikona_tmava_03d_);
		} else if (icon.equals("04d")) {
			iw.setImageResource(R.drawable.pocasi_ikona_tmava_04d_);
		} else if (icon.equals("09d")) {
			iw.setImageResource(R.drawable.pocasi_ikona_tmava_09d_);
		} else if (icon.equals("10d")) {
			iw.setImageResource(R.drawable.pocasi_ikona_tmava_10d_);
		} else if (icon.equals("11d")) {
			iw.setImageResource(R.drawable.pocasi_ikona_tmava_11d_);
		} else if (icon.equals("13d")) {
			iw.setImageResource(R.drawable.pocasi_ikona_tmava_13d_);
		} else if (icon.equals("50d")) {
			iw.setImageResource(R.drawable.pocasi_ikona_tmava_50d_);
		} else {
			iw.setImageBitmap(null);
		}

	}


	/**
	 * Each open replaces last, so closeLast closes only the most recently opened stream.
	 */
	public static ImageSource getImageSource(final Activity activity,
			final int resid) {
		return new ImageSource() {

			InputStream last = null;

			@Override
			public InputStream open() {
				last = activity.getResources().openRawResource(resid);
				return last;
			}

			public void closeLast() {
				close(last);
			}
			
			@Override
			public void close(InputStream stream) {
				try {
					stream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * Each open wraps the array in a fresh stream, so it can be read repeatedly, as the size probe
	 * and the decode need.
	 */
	public static ImageSource getImageSource(final byte[] data) {
		return new ImageSource() {
			
			@Override
			public void closeLast() {
			}
			
			@Override
			public InputStream open() throws Exception {
				return new ByteArrayInputStream(data);
			}
			
			@Override
			public void close(InputStream stream) {
			}
		};
	}
	
	/**
	 * Each open makes a new connection, so probing the size and then decoding fetch the data
	 * twice.
	 */
	public static ImageSource getImageSource(final Activity activity,
			final String url) {
		return new ImageSource() {
			InputStream last = null;

			public InputStream open() throws MalformedURLException,
					IOException {
				last = new URL(url).openStream();
				return last;
			}

			public void closeLast() {
				close(last);
			}
			
			@Override
			public void close(InputStream stream) {
				try {
					stream.close();
				} catch (Exception e) {

				}
			}
		};
	}


	/**
	 * A forWidth below 1 means the image is decoded at half size. Exceptions from open propagate
	 * to the caller.
	 */
	public static Bitmap downloadBigImageFor(ImageSource source, Point imgSize,
			int forWidth) throws Exception {
		Bitmap bitmap;
		// Decode bitmap with inSampleSize set
		if (forWidth < 1) {
			// normalni stahneni
			BitmapFactory.Options options = new BitmapFactory.Options();
			// RGB_565 stores two bytes per pixel with no alpha, and turning off inScaled stops
			// density scaling.
			options.inScaled = false;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inDensity = 1;
			options.inSampleSize = 2;
			bitmap = BitmapFactory.decodeStream(source.open(), null, options);

			source.closeLast();
		} else {

			if (imgSize == null) {
				try {
					imgSize = determineSizeOfImage(source);
				} catch (Exception e) {
				}
			}

			if (imgSize != null) {
				// dopredu zjistene rozmery
				float wXmaxWidth = imgSize.x / (float) forWidth;

				// Calculate inSampleSize . Set sample size
				
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inScaled = false;
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inDensity = 1;
				options.inSampleSize = 1;
				// Picks the largest power of two that the ratio strictly exceeds, capped at 32.
				// For a 3000-pixel width and forWidth 400, the ratio is 7.5, giving a sample of 4
				// and a 750-pixel decode. A ratio of exactly 4 gives only 2.
				if (wXmaxWidth > 32) {
					options.inSampleSize = 32;
				} else if (wXmaxWidth > 16) {
					options.inSampleSize = 16;
				} else if (wXmaxWidth > 8) {
					options.inSampleSize = 8;
				} else if (wXmaxWidth > 4) {
					options.inSampleSize = 4;
				} else if (wXmaxWidth > 2) {
					options.inSampleSize = 2;
				}

				bitmap = BitmapFactory.decodeStream(source.open(), null,
						options);

				source.closeLast();
			} else {
				// rozmery se nepodarilo zjistit
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inScaled = false;
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inDensity = 1;
				options.inSampleSize = 2;
				bitmap = BitmapFactory.decodeStream(source.open(), null,
						options);

				source.closeLast();
			}

		}

		return bitmap;
	}

	/**
	 * open may be called more than once and must return a stream at the image start; closeLast
	 * releases the latest opened stream.
	 */
	public interface ImageSource {

		public InputStream open() throws Exception;

		public void closeLast();

		public void close(InputStream stream);
	}
}

package cz.galrirex.skiroky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class SkyToolsTest extends AppTestBase {

	@Test
	public void round05RoundsToTheNearestHalfOnBothSides() {
		assertEquals(2.5f, SkyTools.round05(2.3f), 0f);
		assertEquals(3f, SkyTools.round05(2.8f), 0f);
		assertEquals(2f, SkyTools.round05(2.1f), 0f);
		assertEquals(-2.5f, SkyTools.round05(-2.3f), 0f);
		assertEquals(-2f, SkyTools.round05(-1.8f), 0f);
		assertEquals(-1f, SkyTools.round05(-1.1f), 0f);
		assertEquals(0f, SkyTools.round05(0f), 0f);
	}

	@Test
	public void weatherIconKnownCodeSetsItsIconUnknownClears() throws Exception {
		MainActivity a = startApp();
		ImageView iw = new ImageView(a);
		SkyTools.setCorrectWeatherIcon(iw, a, " 13d ");
		assertEquals(R.drawable.pocasi_ikona_svetla_13d_, shadowOf(iw.getDrawable()).getCreatedFromResId());
		SkyTools.setCorrectWeatherIcon(iw, a, "13n");
		assertNull(((BitmapDrawable) iw.getDrawable()).getBitmap());
	}

	static Bitmap decode(int w, int forWidth, boolean sizeKnown) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(w, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return SkyTools.downloadBigImageFor(SkyTools.getImageSource(out.toByteArray()), sizeKnown ? new Point(w, 40) : null, forWidth);
	}

	@Test
	public void bigImageIsSampledByThePowerOfTwoBelowTheWidthRatio() throws Exception {
		assertEquals(2000 / 4, decode(2000, 480, true).getWidth());   // ratio 4.17
		assertEquals(2000 / 4, decode(2000, 480, false).getWidth());  // size read from the data first
		assertEquals(960, decode(960, 480, true).getWidth());         // ratio exactly 2 keeps 1
		assertEquals(8000 / 32, decode(8000, 100, true).getWidth());  // capped at 32
		assertEquals(300 / 2, decode(300, 0, true).getWidth());       // no width: halved
	}

	@Test
	public void newsCacheValidityDecidesBetweenDownloadAndRedraw() throws Exception {
		startApp();
		DataSource ds = MainActivity.dataSource();
		String url = "http://www.skiresort.example/json/mobilni-novinky.php?pocet=20&offset=0&rubrika=akce";
		MainActivity.httpCache().clearCached(url);
		assertFalse(ds.hasValidNovinkyFor(3));
		ds.downloadNovinky(3, false);
		assertTrue(ds.hasValidNovinkyFor(3));
		MainActivity.httpCache().cacheRequest(url, "[]".getBytes(), System.currentTimeMillis() - 31 * 60 * 1000L, ICache.TIER_NOVINKY);
		assertFalse(ds.hasValidNovinkyFor(3));
	}
}

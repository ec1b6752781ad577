/*
 * Starts the app against the local server and checks the main screen: the weather and snow widget,
 * the news line, the page arrow, and the call, Facebook and settings actions. It also starts the
 * app a second time with the server stopped, and that start must fill the widget from cached data.
 * widgetWith edits the first snow record and reruns updateAktualneWidget through reflection, so
 * one started activity can be checked with several values.
 */
package cz.galrirex.skiroky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTestBase {

	@Test
	public void startShowsWidgetFromServerAndArrowFlipsPage() throws Exception {
		MainActivity a = startApp();
		assertEquals("85", text(a, R.id.aktualne_snih_text));
		assertEquals("-3,5 °C", text(a, R.id.aktualne_teplota_text));
		ImageView icon = (ImageView) a.findViewById(R.id.aktualne_teplota_ikona);
		assertEquals(R.drawable.pocasi_ikona_tmava_01d_, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertTrue(text(a, R.id.widgetAktualneNews).startsWith("16.12.  Zahájení sezóny Lanovka Horní Domky jezdí od soboty. | 14.12.  Snowpark otevřen"));
		assertTrue(a.findViewById(R.id.main_infopanel_container) != null);

		PageScrollView pages = (PageScrollView) a.findViewById(R.id.background_holder);
		a.onClickArrow(null);
		// Two seconds of looper time let the page scroll animation finish.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		// Page 1 starts one displayLongerSide below the top.
		assertEquals(MainActivity.displayLongerSide, pages.getScrollY());
		android.view.animation.Animation turned = pages.arrowIndicator.getAnimation();
		assertNotNull(turned);
		// from page 1 the arrow asks for page 0 and turns back
		a.onClickArrow(null);
		// A new Animation object shows the arrow was given a fresh turn.
		assertNotSame(turned, pages.arrowIndicator.getAnimation());
	}

	@Test
	public void callAsksThenDialsMountainRescue() throws Exception {
		MainActivity a = startApp();
		a.onClickVolej(null);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the click posted before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+420602167470", call.getDataString());
	}

	@Test
	public void facebookOpensResortPage() throws Exception {
		MainActivity a = startApp();
		a.onClickFacebook(null);
		Intent fb = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, fb.getAction());
		assertEquals("https://www.facebook.com/1234567890", fb.getDataString());
		// Built on its own, without an intent from MainActivity.
		FacebookActivity f = Robolectric.buildActivity(FacebookActivity.class).setup().get();
		assertNotNull(f.findViewById(R.id.background_holder));
	}

	@Test
	public void optionsMenuHasSettings() throws Exception {
		MainActivity a = startApp();
		Menu menu = new RoboMenu(a);
		assertTrue(a.onCreateOptionsMenu(menu));
		assertEquals(a.getString(R.string.action_settings), menu.findItem(R.id.action_settings).getTitle().toString());
	}

	@Test
	public void secondStartWithoutNetworkShowsCachedData() throws Exception {
		MainActivity first = startApp();
		// the ski-bus file never cached: its failed download must not stop the later loads
		MainActivity.httpCache().clearCached("http://data.appvendor.example/appdata/resort_skibus/data.json");
		first.finish();
		// With the server down, the second start can fill the widget only from the cache.
		stopStub();
		try {
			MainActivity a = startApp();
			assertEquals("85", text(a, R.id.aktualne_snih_text));
			assertEquals("-3,5 °C", text(a, R.id.aktualne_teplota_text));
			assertTrue(text(a, R.id.widgetAktualneNews).contains("Zahájení sezóny"));
			assertNotNull(MainActivity.dataSource().getLanovky());
		} finally {
			startStub();
		}
	}

	/** updateAktualneWidget with the first snow record set to the given values. */
	static void widgetWith(MainActivity a, String snow, String temperature) throws Exception {
		JSONObject o = MainActivity.dataSource().getPocasi().get(0);
		o.put("vyska_snehu", snow);
		o.put("teplota", temperature);
		// getDeclaredMethod and setAccessible reach the method whatever its access.
		Method m = MainActivity.class.getDeclaredMethod("updateAktualneWidget");
		m.setAccessible(true);
		m.invoke(a);
	}

	@Test
	public void widgetParsesSnowAndTemperature() throws Exception {
		MainActivity a = startApp();
		ImageView indic = (ImageView) a.findViewById(R.id.aktualne_teplo_indic);

		// the snow bar is clamped at 200 cm, the temperature indicator cropped to (t + 20) / 45 * 0.88
		widgetWith(a, "350 cm", "2,5 °C");
		assertEquals("350", text(a, R.id.aktualne_snih_text));
		// The background height less 44 px scaled by pixelDensity; 350 is over the 200 clamp, so
		// the bar takes this full height.
		int totalH = (int) (a.getResources().getDimensionPixelSize(R.dimen.aktualne_widgetbg_h) - 44 * MainActivity.pixelDensity);
		assertEquals(totalH, a.findViewById(R.id.aktualne_snih_indic).getLayoutParams().height);
		int full = ((BitmapDrawable) a.getResources().getDrawable(R.drawable.temp_indicator_bck_)).getBitmap().getHeight();
		// At 2.5 °C, (2.5 + 20) / 45 = 0.5, times 0.88 gives 0.44 of the full indicator height.
		assertEquals((int) (full * 0.44f), ((BitmapDrawable) indic.getDrawable()).getBitmap().getHeight());

		// at -20 or below the indicator is cleared
		widgetWith(a, "10 cm", "-20 °C");
		assertEquals("10", text(a, R.id.aktualne_snih_text));
		// At -20 °C, (-20 + 20) / 45 = 0, and the indicator bitmap is null.
		assertNull(((BitmapDrawable) indic.getDrawable()).getBitmap());

		// an unreadable snow height leaves the dash
		widgetWith(a, "neuvedeno", "-3 °C");
		assertEquals(" - ", text(a, R.id.aktualne_snih_text));

		// a single news item has no separator after it
		java.util.List<JSONObject> news = MainActivity.dataSource().getNovinkyHP();
		// Clearing the sublist trims the news list to its first item before the widget is redrawn.
		news.subList(1, news.size()).clear();
		widgetWith(a, "10 cm", "-3 °C");
		assertEquals("16.12.  Zahájení sezóny Lanovka Horní Domky jezdí od soboty.", text(a, R.id.widgetAktualneNews));
	}
}

package cz.galrirex.skiroky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The practical-info menu, price list, parking and ski-bus screens. */
public class PraktickeTest extends AppTestBase {

	static String page(WebView w) {
		if (shadowOf(w).getLastLoadData() == null) return "";
		return new String(Base64.getDecoder().decode(shadowOf(w).getLastLoadData().data), StandardCharsets.UTF_8);
	}

	static PraktickeInfoActivity prakticke() throws Exception {
		MainActivity a = startApp();
		a.onClickPraktickeInfo(null);
		return next(a, PraktickeInfoActivity.class);
	}

	@Test
	public void menuButtonsOpenTheirScreens() throws Exception {
		PraktickeInfoActivity p = prakticke();
		p.onClickMapa(null);
		assertEquals(MapaActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
		p.onClickCenik(null);
		assertEquals(CenikActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
		p.onClickLanovky(null);
		assertEquals(LanovkyActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
		p.onClickSjezdovky(null);
		assertEquals(SjezdovkyActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
		p.onClickParking(null);
		assertEquals(ParkingActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
		p.onClickSkibus(null);
		assertEquals(SkibusActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
	}

	static final String SIDE_SEASON = "http://www.skiresort.example/json/casove-jizdenky-v-jednom-dni.php?skiareal=domky&sezona=vedlejsi";

	@Test
	public void priceListShowsOneDayTableThenOtherSeasonTypeAndHelp() throws Exception {
		PraktickeInfoActivity p = prakticke();
		p.onClickCenik(null);
		final CenikActivity c = next(p, CenikActivity.class);
		final WebView w = (WebView) c.findViewById(R.id.cenik_webview);
		waitFor(() -> page(w).contains("Dopoln"));
		assertTrue(page(w).contains("Dopolední (8:30 - 12:30)"));
		assertTrue(page(w).contains(">590<"));
		assertEquals("od 19. 12. 2026 - do 15. 3. 2027", text(c, R.id.cenik_platnost));
		assertEquals("8:30 - 16:00", text(c, R.id.cenik_platnost2));

		// the main season picked again while the side season's page is on its way: that page is
		// not shown
		c.onClickVedlSez(null);
		for (int i = 0; i < 400 && MainActivity.httpCache().getCachedRequest(SIDE_SEASON, ICache.TIER_CENIKY) == null; i++) Thread.sleep(50);
		c.onClickHlavSez(null);
		waitFor(() -> c.findViewById(R.id.busy_indicator).getVisibility() == View.GONE);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		assertTrue(page(w).contains(">590<"));
		assertEquals("Hlavní sezóna", text(c, R.id.cenik_sezonalabel));

		c.onClickVedlSez(null);
		waitFor(() -> page(w).contains(">490<") && text(c, R.id.cenik_platnost).startsWith("od 1. 12."));
		assertEquals("Vedlejší sezóna", text(c, R.id.cenik_sezonalabel));

		c.onClickSomething(null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
		waitFor(() -> page(w).contains("Vlek<br>"));
		assertTrue(page(w).contains("\u010d. A1<br>"));
		assertEquals("Jednotlivá jízda", text(c, R.id.ceniktyplabel));

		// the explanations not at hand on the first tap: the next tap loads them
		MainActivity.httpCache().clearCached(MainActivity.dataSource().getCenikVysvetlivkyURL(true));
		stopStub();
		try {
			c.onClickHelp(c.findViewById(R.id.tmpid100));
		} finally {
			startStub();
		}
		c.onClickHelp(c.findViewById(R.id.tmpid100));
		FrameLayout help = (FrameLayout) c.findViewById(R.id.help_container);
		assertEquals(1, help.getChildCount());
		assertTrue(page((WebView) help.getChildAt(0)).contains("Vysvětlivky – Horní Domky"));
	}

	@Test
	public void parkingShowsThePageWithItsSizes() throws Exception {
		PraktickeInfoActivity p = prakticke();
		p.onClickParking(null);
		ParkingActivity pa = next(p, ParkingActivity.class);
		String html = page((WebView) pa.findViewById(R.id.webview));
		assertTrue(html.contains("Parkoviště Horní Domky"));
		assertTrue(html.contains("width=\"102\""));
		assertFalse(html.contains("${"));
	}

	static String[] row(SkibusActivity s, int i) {
		ViewGroup r = (ViewGroup) ((ViewGroup) s.findViewById(R.id.skibus_container)).getChildAt(i);
		return new String[] { ((TextView) r.findViewById(R.id.skibusrow_label)).getText().toString(),
				((TextView) r.findViewById(R.id.skibus_row1)).getText().toString(),
				((TextView) r.findViewById(R.id.skibus_row2)).getText().toString(),
				((TextView) r.findViewById(R.id.skibus_row3)).getText().toString() };
	}

	@Test
	public void skibusShowsNextThreeConnectionsBothWaysAndPickedTime() throws Exception {
		PraktickeInfoActivity p = prakticke();
		p.onClickSkibus(null);
		SkibusActivity s = next(p, SkibusActivity.class);
		s.onTimeSet(null, 9, 0);
		assertEquals("09:00", text(s, R.id.skibus_bottom_time));
		assertEquals("2", text(s, R.id.skibusLinka1));
		assertEquals(3, ((ViewGroup) s.findViewById(R.id.skibus_container)).getChildCount());
		assertEquals("Rokytnice, náměstí 9:15 11:45 14:15", String.join(" ", row(s, 0)));

		s.onClickSmer(null);
		assertEquals("Horní Domky, lanovka 12:30 15:00 17:00", String.join(" ", row(s, 0)));

		s.onClickTime(null);
		TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
		d.updateTime(16, 0);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("16:00", text(s, R.id.skibus_bottom_time));
		assertEquals("Horní Domky, lanovka 17:00 8:30 12:30", String.join(" ", row(s, 0)));

		// a direction with one connection only: the columns and headers it cannot fill stay empty
		java.lang.reflect.Field back = DataSource.class.getDeclaredField("skibusByTimeZpet");
		back.setAccessible(true);
		ArrayList<?> connections = (ArrayList<?>) back.get(MainActivity.dataSource());
		connections.subList(1, connections.size()).clear();
		s.onTimeSet(null, 9, 0);
		assertEquals(3, ((ViewGroup) s.findViewById(R.id.skibus_container)).getChildCount());
		assertEquals("Horní Domky, lanovka 8:30  ", String.join(" ", row(s, 0)));
		assertEquals("", text(s, R.id.skibusLinka2));
	}

	@Test
	public void nextConnectionsKeepTimeOrderAndFillUpFromTheStartOfTheDay() throws Exception {
		startApp();
		DataSource ds = MainActivity.dataSource();
		SimpleDateFormat hm = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
		ArrayList<DataSource.SkibusRow> r = ds.getSkibusNextSpoje(DataSource.SMER_TAM, hm.parse("11:45"), 3);
		assertEquals("11:45 14:15 16:30", r.get(0).data.get(0) + " " + r.get(1).data.get(0) + " " + r.get(2).data.get(0));
		r = ds.getSkibusNextSpoje(DataSource.SMER_TAM, hm.parse("17:00"), 2);
		assertEquals("7:45 9:15", r.get(0).data.get(0) + " " + r.get(1).data.get(0));
	}

	@Test
	public void priceListHtmlForEachTicketTypeEscapesTheServersRows() throws Exception {
		startApp();
		DataSource ds = MainActivity.dataSource();
		String den = ds.getHTMLCenik(true, true, CenikActivity.JizdenkaTyp.Jednoden);
		assertTrue(den.contains("Celodenní &amp; večerní &lt;A1&gt;"));
		assertEquals(3, den.split("<tr height=\"41\"").length - 1);
		String vice = ds.getHTMLCenik(true, false, CenikActivity.JizdenkaTyp.Viceden);
		assertEquals(5, vice.split("<tr height=\"41\"").length - 1);
		assertTrue(vice.contains(">1200<"));
		String jizda = ds.getHTMLCenik(true, true, CenikActivity.JizdenkaTyp.Jednojizda);
		// A1 has two prices: the second is a row of its own, its empty point count shown as "-"
		assertTrue(jizda.contains(">zpáteční<") && jizda.contains(">-<"));
		assertTrue(jizda.contains("data:image/png;base64,iVBOR"));
		String body = ds.getHTMLCenik(true, true, CenikActivity.JizdenkaTyp.Bodova);
		assertEquals(3, body.split("<tr height=\"41\"").length - 1);
		assertTrue(body.contains(">2000<"));
	}

	@Test
	public void parkingHtmlFillsSizesForLargeAndSmallScreens() throws Exception {
		startApp();
		DataSource ds = MainActivity.dataSource();
		String large = ds.getHtmlParkovani(true, true);
		assertTrue(large.contains("margin:40px 0") && large.contains("width=\"300\"") && large.contains("font-size:20px"));
		String studenov = ds.getHtmlParkovani(false, false);
		assertTrue(studenov.contains("Parkoviště Studenov") && studenov.contains("width=\"100\"") && studenov.contains("margin:0px 0"));
		assertFalse(large.contains("${") || studenov.contains("${"));
	}
}

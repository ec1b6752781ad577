/*
 * Opens the map, lifts and slopes screens the way a user does, from the main screen through
 * PraktickeInfoActivity. It checks the rows built from the server's data, the eye buttons that
 * hide map layers and the arrows that fold sections. The map test also recreates the screen in
 * landscape and back in portrait, to check that hidden layers and folded sections are restored.
 */
package cz.galrirex.skiroky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The resort map, lifts and slopes screens. */
public class MapyTest extends AppTestBase {

	/**
	 * Each call starts a new app and taps through to the chosen screen, and any type other than
	 * MapaActivity or LanovkyActivity opens the slopes screen.
	 */
	static <T extends Activity> ActivityController<T> open(Class<T> type) throws Exception {
		MainActivity a = startApp();
		a.onClickPraktickeInfo(null);
		PraktickeInfoActivity p = next(a, PraktickeInfoActivity.class);
		if (type == MapaActivity.class) p.onClickMapa(null);
		else if (type == LanovkyActivity.class) p.onClickLanovky(null);
		else p.onClickSjezdovky(null);
		// Returns the controller rather than the activity, so a test can recreate the screen.
		return Robolectric.buildActivity(type, shadowOf(p).getNextStartedActivity()).setup();
	}

	static int res(View iw) {
		// Images are compared by the drawable resource they were created from.
		return shadowOf(((ImageView) iw).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void mapLegendEyesAndArrowsKeepStateOverRotation() throws Exception {
		ActivityController<MapaActivity> c = open(MapaActivity.class);
		MapaActivity m = c.get();
		ViewGroup blue = (ViewGroup) m.findViewById(R.id.prakticke_mapa_sjezd1_cont);
		assertEquals(5, blue.getChildCount());
		assertEquals("1a", text(blue.getChildAt(1), R.id.mapaSjezdRow_num));
		assertEquals("Dřevařská", text(((ViewGroup) m.findViewById(R.id.prakticke_mapa_sjezd3_cont)).getChildAt(0), R.id.mapaSjezdRow_title));
		assertEquals(6, ((ViewGroup) m.findViewById(R.id.prakticke_mapa_lanovky_cont2)).getChildCount());

		View eye = m.findViewById(R.id.praticke_mapa_eye0);
		// The first eye hides map layer 0 and the slopes section, and swaps its own image for the
		// hidden one.
		m.onClickEye(eye);
		assertEquals(View.INVISIBLE, m.findViewById(R.id.praticke_mapa_mapa0).getVisibility());
		assertEquals(View.GONE, m.findViewById(R.id.prakt_mapa_section_sjezdovky).getVisibility());
		assertEquals(R.drawable.oko_schovany_, res(eye));

		View header = (View) m.findViewById(R.id.prakticke_mapa_lanovky_cont1).getParent();
		// The section header is the sibling just before the lifts list in their shared parent,
		// found by index.
		header = ((ViewGroup) header).getChildAt(((ViewGroup) header).indexOfChild(m.findViewById(R.id.prakticke_mapa_lanovky_cont1)) - 1);
		m.onClickSubsectionArrow(header);
		assertEquals(View.GONE, m.findViewById(R.id.prakticke_mapa_lanovky_cont1).getVisibility());

		// Changing the qualifier and recreating plays a rotation, and layer 0 must come back
		// hidden while layer 1 stays shown.
		RuntimeEnvironment.setQualifiers("+land");
		m = c.recreate().get();
		assertEquals(View.INVISIBLE, m.findViewById(R.id.praticke_mapa_mapa0).getVisibility());
		assertEquals(View.VISIBLE, m.findViewById(R.id.praticke_mapa_mapa1).getVisibility());
		assertNull(m.findViewById(R.id.prakt_mapa_section_sjezdovky)); // the landscape layout is the map alone
		RuntimeEnvironment.setQualifiers("+port");
		m = c.recreate().get();
		// Back in portrait, the slopes section is still folded away, so its state outlived the
		// landscape layout that has no such view.
		assertEquals(View.GONE, m.findViewById(R.id.prakt_mapa_section_sjezdovky).getVisibility());
	}

	@Test
	public void liftsShowARowPerLiftWithStateEyeAndHelp() throws Exception {
		LanovkyActivity l = open(LanovkyActivity.class).get();
		ViewGroup rows = (ViewGroup) l.findViewById(R.id.praticke_lanovky_main_cont);
		// One row per lift, and A3 is the third.
		assertEquals(8, rows.getChildCount());
		View a3 = rows.getChildAt(2);
		assertEquals("A3", text(a3, R.id.prakt_lanrow_title_black));
		assertEquals("Zalomený", text(a3, R.id.prakt_lanrow_title_white));
		assertEquals("tyčový lyžařský vlek", text(a3, R.id.prakt_lanrow_info_typ));
		assertEquals("mimo provoz", text(a3, R.id.prakt_lanrow_info_provoz));
		assertEquals(R.drawable.krizek_, res(a3.findViewById(R.id.prakt_lanrow_provoz_img)));
		assertEquals("čtyřsedačková lanová dráha", text(rows.getChildAt(0), R.id.prakt_lanrow_info_typ));
		assertEquals("v provozu", text(rows.getChildAt(0), R.id.prakt_lanrow_info_provoz));
		assertTrue(((TextView) l.findViewById(R.id.last_update_label)).getText().toString().startsWith("Čas poslední aktualizace: "));

		l.onClickEye(a3.findViewById(R.id.prakt_lanrow_eye));
		// A3's eye hides map layer 2 and folds A3's own subsection.
		assertEquals(View.INVISIBLE, l.findViewById(R.id.praticke_mapa_mapa2).getVisibility());
		assertEquals(View.GONE, a3.findViewById(R.id.prakt_lanrow_subsection).getVisibility());
		// The first row's arrow folds only its info part.
		l.onClickSubsectionArrow(rows.getChildAt(0).findViewById(R.id.prakt_lanrow_subsectionheader));
		assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.prakt_lanrow_infosubsection).getVisibility());

		l.onClickHelp(null);
		// Help shows an overlay in the same activity rather than starting HelpAct.
		assertEquals(View.VISIBLE, l.findViewById(R.id.help_container).getVisibility());
		assertEquals(R.drawable.lanovky_info_image_domky_, res(l.findViewById(R.id.help)));
	}

	@Test
	public void slopesShowDifficultyColourAndState() throws Exception {
		SjezdovkyActivity s = open(SjezdovkyActivity.class).get();
		ViewGroup rows = (ViewGroup) s.findViewById(R.id.praticke_sjezdovky_main_cont);
		assertEquals(12, rows.getChildCount());
		assertEquals("lehká", text(rows.getChildAt(0), R.id.prakt_lanrow_info_obtiznost));
		assertEquals("otevřena", text(rows.getChildAt(0), R.id.prakt_lanrow_info_provoz));
		assertEquals("zavřena", text(rows.getChildAt(4), R.id.prakt_lanrow_info_provoz));
		assertEquals("těžká", text(rows.getChildAt(9), R.id.prakt_lanrow_info_obtiznost));
		// typ 4 is out of 1..3 and is clamped to the hardest
		assertEquals("těžká", text(rows.getChildAt(11), R.id.prakt_lanrow_info_obtiznost));
		// The clamped row also gets the black circle icon of the hardest grade.
		assertEquals(R.drawable.mapa_kolecko_cerne_, res(rows.getChildAt(11).findViewById(R.id.mapaSjezdRow_ico)));
		assertEquals("510 m", text(rows.getChildAt(1), R.id.prakt_lanrow_info_delka));
	}
}

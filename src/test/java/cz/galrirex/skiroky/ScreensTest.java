package cz.galrirex.skiroky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Weather, webcams, news, news detail and contacts, each opened from the main screen. */
public class ScreensTest extends AppTestBase {

	@Test
	public void weatherShowsAColumnPerForecastDay() throws Exception {
		MainActivity a = startApp();
		a.onClickPocasi(null);
		PocasiActivity p = next(a, PocasiActivity.class);
		LinearLayout cols = (LinearLayout) p.findViewById(R.id.pocasi_v_scrollview_content);
		assertEquals(6 + 5, cols.getChildCount()); // six days, separators between them
		View first = cols.getChildAt(0);
		SimpleDateFormat sdf = new SimpleDateFormat("dd. MM. yyyy", Locale.getDefault());
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		assertEquals(sdf.format(new Date()), text(first, R.id.pocasicol_datum));
		assertEquals("jasno", text(first, R.id.pocasicol_jasno));
		assertEquals(String.format("%.1f/%.1f", -2.0f, -7.5f), text(first, R.id.pocasicol_tepl));
		assertEquals("-3,5 °C", text(p, R.id.pocasi_toptable_teplota));
		assertEquals("85", text(p, R.id.pocasi_toptable_snih));
		assertEquals("prachový", text(p, R.id.main_pocasi_typsnehu));
		assertTrue(text(p, R.id.main_pocasi_last_akt).startsWith(p.getString(R.string.posledni_aktualizace)));
	}

	@Test
	public void webcamsShowTheCamsOfTheExportWithPicturesAndVideo() throws Exception {
		MainActivity a = startApp();
		a.onClickPanorama(null);
		final PanoramaActivity p = next(a, PanoramaActivity.class);
		final GridView grid = (GridView) p.findViewById(R.id.panorama_content);
		waitFor(() -> grid.getChildCount() == 3 && ((ImageView) grid.getChildAt(1).findViewById(R.id.panoramaItemPhoto)).getDrawable() != null);
		View cam = grid.getChildAt(0);
		assertEquals("Horní Domky", text(cam, R.id.panoramaItemTitle));
		assertEquals("1050 m nad mořem", text(cam, R.id.panoramaItemSubbitle));
		assertEquals(String.format("%.1f °C", -4.5), text(cam, R.id.panoramaItemTeplota));
		BitmapDrawable photo = (BitmapDrawable) ((ImageView) grid.getChildAt(1).findViewById(R.id.panoramaItemPhoto)).getDrawable();
		assertEquals(1280 / 4, photo.getBitmap().getWidth()); // sampled down for the item width
		assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.panoramaItemPlayBtn).getVisibility());
		View play = cam.findViewById(R.id.panoramaItemPlayBtn);
		assertEquals(View.VISIBLE, play.getVisibility());
		p.onClickPlay(play);
		Intent video = shadowOf(p).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("http://www.skiresort.example/video/cam101.mp4", video.getDataString());
		assertEquals("video/mp4", video.getType());

		// rows recycled while a picture downloads: it lands in the row that shows its cam now
		PanoramaAdapter adapter = (PanoramaAdapter) grid.getAdapter();
		DataSource.PanoramaRec studenov = MainActivity.dataSource().getPanoramaArray().get(2), domky = MainActivity.dataSource().getPanoramaArray().get(0);
		studenov.cam_id += "-nova"; // a picture not cached yet
		final View first = adapter.getView(2, null, grid), now = adapter.getView(2, null, grid);
		adapter.getView(0, first, grid);
		waitFor(() -> photo(now) != null && photo(first) != null && !studenov.isLoadingImage);
		assertEquals(MainActivity.getCachedBitmap(studenov.getCacheKey()).getHeight(), photo(now).getHeight());
		assertEquals(MainActivity.getCachedBitmap(domky.getCacheKey()).getHeight(), photo(first).getHeight());
	}

	static android.graphics.Bitmap photo(View row) {
		return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.panoramaItemPhoto)).getDrawable()).getBitmap();
	}

	@Test
	public void newsShowFirstCategoryThenAnotherAndNodataForEmpty() throws Exception {
		MainActivity a = startApp();
		a.onClickNovinky(null);
		final NovinkyActivity n = next(a, NovinkyActivity.class);
		final LinearLayout rows = (LinearLayout) n.findViewById(R.id.novinky_content_container);
		waitFor(() -> rows.getChildCount() > 0);
		assertEquals("Lyžování", text(n, R.id.novinky_kategorie_label));
		assertEquals(2, rows.getChildCount());
		assertEquals("16. 12. 2025", text(rows.getChildAt(0), R.id.novinky_row_title));
		assertEquals("Zahájení sezóny", text(rows.getChildAt(0), R.id.novinky_row_text));
		assertEquals(R.drawable.novinky_ikona_01_, shadowOf(((ImageView) rows.getChildAt(0).findViewById(R.id.novinky_row_icon)).getDrawable()).getCreatedFromResId());
		assertNotNull(n.findViewById(10000001)); // the banner

		n.onClickChooseCategory(null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		waitFor(() -> "Snowpark".equals(text(n, R.id.novinky_kategorie_label)) && rows.getChildCount() == 1);
		assertEquals("Snowpark otevřen", text(rows.getChildAt(0), R.id.novinky_row_text));

		n.onClickChooseCategory(null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 4, 4);
		waitFor(() -> "Gastronomie".equals(text(n, R.id.novinky_kategorie_label)));
		assertEquals(n.getString(R.string.nodata), ((TextView) rows.getChildAt(0)).getText().toString());
	}

	@Test
	public void newsDetailShowsTextsAndDownloadedPicture() throws Exception {
		MainActivity a = startApp();
		a.onClickNovinky(null);
		NovinkyActivity n = next(a, NovinkyActivity.class);
		final LinearLayout rows = (LinearLayout) n.findViewById(R.id.novinky_content_container);
		waitFor(() -> rows.getChildCount() > 0);
		n.onClickRow(rows.getChildAt(0));
		NewsDetailActivity d = next(n, NewsDetailActivity.class);
		final ImageView img = (ImageView) d.findViewById(R.id.newsdetail_image);
		waitFor(() -> img.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) img.getDrawable()).getBitmap() != null);
		assertEquals("Zahájení sezóny", text(d, R.id.newsdetail_title));
		assertEquals("Lanovka Horní Domky jezdí od soboty.", text(d, R.id.newsdetail_text));
		assertEquals("16. 12. 2025", text(d, R.id.newsdetail_date));
		assertEquals(View.VISIBLE, img.getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.progressBar).getVisibility());
	}

	@Test
	public void contactsListTheEntriesAndAddThemToContacts() throws Exception {
		MainActivity a = startApp();
		a.onClickKontakt(null);
		KontaktActivity k = next(a, KontaktActivity.class);
		ViewGroup rows = (ViewGroup) k.findViewById(R.id.kontakty_container);
		assertEquals(5, rows.getChildCount());
		assertEquals("Telefon", text(rows.getChildAt(0), R.id.kontaktrow_label));
		assertEquals("+420 481 523 001", text(rows.getChildAt(0), R.id.kontaktrow_val));
		assertEquals("Pokladna Horní Domky", text(rows.getChildAt(0), R.id.kontaktrow_subval));
		assertEquals(View.GONE, rows.getChildAt(2).findViewById(R.id.kontaktrow_subval).getVisibility());
		k.onClickAddContacts(null);
		Intent add = shadowOf(k).getNextStartedActivity();
		assertEquals("+420481523001", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		assertEquals("+420602100200", add.getStringExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE));
		assertEquals("LD Lysá Hora", add.getStringExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE));
		assertEquals("+420481523002", add.getStringExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE));
		assertEquals("Fax", add.getStringExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE));
		assertEquals("info@skiresort.example", add.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
		assertEquals("www.skiresort.example", add.getStringExtra(ContactsContract.Intents.Insert.NOTES));
	}
}

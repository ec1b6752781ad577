/*
 * Drives the contest screens end to end against the local server: the form checks, the registered
 * flags kept in MainActivity's preferences, and the Nikon entry with its photo picking, resizing
 * and upload. Gallery is a test content provider whose static fields decide what the next pick
 * returns. fivePhotos fills Nikon2Act's static photo list, which later steps read and change. The
 * tests clear the preferences themselves to reach the server's own refusal of a repeated e-mail,
 * and deletePhoto asks the server which uploaded photos it still holds.
 */
package cz.galrirex.skiroky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Calendar;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The contests page, Skipass registration, the Nikon photo contest, back during an upload. */
public class ContestsTest extends AppTestBase {

	/**
	 * nanoTime makes the address new on each run, so the server, which refuses an e-mail entered
	 * before, accepts the first registration.
	 */
	static final String MAIL = "tester" + System.nanoTime() + "@skiresort.example";

	/** The gallery's part: a content provider answering the picked picture's path and data. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider itself, so the test sets these fields
		 * before each pick.
		 */
		static File picture;
		/**
		 * When true, query answers with no row, as for an item the gallery does not know.
		 */
		static boolean empty;
		/**
		 * Kept so the test can check that the app closed the cursor it was given.
		 */
		static Cursor last;

		@Override public boolean onCreate() { return true; }

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			if (!empty) c.addRow(new Object[] { picture.getAbsolutePath() });
			return last = c;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override public String getType(Uri uri) { return "image/jpeg"; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	static void jpeg(File f, int w, int h) throws Exception {
		try (FileOutputStream out = new FileOutputStream(f)) {
			// A blank bitmap at quality 90 gives a small file whatever its size, so the test
			// appends bytes where it needs a heavy file.
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	static SoutezeActivity souteze() throws Exception {
		MainActivity a = startApp();
		a.onClickSouteze(null);
		return next(a, SoutezeActivity.class);
	}

	static String dialogText() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Gives empty text for no dialog or a dismissed one, so waitFor conditions built on
		// startsWith never meet null.
		return d == null || !d.isShowing() ? "" : shadowOf(d).getMessage().toString();
	}

	/** Asks the stand-in directly (through the proxy) to delete a photo: error 0 when it held it. */
	static String deletePhoto(String id) throws Exception {
		URL u = new URL("http://skiresort.example/json/api-soutez-delete.php?id=" + id);
		// The server answers a JSON array whose first object carries error_code as a string.
		return new JSONArray(new String(u.openStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject(0).getString("error_code");
	}

	@Test
	public void contestsPageSwitchesPagesAndOpensRules() throws Exception {
		SoutezeActivity s = souteze();
		s.onClickHelp(null);
		// Before any page is picked, help opens nikon_info.html, the same action Nikon2Act uses
		// later.
		Intent help = shadowOf(s).getNextStartedActivity();
		assertEquals("nikon_info.html", help.getAction());
		s.onClickSkipas(null);
		assertEquals("Další slosování proběhne:\n01.04.2014", text(s, R.id.slosovani_t));
		s.onClickHelp(null);
		help = shadowOf(s).getNextStartedActivity();
		HelpAct h = Robolectric.buildActivity(HelpAct.class, help).setup().get();
		// The help page arrives through loadData as Base64, so it is decoded before the text
		// check.
		String page = new String(Base64.getDecoder().decode(shadowOf(h.ww).getLastLoadData().data), StandardCharsets.UTF_8);
		assertTrue(page.contains("Soutěž Skipas – pravidla"));
		s.onClickNikon(null);
		assertTrue(s.findViewById(R.id.nikon01_img) != null);
	}

	static void form(Activity s, String name, String mail, boolean consent) {
		((EditText) s.findViewById(R.id.nikon_jmeno)).setText(name);
		((EditText) s.findViewById(R.id.nikon_mail)).setText(mail);
		((CheckBox) s.findViewById(R.id.nikoncheck)).setChecked(consent);
	}

	@Test
	public void skipassFormChecksThenRegistersOnceOnly() throws Exception {
		SoutezeActivity s = souteze();
		s.onClickSkipas(null);
		// Each call gets one field wrong while the others stay valid: a one-word name, "a@b", an
		// address with no dot in its domain, then no consent; the toasts show the order in which
		// onClickOdeslat checks them.
		form(s, "Jan", MAIL, true);
		s.onClickOdeslat(null);
		assertEquals("Vyplňte prosím své jméno", ShadowToast.getTextOfLatestToast());
		form(s, "Jan Novák", "a@b", true);
		s.onClickOdeslat(null);
		assertEquals("Vyplňte prosím svůj email", ShadowToast.getTextOfLatestToast());
		form(s, "Jan Novák", "jan@novak", true);
		s.onClickOdeslat(null);
		assertEquals("Vyplňte prosím email ve správném tvaru", ShadowToast.getTextOfLatestToast());
		form(s, "Jan Novák", MAIL, false);
		s.onClickOdeslat(null);
		assertEquals("Zaškrtněte prosím souhlas s pravidly soutěže", ShadowToast.getTextOfLatestToast());

		form(s, "Jan Novák", MAIL, true);
		s.onClickOdeslat(null);
		// The toast shows at once, and the dialog follows only when the background request
		// returns, hence waitFor.
		assertEquals("Probíhá registrace...", ShadowToast.getTextOfLatestToast());
		waitFor(() -> dialogText().startsWith("Registrace do soutěže Skipass"));
		assertEquals("Registrace do soutěže Skipass proběhla úspěšně.", dialogText());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		s.onClickOdeslat(null);
		// With the stored flag set, the form is refused by a toast at once, with no dialog to wait
		// for.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("již byla v minulosti provedena"));
		// the Nikon contest keeps its own flag
		s.onClickVstupZde(null);
		// The Skipass flag does not block the Nikon entry, which still opens Nikon2Act.
		assertEquals(Nikon2Act.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());

		// the flag gone (a test's own call), the stand-in still refuses the same e-mail
		MainActivity.getPrefs().edit().clear().commit();
		// With the local flag cleared, the request reaches the server, which refuses the repeated
		// e-mail.
		s.onClickOdeslat(null);
		waitFor(() -> dialogText().startsWith("Registrace se nezdařila"));
		assertEquals("Registrace se nezdařila.\nSoutěže se lze zúčastnit pouze jednou.", dialogText());
	}

	/**
	 * Five photos into Nikon2Act: camera, gallery, camera..., one removed and added again, the
	 * screen recreated while the camera takes one.
	 */
	static Nikon2Act fivePhotos(SoutezeActivity s) throws Exception {
		s.onClickVstupZde(null);
		// The controller is kept so the screen can be recreated mid-capture below.
		ActivityController<Nikon2Act> screen = Robolectric.buildActivity(Nikon2Act.class, shadowOf(s).getNextStartedActivity()).setup();
		Nikon2Act n = screen.get();
		while (shadowOf(n).getNextStartedActivityForResult() != null); // the starts so far
		ComponentName camera = new ComponentName("com.example.camera", "Camera");
		shadowOf(n.getPackageManager()).addActivityIfNotPresent(camera);
		IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		capture.addCategory(Intent.CATEGORY_DEFAULT);
		// An activity answering ACTION_IMAGE_CAPTURE in category DEFAULT lets the capture intent
		// resolve in the shadow package manager.
		shadowOf(n.getPackageManager()).addIntentFilterForActivity(camera, capture);
		Gallery.picture = new File(n.getCacheDir(), "gallery.jpg");
		jpeg(Gallery.picture, 640, 480);
		try (FileOutputStream out = new FileOutputStream(Gallery.picture, true)) {
			// The 640 × 480 picture stays decodable while the file grows past 300000 bytes.
			out.write(new byte[300001]); // a small picture in a file over 300000 bytes
		}
		Robolectric.setupContentProvider(Gallery.class, "gallery.test");

		// an item the gallery has no row for adds nothing, and its cursor is closed
		Gallery.empty = true;
		n.onClickVybrat(null);
		shadowOf(n).receiveResult(shadowOf(n).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/images/9")));
		// The app must close the cursor even when it holds no row.
		assertTrue(Gallery.last.isClosed());
		assertEquals(0, Nikon2Act.photos.size());
		Gallery.empty = false;

		// Zero pairs are gallery picks and the others are camera shots of that size. The steps are
		// 1600×1200, gallery, 800×600, gallery, 700×700, then the cross removes the 800×600 shot
		// in slot three and 900×600 is taken. That leaves 1600×1200, gallery, gallery, 700×700,
		// 900×600.
		int[][] sizes = { { 1600, 1200 }, { 0, 0 }, { 800, 600 }, { 0, 0 }, { 700, 700 }, { 900, 600 } };
		for (int i = 0; i < sizes.length; i++) {
			if (i == 5) // the cross removes the third photo, a new one takes its place
				n.onClickCross(((ViewGroup) n.findViewById(R.id.ngr2)).findViewById(R.id.imageCross));
			if (sizes[i][0] > 0) {
				n.onClickFotit(null);
				Intent shot = shadowOf(n).getNextStartedActivityForResult().intent;
				// Recreating between the camera start and its result requires the output path and
				// the static photo list to survive into the new instance.
				if (i == 4) n = screen.recreate().get();
				// Writes the shot where the app asked the camera to put it, the EXTRA_OUTPUT file.
				jpeg(new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), sizes[i][0], sizes[i][1]);
				shadowOf(n).receiveResult(shot, Activity.RESULT_OK, new Intent());
			} else {
				n.onClickVybrat(null);
				Intent pick = shadowOf(n).getNextStartedActivityForResult().intent;
				shadowOf(n).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/images/" + i)));
			}
		}
		return n;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the photos as a phone does
	public void nikonContestUploadsFivePhotosAndRegisters() throws Exception {
		SoutezeActivity s = souteze();
		Nikon2Act n = fivePhotos(s);
		assertEquals("5 / 5", text(n, R.id.ngr_info));
		assertEquals(5, Nikon2Act.photos.size());
		// The 900 × 600 shot is last, so the replacement is appended rather than put back in slot
		// three.
		assertEquals(900, Nikon2Act.photos.get(4).width);
		assertEquals(android.view.View.VISIBLE, n.findViewById(R.id.nikon2dale).getVisibility());
		assertEquals(android.view.View.GONE, n.findViewById(R.id.nikon2buttons).getVisibility());

		n.onClickHelp(null);
		assertTrue(shadowOf(n).getNextStartedActivity().filterEquals(new Intent(n, HelpAct.class).setAction("nikon_info.html")));
		n.onClickContinue(null);
		Nikon3Act f = next(n, Nikon3Act.class);
		f.onClickHelp(null);
		assertTrue(shadowOf(f).getNextStartedActivity().filterEquals(new Intent(f, HelpAct.class).setAction("nikon_info.html")));
		form(f, "Jana Nová", MAIL, true);
		((EditText) f.findViewById(R.id.nikon_year)).setText(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
		f.onClickSend(null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Chybný rok narození"));
		((EditText) f.findViewById(R.id.nikon_year)).setText("1990");
		f.onClickSend(null);
		waitFor(() -> dialogText().startsWith("Registrace"));
		assertEquals("Registrace do Fotosoutěže Nikon proběhla úspěšně.", dialogText());
		assertTrue(MainActivity.getPrefs().getBoolean(MainActivity.P_VOTED2, false));

		// the photo over 1350 px and the file over 300000 bytes were resized before the upload,
		// the small ones went as they are
		Nikon2Act.PhotoRec big = Nikon2Act.photos.get(0), heavy = Nikon2Act.photos.get(1);
		// At 1600 px the first photo is over 1350, and its upload copy is 800 px wide. The gallery
		// file is only 640 px wide but over 300000 bytes, so it too gets a new, lighter file.
		assertNotEquals(big.path, big.path4upload);
		assertEquals(800, BitmapFactory.decodeFile(big.path4upload).getWidth());
		assertNotEquals(heavy.path, heavy.path4upload);
		assertTrue(new File(heavy.path4upload).length() < 300000);
		// Slot four is the 700 × 700 shot, small in both ways, so its own file is sent.
		assertEquals(Nikon2Act.photos.get(3).path, Nikon2Act.photos.get(3).path4upload);
		// the stand-in holds the five photos of the entry
		for (Nikon2Act.PhotoRec p : Nikon2Act.photos) assertEquals("0", deletePhoto(p.info.getString("id")));

		s.onClickVstupZde(null);
		// With P_VOTED2 now set, a new Nikon entry is refused by a toast.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("již byla v minulosti provedena"));

		// a second entry of the same e-mail (flag cleared by the test): the stand-in refuses it and
		// the photos uploaded for it are deleted again
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		MainActivity.getPrefs().edit().clear().commit();
		// Clearing uploadCode makes every photo upload again on the next send.
		for (Nikon2Act.PhotoRec p : Nikon2Act.photos) p.uploadCode = null;
		f.onClickSend(null);
		waitFor(() -> dialogText().startsWith("Registrace se"));
		assertEquals("Registrace se nezdařila.\nSoutěže se lze zúčastnit pouze jednou.", dialogText());
		for (Nikon2Act.PhotoRec p : Nikon2Act.photos) assertEquals("1", deletePhoto(p.info.getString("id")));
		// The refused entry leaves the flag unset.
		assertFalse(MainActivity.getPrefs().getBoolean(MainActivity.P_VOTED2, false));

		// a large file that is no picture fails its upload: the photos sent before it are deleted
		// again, and its failed resize leaves no empty temporary file
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Clearing path4upload as well sends each photo through the resize check again.
		for (Nikon2Act.PhotoRec p : Nikon2Act.photos) p.uploadCode = p.path4upload = null;
		// Slot four becomes 300001 zero bytes, which is over the size limit and so needs a resize,
		// yet is not decodable, so the resize fails.
		try (FileOutputStream out = new FileOutputStream(Nikon2Act.photos.get(3).path)) {
			out.write(new byte[300001]);
		}
		f.onClickSend(null);
		waitFor(() -> dialogText().startsWith("Registrace se"));
		assertEquals("Registrace se nezdařila, nepodařilo se odeslat fotografie.", dialogText());
		// Slots one to three went up before slot four failed, and error 1 shows the app removed
		// them from the server.
		for (int i = 0; i < 3; i++) assertEquals("1", deletePhoto(Nikon2Act.photos.get(i).info.getString("id")));
		for (File t : new File(Environment.getExternalStorageDirectory(), "Android/data/" + f.getPackageName()).listFiles())
			assertTrue(t.length() > 0);
	}

	@Test
	public void backDuringAnUploadWarnsThenLeavesOnASecondPress() throws Exception {
		SoutezeActivity s = souteze();
		MainActivity a = MainActivity.instance;
		// The server is stopped so a plain socket can take its port.
		stopStub();
		// a server that takes the request and never answers keeps the upload running
		try (ServerSocket silent = new ServerSocket(port(), 50, java.net.InetAddress.getByName("127.0.0.1"))) {
			a.startUploadSkipass("Jan Novák", MAIL);
			// Waits until the upload runs on its background thread before pressing back.
			waitFor(a::uploadInProgress);
			a.onBackPressed();
			assertEquals("Registrace do soutěže stále probíhá. Stiskněte znovu pro ukončení aplikace.", ShadowToast.getTextOfLatestToast());
			assertFalse(a.isFinishing());
			a.onBackPressed();
			assertTrue(a.isFinishing());
		} finally {
			// Restarts the server for the tests that follow, whatever the outcome.
			startStub();
		}
	}
}

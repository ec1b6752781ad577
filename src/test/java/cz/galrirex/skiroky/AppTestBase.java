/*
 * Test base that makes sure a local HTTP server from stubs/ listens on the port named by the
 * http.proxyPort property, then drives the app under Robolectric. startStub runs once per test
 * class and reuses a server that already answers. waitFor pumps the main looper while background
 * work finishes. Subclasses chain startApp, a click handler and then next to walk the app screen
 * by screen, reading views with text.
 */
package cz.galrirex.skiroky;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the stand-in server of stubs/ (the JVM's proxy setting points the app's URLs at it) and
 * the app from its launcher activity, as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * Set only when startStub launched the process itself, and stopStub needs it non-null.
	 */
	static Process stub;

	static int port() {
		// Integer.getInteger yields null when the property is unset, and unboxing that here
		// throws, so the build must set http.proxyPort.
		return Integer.getInteger("http.proxyPort");
	}

	static boolean stubUp() {
		try (Socket s = new Socket("127.0.0.1", port())) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@BeforeClass
	public static void startStub() throws Exception {
		if (stubUp()) return;
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		stub = new ProcessBuilder(java, "stubs/SkiResortStub.java", String.valueOf(port()))
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		final Process p = stub;
		Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
		// Waits at most 300 × 100 ms, about 30 s, and returns without failing if the server never
		// answers; the tests' own assertions then report it.
		for (int i = 0; i < 300 && !stubUp(); i++) Thread.sleep(100);
	}

	static void stopStub() throws Exception {
		stub.destroy();
		stub.waitFor();
	}

	/** Runs the main looper until the condition holds (background threads post to it). */
	static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
		// Runs up to 400 rounds of 50 ms, about 20 s, and a timeout is not an error here.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The launcher activity after its splash and the initial data load. */
	static MainActivity startApp() throws Exception {
		// the phone's external storage, where the app keeps its bitmap cache and resized photos
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> a.findViewById(R.id.background_holder) != null);
		return a;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** The activity that the given one started, created and resumed. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from, Class<T> type) {
		// getNextStartedActivity takes the intent off the queue, so a second call sees the
		// following start, or null.
		return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
	}
}

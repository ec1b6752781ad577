/*
 * Sends error messages to the Android log under the fixed tag "SKIRoky" and short toasts to the
 * screen of the running MainActivity. Every other level has an empty body, so calling it costs
 * only building its argument. The class keeps no state of its own and reads only
 * MainActivity.instance.
 */
package cz.galrirex.skiroky;

import android.util.Log;
import android.widget.Toast;

public class Logger implements IDebugSwitch {

	// Only errors and toasts produce output; the other levels do nothing.

	public static void verbose(String msg) {
	}

	public static void debug(String msg) {
	}

	public static void info(String msg) {
	}

	public static void error(String msg) {
		Log.e("SKIRoky", msg);
	}

	public static void error(Throwable msg) {
		// Only toString() is logged, with no stack trace; a null Throwable logs "null".
		Log.e("SKIRoky", "" + msg);
	}

	public static void debug(Exception msg) {
	}

	public static void error(String msg, Throwable e) {
		// The Throwable is joined by string concatenation, so only its toString() is logged, and a
		// null e gives "msg: null".
		Log.e("SKIRoky", msg + ": " + e);
	}

	public static void info(Exception msg) {
	}

	public static void debug(String msg, Exception e) {
	}

	public static void info(String msg, Exception e) {
	}

	public static void debugToast(final String msg) {
	}

	public static void toast(final String msg) {
		// Posted to the UI thread so any thread may call this. It is dropped silently when there
		// is no MainActivity.
		if (MainActivity.instance != null) {
			MainActivity.instance.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(MainActivity.instance, msg,
							Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	public static void lifecycle(final String msg) {
	}

}

/*
 * Compile-time flags, all false, plus the log tag; implementing classes read them as their own
 * constants, and code guarded by a false flag never runs.
 */
package cz.galrirex.skiroky;

public interface IDebugSwitch {

	public static final boolean OFFLINE_DATA = false;
	
	public static final String LOG_TAG = "SKIRoky";
	public static final boolean LOG_NETWORK = false;
	
	public static final boolean VERBOSE = false;

	public static final boolean DEBUG = false;
	public static final boolean DEBUG_TEST = false;
	public static final boolean SIMULATE_SLOW_NET = false;
	public static final boolean DEBUG_SIMULATE_LAST_AKT = false;
	public static final boolean DEBUG_LONG_CACHE = false;
	public static final boolean DEBUG_CONTENTCACHE_OFF = false;
	
}

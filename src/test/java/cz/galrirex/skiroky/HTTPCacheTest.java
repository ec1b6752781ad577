/*
 * Checks HTTPCache, reached through MainActivity.httpCache() after startApp, by writing rows with
 * chosen timestamps and tiers and then reading them back or counting them in the NetCache table.
 * Each test uses its own URL under a path the local server does not know.
 */
package cz.galrirex.skiroky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;

public class HTTPCacheTest extends AppTestBase {

	static final String URL = "http://www.skiresort.example/json/nezname.php?test=";

	static int rows(MainActivity a, String url) {
		// Opens the app's database through DatabaseHelper to count the rows for one URL directly,
		// apart from the cache's own lookup.
		SQLiteDatabase db = new DatabaseHelper(a).getReadableDatabase();
		try (Cursor c = db.rawQuery("SELECT count(*) FROM NetCache WHERE url=?", new String[] { url })) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	@Test
	public void validityFollowsTheTierTimeout() throws Exception {
		startApp();
		HTTPCache cache = MainActivity.httpCache();
		// Forty minutes old is invalid under TIER_POCASI but valid under TIER_CENIKY and
		// TIER_FOREVER. So the TIER_POCASI timeout is under forty minutes, and the TIER_CENIKY one
		// is at least that.
		long fortyMinutesAgo = System.currentTimeMillis() - 40 * 60 * 1000L;
		cache.cacheRequest(URL + "tier", "x".getBytes(), fortyMinutesAgo, ICache.TIER_POCASI);
		HTTPCache.TimedData weather = cache.getCachedRequest(URL + "tier", ICache.TIER_POCASI);
		assertFalse(weather.valid);
		assertTrue(cache.getCachedRequest(URL + "tier", ICache.TIER_CENIKY).valid);
		assertTrue(cache.getCachedRequest(URL + "tier", ICache.TIER_FOREVER).valid);
		// a lookup under another tier leaves an earlier answer as it was
		assertFalse(weather.valid);
		// TIER_IMMEDIATE counts even this row as stale.
		assertFalse(cache.getCachedRequest(URL + "tier", ICache.TIER_IMMEDIATE).valid);
	}

	@Test
	public void staleDataIsReturnedWhenTheNetworkFails() throws Exception {
		startApp();
		HTTPCache cache = MainActivity.httpCache();
		// the stand-in answers 404 for this path, so the download fails
		cache.cacheRequest(URL + "stale", "stare".getBytes(), System.currentTimeMillis() - 3600 * 1000L, ICache.TIER_POCASI);
		HTTPCache.TimedData d = cache.httpReqUtf8(URL + "stale", ICache.TIER_POCASI, true);
		assertEquals("stare", d.utf8data);
		assertFalse(d.valid);
		try {
			cache.httpReq(URL + "nothing", ICache.TIER_POCASI, true);
			throw new AssertionError("no cached data: the failure must reach the caller");
		} catch (java.io.IOException expected) {
		}
	}

	@Test
	public void clearingDropsOldRowsAndKeepsForeverTierUnlessForced() throws Exception {
		MainActivity a = startApp();
		HTTPCache cache = MainActivity.httpCache();
		long old = System.currentTimeMillis() - Tools.daysToMs(20);
		cache.cacheRequest(URL + "old", "x".getBytes(), old, ICache.TIER_POCASI);
		cache.cacheRequest(URL + "forever", "x".getBytes(), old, ICache.TIER_FOREVER);
		// Written with time 0, this row survives both clears, unlike the twenty-day-old ones.
		cache.cacheRequest(URL + "new", "x".getBytes(), 0, ICache.TIER_POCASI);
		cache.clearNetCache(false);
		assertEquals(0, rows(a, URL + "old"));
		assertEquals(1, rows(a, URL + "forever"));
		assertEquals(1, rows(a, URL + "new"));
		cache.clearNetCache(true);
		assertEquals(0, rows(a, URL + "forever"));
		assertEquals(1, rows(a, URL + "new"));
	}
}

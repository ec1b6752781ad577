/*
 * Caches downloaded bytes per URL in a static weak-keyed memory map backed by the NetCache table
 * of an SQLite database, and stores string values under a key and two subkeys in a DATA table.
 * httpReq asks getCachedRequest first, where a tier picks a timeout from TTIMES, and downloads
 * only when nothing is cached or the entry is older than that timeout; with errBack set, the
 * download is written back through cacheRequest. init must run before database use: until then
 * mDatabase is null and the NetCache methods and saveKeyValue skip the database, while finish
 * closes it and sets it back to null. DB_LOCK serialises database access and requestCache guards
 * the memory map.
 */
package cz.galrirex.skiroky;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.WeakHashMap;

import org.json.JSONObject;

public class HTTPCache implements IDebugSwitch, ICache {


	private DatabaseHelper mOpenHelper;
	private SQLiteDatabase mDatabase;
	
	/**
	 * Shared by all database calls of this instance, so a query and a write never interleave on
	 * mDatabase.
	 */
	private Object DB_LOCK = "x";

	private static long _Second = 1000;
	private static long _Minute = 60 * _Second;
	private static long _Hour = 60 * _Minute;
	private static long _Day = 24 * _Hour;
	

	/**
	 * Stored in place of a null subkey because SQL never matches NULL with "=", so rows saved with
	 * null subkeys could not be found or deleted by the key=? AND subkey=? queries.
	 */
	private static final String SUBKEY_NULL = "_null^";
	
	private static long[] TTIMES_DEBUG = new long[] {
		0, 
		10 * _Minute, 
		120 * _Minute, 
		120 * _Minute, 
		_Day * 7, 
		_Day * 7,
		1 * _Second, 
	};
	
	/**
	 * Timeout in ms per tier, indexed by the ICache TIER_ constants; the 0 for tier 0 means never
	 * expiring, because getCachedRequest treats timeoutMs == 0 as always valid.
	 */
	private static long[] TTIMES = new long[] { 
		0, 
		1 * _Day /* day */, 
		30 * _Minute, 
		30 * _Minute, 
		_Day * 7, 
		_Day * 7,
		30 * _Second, 
	};

	private static long[] TTIMES_DEBUG_IMMEDIATE = new long[] {
		_Second /* for 0 */,
		_Second /* for 1 */,
		_Second /* for 2 */, 
		_Second /* for 3 */, 
		_Second /* for 4 */, 
		_Second /* for 5 */,
		1 * _Second /* for 6 */, 
	};


	/**
	 * age is the time the data was stored in ms, or 0 for a fresh download; valid says whether it
	 * is younger than the caller's timeout; online is true only for a download that was not
	 * cached; utf8data is filled only by httpReqUtf8.
	 */
	public static class TimedData {
		public byte[] data;
		public String utf8data;
		public boolean valid;
		public boolean online;
		public long age;
		public String url;
		
		public TimedData(byte[] d, long a, boolean v, boolean online_) {
			this.data = d;
			this.valid = v;
			this.age = a;
			this.online = online_;
		}
	};
	

	/**
	 * Static, so shared by every HTTPCache instance; being weak-keyed, an entry can vanish once
	 * its key string is unreferenced elsewhere, and lookups then fall back to the database.
	 */
	private static WeakHashMap<String, TimedData> requestCache = new WeakHashMap<String, TimedData>();
	
	
	/**
	 * Clears mDatabase before closing, so later calls see null and skip NetCache work; close
	 * failures are ignored.
	 */
	public void finish() {
		SQLiteDatabase db = this.mDatabase;
		this.mDatabase = null;
		if (db != null) {
			try {
				db.close();
			} catch (Exception e) {}
		}
		try {
			this.mOpenHelper.close();
		} catch (Exception e) {}
		this.mOpenHelper = null;
	}
	
	/**
	 * A failure is only logged and leaves mDatabase null, so the cache then works without
	 * persistence.
	 */
	public void init(Activity ctx) throws Exception {
		try {
			this.mOpenHelper = new DatabaseHelper(ctx.getApplicationContext());
			this.mDatabase = this.mOpenHelper.getWritableDatabase();
		} catch (Exception e) {
			Logger.error("checkOrCreateDB()", e);
		}
	}
	
	public TimedData getCachedRequest(String url, int tier) {
		// tier must be 0 to 6, the indexes of TTIMES; any other value throws
		// ArrayIndexOutOfBoundsException.
		return getCachedRequest(url, TTIMES[tier], false);
	}

	/**
	 * Returns a copy of the memory entry, else the first matching NetCache row, else null;
	 * freshOnly affects only the database query. Example: a 30-minute timeout (1,800,000 ms) at
	 * now = 10,000,000 gives stamp_cas 8,200,000, so data stored at 9,000,000 is valid, and data
	 * stored at 8,000,000 comes back with valid false unless freshOnly filtered it out.
	 */
	public TimedData getCachedRequest(String url, long timeoutMs, boolean freshOnly) {
		
		if (MainActivity.instance == null) {
			return null;
		}
		
		TimedData mem = null;
		byte[] data = null;
		long age = 0;
		boolean valid = false;
		
		synchronized (requestCache) {
			mem = requestCache.get(url);
		}
		
		long stamp_cas = System.currentTimeMillis() - timeoutMs;
		
		if (mem != null) {
			
			// Each caller gets its own copy with valid computed against its timeout, since another
			// caller may read or have stored the shared entry under a different tier.
			mem = new TimedData(mem.data, mem.age, mem.age > stamp_cas || timeoutMs == 0, mem.online);
			mem.url = url;
			
		} else {
			
			if (this.mDatabase != null) {
				
				Cursor c = null;
				
				synchronized (this.DB_LOCK) {
					try {
						
						// Filtering in SQL makes a stale row yield null instead of an invalid
						// entry; with timeout 0 nothing is stale, so the plain query is used.
						if (freshOnly && timeoutMs > 0) {
							// only entries newer than the timeout:
							c = this.mDatabase.rawQuery(
									"SELECT data, cas FROM NetCache where url=? and cas > ?",
									new String[] {  url, Long.toString(stamp_cas) }
							);
						} else {
							c = this.mDatabase.rawQuery(
									"SELECT data, cas FROM NetCache where url=?",
									new String[] {  url }
									);
						}
						
						if (c.moveToFirst()) {
							data = c.getBlob(0);
							age = c.getLong(1);
							valid = timeoutMs == 0 || age > stamp_cas;
						}
						
					} catch (Exception e) {
						Logger.error("_getCachedRequest", e);
					} finally {
						try { c.close(); } catch (Exception e) {}
					}
				}
				
				// Only database hits are put into the memory map; the valid flag stored there is
				// recomputed on every later memory hit.
				if (data == null) {
					mem = null;
				} else {
					mem = new TimedData(data, age, valid, false);
					mem.url = url;
					synchronized (requestCache) {
						requestCache.put(url, mem);
					}
				}
			}
		}

		return mem;
	}
	
	
	
	/**
	 * Returns null both when nothing was obtained and when the data is empty.
	 */
	public ByteArrayInputStream httpReqIS(String urlString, int tier, boolean errBack) 
			throws IOException {
		TimedData d = httpReq(urlString, tier, errBack);
		if (d != null && d.data.length > 0) {
			return new ByteArrayInputStream(d.data);
		} else {
			return null;
		}
	}
	
	public TimedData httpReqUtf8(String urlString, int tier, boolean errBack) 
			throws IOException {
		TimedData t = httpReq(urlString, tier, errBack);
		if (t != null && t.data != null) {
			// "utf8" is accepted by Java as an alias of the UTF-8 charset.
			t.utf8data = new String(t.data, "utf8");
		}
		return t;
	}
	
	
	
	/**
	 * A valid cached entry is returned without network access. If the download fails and a stale
	 * entry exists, that entry is returned with valid false; with no entry the IOException
	 * propagates. A null url yields null.
	 */
	public TimedData httpReq(String urlString, int tier, boolean errBack) 
			throws IOException {
		TimedData ret = null;
		if (urlString == null) {
			ret = null;
		} else {
			
			ret = getCachedRequest(urlString, tier);
			if (ret == null || ! ret.valid) {
				
				try {
					
					URL u = new URL(urlString);
					byte[] data = Tools.readStream(u.openStream(), 3000);
					// With errBack the download is stored under this tier stamped with the current
					// time; without it nothing is cached and the result is marked online.
					if (errBack) {
						cacheRequest(urlString, data, 0, tier);
					}
					ret = new TimedData(data, 0, true, ! errBack);
					ret.url = urlString;
					
				} catch (IOException err) {
					if (ret == null) {
						throw err;
					}
				}
			}
		}
		return ret;
	}
	
	
	
	/**
	 * Does nothing, not even the memory update, when the database is closed or the url or data is
	 * null or empty. when 0 means now; the memory map is updated before the row is written, and
	 * CONFLICT_REPLACE overwrites a conflicting row.
	 */
	public void cacheRequest(String urlString, byte[] data, long when, int tier) {
		if (this.mDatabase != null && data != null && data.length >= 1 
				&& urlString != null && urlString.length() >= 1) 
		{
			// blob
			if (when == 0) when = System.currentTimeMillis();
			
			synchronized (requestCache) {
				TimedData v = new TimedData(data, when, true, false);
				v.url = urlString;
				requestCache.put(urlString, v);
			}

			synchronized (this.DB_LOCK) {
				try {
					ContentValues cv = new ContentValues();
					cv.put("url", urlString);
					cv.put("cas", when);
					cv.put("tier", tier);
					cv.put("data", data);
					
					this.mDatabase.insertWithOnConflict("NetCache", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
				} catch (Exception e) {
					Logger.error("cacheRequest", e);
				}
			}
		}
	}
	

	/**
	 * Drops the url from memory and NetCache; database errors are ignored.
	 */
	public void clearCached(String url) {
		synchronized (requestCache) {
			requestCache.remove(url);
		}
		if (this.mDatabase != null) {
			synchronized (this.DB_LOCK) {
				try {
					this.mDatabase.execSQL("DELETE from NetCache WHERE url = ?", new String[] { url });
				} catch (Exception e) {}
			}
		}
	}


	/**
	 * Deletes rows stored more than 14 days ago; without forceAll, rows of TIER_FOREVER are kept.
	 * The memory map is not touched.
	 */
	public void clearNetCache(boolean forceAll) {
		if (this.mDatabase != null) {
			synchronized (this.DB_LOCK) {
				try {
	                if (forceAll) {
	                	this.mDatabase.execSQL("DELETE from NetCache WHERE cas < ?", new String[] { Long.toString(System.currentTimeMillis() - Tools.daysToMs(14)) });
	                } else {
						// non-persistent cache clearing.
						this.mDatabase.execSQL("DELETE from NetCache WHERE cas < ? AND tier <> ?", new String[] { Long.toString(System.currentTimeMillis() - Tools.daysToMs(14)), Integer.toString(TIER_FOREVER) });
	                }
				} catch (Exception e) {
					Logger.error("clearNetCache", e);
				}
			}
		}
	}


	/**
	 * Null subkeys become SUBKEY_NULL so they match rows saved with null subkeys.
	 */
	public void deleteKeyValue(String key, String subkey1, String subkey2) {
		if (subkey1 == null) subkey1 = SUBKEY_NULL;
		if (subkey2 == null) subkey2 = SUBKEY_NULL;
		synchronized (this.DB_LOCK) {
			try {
				this.mDatabase.execSQL("DELETE from DATA WHERE key=? AND subkey=? AND subkey2=?", new String[] { key, subkey1, subkey2 });
			} catch (Exception e) {
				Logger.error("deleteKeyValue", e);
			}
		}
	}
	

	/**
	 * Removes every row with this key, whatever its subkeys.
	 */
	public void deleteKeyValues(String key) {
		synchronized (this.DB_LOCK) {
			try {
				mDatabase.execSQL("DELETE from DATA WHERE key=?", new String[] { key });
			} catch (Exception e) {
				Logger.error("deleteKeyValues", e);
			}
		}
	}

	/**
	 * Removes the rows for key and subkey across all subkey2 values.
	 */
	public void deleteKeyValues(String key, String subkey) {
		if (subkey == null) subkey = SUBKEY_NULL;
		synchronized (this.DB_LOCK) {
			try {
				mDatabase.execSQL("DELETE from DATA WHERE key=? AND subkey=? ", new String[] { key, subkey });
			} catch (Exception e) {
				Logger.error("deleteKeyValues", e);
			}
		}
	}
	
	
	/**
	 * Returns null when no value is stored or it is not valid JSON; the parse error is logged.
	 */
	public JSONObject getSavedValueJSON(String key) {
		String val = getSavedValue(key);
		JSONObject ret = null;
		if (val != null) {
			try {
				ret = new JSONObject(val);
			} catch (Exception e) {
				Logger.error(e);
			}
		}
		return ret;
	}
	
	
	public JSONObject getSavedValueJSON(String key, String subkey1, String subkey2) {
		String val = getSavedValue(key, subkey1, subkey2);
		JSONObject ret = null;
		if (val != null) {
			try {
				ret = new JSONObject(val);
			} catch (Exception e) {
				Logger.error(e);
			}
		}
		return ret;
	}
	

	public String getSavedValue(String key) {
		return getSavedValue(key, null, null);
	}

	public String getSavedValue(String key, String subkey1) {
		return getSavedValue(key, subkey1, null);
	}
	
	/**
	 * Returns the data column of the matching row, or null when there is none or the query fails;
	 * the finally block closes the cursor even after the early returns.
	 */
	public String getSavedValue(String key, String subkey1, String subkey2) {
		Cursor c = null;
		synchronized (this.DB_LOCK) {
			try {
				if (subkey1 == null) subkey1 = SUBKEY_NULL;
				if (subkey2 == null) subkey2 = SUBKEY_NULL;
				c = this.mDatabase.rawQuery(
						"SELECT data FROM DATA where key=? AND subkey=? AND subkey2=?",
						new String[] {  key, subkey1, subkey2 }
						);
				
				if (c.moveToFirst()) {
					return c.getString(0);
				} else {
					return null;
				}
				
			} catch (Exception e) {
				Logger.error("getSavedValue", e);
			} finally {
				try { c.close(); } catch (Exception e) {}
			}
		}
		return null;
	}

	
	public void saveKeyValue(String key, String subkey1, String data) {
		saveKeyValue(key, subkey1, null, data);
	}
	
	public void saveKeyValue(String key, String data) {
		saveKeyValue(key, null, null, data);
	}

	/**
	 * Null subkeys are stored as SUBKEY_NULL, the same value getSavedValue looks for;
	 * CONFLICT_REPLACE replaces a row wherever the table's constraints report a conflict.
	 */
	public void saveKeyValue(String key, String subkey1, String subkey2, String data) {
		if (mDatabase != null) {
			synchronized(this.DB_LOCK) {
				try {
					ContentValues cv = new ContentValues();
					cv.put("key", key);
					if (subkey1 != null) {
						cv.put("subkey", subkey1);
					} else {
						cv.put("subkey", SUBKEY_NULL);
					}
					if (subkey2 != null) {
						cv.put("subkey2", subkey2);
					} else {
						cv.put("subkey2", SUBKEY_NULL);
					}
					cv.put("data", data);
					mDatabase.insertWithOnConflict("DATA", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
				} catch (Exception e) {
					Logger.error("saveKeyValue", e);
				}
			}
		}
	}

}

/*
 * Creates and versions the app's SQLite database. It holds a NetCache table, unique by url and
 * indexed on cas, and a DATA table of text values, unique on key, subkey and subkey2. Any version
 * change drops every table listed in TABLES and creates them again, which discards all stored
 * rows.
 */
package cz.galrirex.skiroky;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper implements Constants, IDebugSwitch {
    
	public static final String DbName = "projectname.db";
	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade, which deletes all existing data.
	 */
	public static final int DbVersion = 1;

    public DatabaseHelper(Context context) {
        super(context, DbName, null, DbVersion);
    }
    
	static final String tableNetCache = "NetCache";
	static final String tableData = "DATA";

    public void onCreate(SQLiteDatabase db) {
    	try {
			db.execSQL(String.format("CREATE TABLE %s (url TEXT, cas INTEGER, tier INTEGER, data BLOB);", tableNetCache));
			// The unique index allows at most one cached row per url.
			db.execSQL(String.format("CREATE UNIQUE INDEX I_NetCache ON %s(url);", tableNetCache));
			db.execSQL(String.format("CREATE INDEX I_NetCache_when ON %s(cas);", tableNetCache));
			db.execSQL(String.format("CREATE TABLE %s (key TEXT, subkey TEXT, subkey2 TEXT, data TEXT);", tableData));
			db.execSQL(String.format("CREATE UNIQUE INDEX I_DATA_ID ON %s(key, subkey, subkey2);", tableData));
    	} catch (Exception e) {
    		Logger.error("DatabaseHelper onCreate()", e);
    	}
    }
    
    /**
     * dropAllTables removes only the tables listed here, so a table missing from this list would
     * survive an upgrade and its CREATE would then fail.
     */
    static final String [] TABLES = new String[] { tableNetCache, tableData };
    
    public void dropAllTables(SQLiteDatabase db) {
    	for (String t : TABLES) db.execSQL("DROP TABLE IF EXISTS " + t);
    }   

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	try {
			dropAllTables(db);
			onCreate(db);
    	} catch (Exception e) {
    		Logger.error("DatabaseHelper onUpgrade()", e);
    	}
    }

}

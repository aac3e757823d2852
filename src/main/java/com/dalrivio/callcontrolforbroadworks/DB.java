/*
 * Keeps a single SQLiteOpenHelper for one table of favorites that has an autoincrement id, a
 * favorite id, a type and a sort name. getInstance creates the helper once and refreshes the
 * shared writable handle on every call. Every query method works through that handle and first
 * checks that it is open. The read methods filter on the enterprise-contact type. Errors are
 * logged rather than thrown, so callers get null or 0 back.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Locale;

class DB extends SQLiteOpenHelper {

    static
    private final String TAG = MainActivity.TAG_PREFIX + DB.class.getSimpleName();

    private static final String kDatabaseName = "directories.db";
    /**
     * Raising this number makes onUpgrade run, and onUpgrade discards every stored favorite.
     */
    private static final int kDatabaseVersion = 2156;

    // Tables
    public static final String A_id = "_id";
    public static final String kFavoritesPhoneList_table = "FavoritesPhoneList";

    // Favorites Tables
    private static final String kFavoritesPhoneList_create =
            "CREATE TABLE IF NOT EXISTS %s (" +
                    A_id +" integer primary key autoincrement, " +
                    "favorite_id text not null, " +
                    "favorite_type text not null, " +
                    "favorite_sortname text not null );";

    /**
     * Shared handle used by all query methods; getInstance sets it, so it is null until
     * getInstance has been called.
     */
    private SQLiteDatabase mDB = null;

    /**
     * Private so that instances can only be made through getInstance.
     */
    private DB(Context context)
    {
        super(context, kDatabaseName, null, kDatabaseVersion);
    }

    private static DB mInstance;

    /**
     * Synchronized so that concurrent first calls cannot create two helpers. The application
     * context is kept so no Activity is held. getWritableDatabase creates or upgrades the file on
     * first use, and afterwards returns the helper's open database.
     */
    public static synchronized DB getInstance(Context context) {

        if (mInstance == null) {
            mInstance = new DB(context.getApplicationContext());
        }
        mInstance.mDB = mInstance.getWritableDatabase();

        return mInstance;
    }

    /**
     * Called only when the database file has no schema yet. The %s in the template is filled with
     * the table name, and IF NOT EXISTS lets onUpgrade reuse this method after it drops the table.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        Log.d(TAG, "onCreate():  Creating database");
        // Create Tables
        db.execSQL(String.format(kFavoritesPhoneList_create, kFavoritesPhoneList_table));
    }

    /**
     * Upgrades do not migrate anything: the table is dropped and rebuilt empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Log.d(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS " + kFavoritesPhoneList_table);
        onCreate(db);
    }

    /**
     * onConfigure runs before onCreate and onUpgrade, so the locale is in place before any table
     * is built.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        Log.d(TAG, "onConfigure():");

        super.onConfigure(db);

        db.setLocale(Locale.GERMANY);
    }

    /**
     * Deletes every row, then removes this table's entry from sqlite_sequence so that new
     * autoincrement ids start again from 1.
     */
    public void clear() {
        Log.d(TAG, "clear(FavoritesPhoneList), table: " + kFavoritesPhoneList_table);
        try {
            if(mDB != null && mDB.isOpen()) {
                mDB.delete(kFavoritesPhoneList_table, null, null);
                mDB.delete("sqlite_sequence", "name='" + kFavoritesPhoneList_table + "'", null);
            }
            else{
                Log.e(TAG, "clear(FavoritesPhoneList) - db null or not open....");
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "IllegalArgumentException: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException: " + e.getMessage());
        } catch (SQLException e) {
            Log.e(TAG, "SQLException: " + e.getMessage());
        }
    }

    ///Getting active favorites
    public Cursor get_favorites() {
        Log.d(TAG, "get_favorites()");

        Cursor c = null;
        try {
            if(mDB != null && mDB.isOpen()) {
                // Returns only rows whose type is kEnterpriseContactType, sorted by name without
                // regard to case. The caller owns the cursor and must close it, and gets null when
                // the database is not open or the query throws.
                String[] colsToReturn = {A_id, "favorite_id", "favorite_type", "favorite_sortname"};
                String where = "favorite_type= ?";
                String[] whereArgs = {"kEnterpriseContactType"};
                String orderBy = "favorite_sortname COLLATE NOCASE";
                c = mDB.query(kFavoritesPhoneList_table, colsToReturn, where, whereArgs, null, null, orderBy);
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "IllegalArgumentException: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException: " + e.getMessage());
        } catch (SQLException e) {
            Log.e(TAG, "SQLException: " + e.getMessage());
        }
        return c;
    }

    /**
     * Uses the same type filter as get_favorites, counts the rows of a cursor and closes it. A
     * closed database or an error also gives 0, which cannot be told apart from an empty table.
     */
    public int get_favorites_count()
    {
        int favorites_count = 0;

        try {
            if(mDB != null && mDB.isOpen()) {
                Cursor c = mDB.query(kFavoritesPhoneList_table, null, "favorite_type = ?", new String[]{"kEnterpriseContactType"}, null, null, null);
                if (c != null){
                    favorites_count = c.getCount();
                    c.close();
                }
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "IllegalArgumentException: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException: " + e.getMessage());
        } catch (SQLException e) {
            Log.e(TAG, "SQLException: " + e.getMessage());
        }

        Log.d(TAG, "get_favorites_count(): " + favorites_count);
        return favorites_count;
    }


}

package com.dalrivio.callcontrolforbroadworks;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * A stub provider that holds no data. Every call below returns null or 0, and callers must treat
 * those values as empty results, not errors.
 */
public class EnterpriseDirectorySyncProvider extends ContentProvider {
    private static final String TAG = "ccbw.SyncProvider";

    /*
     * Always return true, indicating that the
     * provider loaded correctly.
     */
    @Override
    public boolean onCreate() {
        Log.d(TAG, "onCreate() ");
        return true;
    }
    /*
     * Return no type for MIME type
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }
    /*
     * query() always returns no results
     *
     */
    @Override
    public Cursor query(Uri uri,String[] projection,String selection,String[] selectionArgs, String sortOrder) {
        Log.d(TAG, "query() ");
        // This returns null, not an empty Cursor, so any caller has to check for null before
        // reading rows.
        return null;
    }
    /*
     * insert() always returns null (no URI)
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }
    /*
     * delete() always returns "no rows affected" (0)
     */
    public int delete(Uri uri,String selection,String[] selectionArgs) {
        return 0;
    }
    /*
     * update() always returns "no rows affected" (0)
     */
    public int update(
            Uri uri,
            ContentValues values,
            String selection,
            String[] selectionArgs) {
        return 0;
    }
}

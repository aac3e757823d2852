/*
 * Serves files from the app's internal files directory to other apps as read-only file
 * descriptors, through content URIs under an authority made of the package name plus kAUthority.
 * onCreate registers a single-segment path pattern; openFile checks each URI against it, resolves
 * the segment inside the files directory and refuses any path whose canonical form lies outside
 * that directory. Query, insert, update, delete and getType do nothing and return null or 0.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class VoiceMessageProvider extends ContentProvider {

	private static final String TAG = "VoiceMessageProvider";

	private UriMatcher mUriMatcher;

	/**
	 * Appended to the package name to form the provider authority, which is why it begins with a
	 * dot.
	 */
	final public static String kAUthority = ".voicemessagefileprovider";

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public boolean onCreate()
	{
		mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		Log.d(TAG, "onCreate(), uri: " + this.getContext().getPackageName() + kAUthority);
		// The "*" pattern matches exactly one path segment of any text, so match code 1 means a
		// URI of the form authority/name.
		mUriMatcher.addURI(this.getContext().getPackageName() + kAUthority, "*", 1);

		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{			
		Log.d(TAG, "ParcelFileDescriptor(), uri: " + uri);
		Log.d(TAG, "ParcelFileDescriptor(), uri.getLastPathSegment(): " + uri.getLastPathSegment());

		if(mUriMatcher.match(uri) != 1) 
		{
			Log.d(TAG, "ParcelFileDescriptor(), Unsupported (1) uri: '" + uri + "'.");
			throw new FileNotFoundException("Unsupported (1) uri: " + uri.toString());
		}

		// Only the last segment is used as a file name under getFilesDir(), e.g. a URI ending in
		// /msg1.wav resolves to <filesDir>/msg1.wav.
		File fileLocation = new File(this.getContext().getFilesDir() + "/" + uri.getLastPathSegment());

		String canonicalPath;
		String filesDirPath;

		try
		{
			canonicalPath = fileLocation.getCanonicalPath();
			filesDirPath = this.getContext().getFilesDir().getCanonicalPath();
		}
		catch(IOException exception)
		{
			throw new FileNotFoundException("Unsupported (3) uri: " + uri.toString());
		}

		// Comparing canonical paths with a trailing separator requires the file to sit strictly
		// inside the files directory, so a segment like ".." that resolves to the parent, or one
		// naming the directory itself, is refused.
		if(!canonicalPath.startsWith(filesDirPath + File.separator))
		{
			Log.d(TAG, "ParcelFileDescriptor(), Unsupported (3) uri: '" + uri + "'.");
			throw new FileNotFoundException("Unsupported (3) uri: " + uri.toString());
		}

		Log.d(TAG, "ParcelFileDescriptor() file.exists() " + fileLocation.exists() + ", " + fileLocation.getAbsolutePath());

		ParcelFileDescriptor parcelFileDescriptor = null;

		try
		{
			// Always opens read-only, whatever the mode argument says; any open failure, such as a
			// missing file, is reported as FileNotFoundException.
			parcelFileDescriptor = ParcelFileDescriptor.open(fileLocation, ParcelFileDescriptor.MODE_READ_ONLY);
		}
		catch(Exception exception)
		{
			Log.d(TAG, "ParcelFileDescriptor(), ParcelFileDescriptor.open() exception: " + exception.getMessage());
			throw new FileNotFoundException("Unsupported (2) uri: " + uri.toString());
		}

		return parcelFileDescriptor;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,	String[] selectionArgs, String sortOrder)
	{
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}

/*
 * Content provider whose operations all do nothing and return null, 0 or false. Its static helpers
 * hold an unstable client to its fixed authority in the shared providerClient field, and acquire
 * sends that client one empty insert.
 */
package com.ixvotec.tile2;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class NullProvider extends ContentProvider {
	public static void acquire(Context context) {
		try {
			// Stores the new client in providerClient; it is null when no provider answers the
			// authority.
			ContentProviderClient newProviderClient = acquireClient(context);
			ContentValues newContentValues = new ContentValues();
			if (newProviderClient != null) {
				// Failures, such as the provider's process dying, are logged and dropped.
				newProviderClient.insert(contentUri, newContentValues);
			} 
		} catch (Exception e) {
			Log.d("mys", "NullProvider exception = " + e.toString());
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	public static void release(Context context) {
		synchronized (lock) {
			try {
				if (providerClient != null) {
					// Clearing the field after release makes a second release call do nothing.
					providerClient.release();
					providerClient = null;
					connected = false;
				}
			} catch (Exception e) {
				// ignore it
			}
		}
	}
	
	private static ContentProviderClient acquireClient(Context context) {
		// An unstable client does not tie this process's life to the provider's process if that
		// process dies.
		return providerClient = context.getApplicationContext().getContentResolver()
				.acquireUnstableContentProviderClient(contentUri);
	}

	private static Uri contentUri = Uri.parse("content://"
			+ "com.alvolor.pianotiles2gp.null_provider");
	private static ContentProviderClient providerClient = null;
	private static Object lock = new Object();
	private static boolean connected = false;

}

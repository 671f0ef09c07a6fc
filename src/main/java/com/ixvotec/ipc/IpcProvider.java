/*
 * Passes string requests between processes through a ContentProvider's insert call. invoke is the
 * client side: it tags the ContentValues with the invoker's IPC id, inserts them at the fixed
 * content URI, and reads the reply from the returned URI. insert is the serving side: it finds a
 * handler for that id through IpcProviderHandlerFactory, and appends the handler's string result
 * to the URI path. The other provider operations do nothing.
 */
package com.ixvotec.ipc;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.DeadObjectException;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.ixvotec.system.RuntimeCheck;
import com.ixvotec.tile2.GameApp;

public class IpcProvider extends ContentProvider {

	private static Uri sContentUri = Uri.parse("content://com.alvolor.pianotiles2gp.ipc_provider");

	/**
	 * The +1 also skips the "/" that insert places between the base URI and the result, so what
	 * remains is exactly the handler's string.
	 */
	private static int LENGTH_CONTENT_URI = sContentUri.toString().length() + 1; //把URI转成字符串,去掉后面"/"

	private static Object s_LockFixedBug = new Object();
	private static boolean s_bFixedSysBug = false;
	private static ContentProviderClient s_cpClientFixer = null;

	/**
	 * From JELLY_BEAN on, the unstable client is used, so if the provider's process dies the
	 * failure reaches the caller as an exception instead of ending the caller too; the client is
	 * also kept in the static field.
	 */
	private static ContentProviderClient getContentProviderClient(){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			s_cpClientFixer = getCr().acquireUnstableContentProviderClient(sContentUri);
		}else{
			s_cpClientFixer = getCr().acquireContentProviderClient(sContentUri);
		}

		return s_cpClientFixer;
	}

	private static ContentResolver getCr(){
		return GameApp.mContext.getContentResolver();
	}

	/**
	 * Returns "" when the invoker is null, the insert fails or the reply is empty; for example, a
	 * returned URI of the base plus "/42" yields "42".
	 */
	public static String invoke(ContentValues cv, IIpcProviderInvoker i){
		if(i == null)
			return "";

		if(cv == null)
			cv = new ContentValues();

		cv.put("ipc_id", i.getIPDId());

		Uri uri = null;
		try{
			ContentProviderClient cpClient = getContentProviderClient();
			if(cpClient != null){
				try {
					uri = cpClient.insert(sContentUri, cv);
				} finally {
					// Released in finally so the client is freed even when insert throws.
					cpClient.release();
				}
			}
		}catch(IllegalStateException e){} //这个异常可能发生，但可忽略
		catch(IllegalArgumentException e){} //这个异常可能发生，但可忽略
		catch(DeadObjectException e){
			Log.d("mys", "IpcProvider invoke exception = " + e.toString());
		}catch(RemoteException e){
			Log.d("mys", "IpcProvider invoke exception = " + e.toString());
		}catch(SecurityException e){
			Log.d("mys", "IpcProvider invoke exception = " + e.toString());
		}

		// A URI no longer than the base plus "/" carries an empty result, so "" is returned.
		if(uri != null){
			String value = uri.toString();
			if(!TextUtils.isEmpty(value) && value.length() > LENGTH_CONTENT_URI)
				return value.substring(LENGTH_CONTENT_URI);
		}

		return "";
	}

	/**
	 * An id with no handler gives "".
	 */
	private String ipcHandle(int ipcId, ContentValues cv){
		IIpcProviderHandler h = IpcProviderHandlerFactory.createHandler(ipcId);
		if(h != null)
			h.setContext(getContext());
		return h != null ? h.handleRequest(cv) : "";
	}

	@Override
	public int delete(Uri arg0, String arg1, String[] arg2){
		return 0;
	}

	@Override
	public String getType(Uri uri){
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues cv){
		RuntimeCheck.CheckServiceProcess();

		String value = "";
		if(cv != null){
			String value2;
			// "ipc_id" is the key that invoke fills from the invoker.
			value2 = ipcHandle(cv.getAsInteger("ipc_id"), cv);
			// A null handler result is sent back as an empty string.
			if(value2 != null)
				value = value2;
		}

		// The result goes into the last path segment so that invoke can strip the base URI and "/"
		// to recover it.
		return Uri.parse(new StringBuilder(uri.toString()).append("/").append(value).toString());
	}

	@Override
	public boolean onCreate(){
		// Returning true tells Android the provider loaded.
		RuntimeCheck.init(getContext());

		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder){
		return null;
	}

	@Override
	public int update(Uri arg0, ContentValues arg1, String arg2, String[] arg3){
		return 0;
	}
}

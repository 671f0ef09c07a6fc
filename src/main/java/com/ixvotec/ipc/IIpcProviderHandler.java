package com.ixvotec.ipc;

import android.content.ContentValues;
import android.content.Context;

/**
 * Handles one kind of {@link IpcProvider} request in the service process; the returned text goes back
 * to the caller.
 */
public interface IIpcProviderHandler {
	void setContext(Context context);

	String handleRequest(ContentValues values);
}

/*
 * Base handler that keeps the context passed to setContext, for subclasses to read through
 * getContext.
 */
package com.ixvotec.ipc;

import android.content.Context;

public abstract class AbsIpcProviderHandler implements IIpcProviderHandler {
	private Context mContext;

	@Override
	public void setContext(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}
}

/*
 * Supplies an AbsPayAdapter once it has been given an Android Context.
 */
package com.ixvotec.base;

import android.content.Context;

public interface IPayAdapterGetter {
	public void init(Context context);

	public AbsPayAdapter getAdapter();
}

/*
 * Lazily creates one shared holder that builds and initializes a PayAdapter on init(Context) and
 * hands it out through getAdapter.
 */
package com.ixvotec.pay;

import android.content.Context;

import com.ixvotec.base.AbsPayAdapter;
import com.ixvotec.base.IPayAdapterGetter;

public class PayAdapterGetter implements IPayAdapterGetter {
    private PayAdapter sAdapter;
    private static PayAdapterGetter sInstance;

    public static PayAdapterGetter getInstance() {
        if (sInstance == null) {
            synchronized (PayAdapterGetter.class) {
                if (sInstance == null) {
                    sInstance = new PayAdapterGetter();
                }
            }
        }
        return sInstance;
    }

    @Override
    public void init(Context context) {
        sAdapter = new PayAdapter();
        sAdapter.init(context);
    }

    @Override
    public AbsPayAdapter getAdapter() {
        // Null until init has run; each later init call replaces the adapter with a fresh one.
        return sAdapter;
    }
}

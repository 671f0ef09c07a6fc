/*
 * A Binder interface for a remote service that returns an id string and a limit-ad-tracking flag.
 */
package com.ixvotec.gaid;

import android.os.IInterface;
import android.os.RemoteException;

public interface AdvertisingIdInterface extends IInterface {
	 String getId() throws RemoteException;
	  boolean isLimitAdTrackingEnabled(boolean paramBoolean) throws RemoteException;
}

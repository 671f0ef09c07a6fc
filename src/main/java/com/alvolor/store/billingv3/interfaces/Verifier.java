/*
 * Something that verifies a purchase and reports the outcome through a VerifyListener.
 */
package com.alvolor.store.billingv3.interfaces;

import com.android.billingclient.api.Purchase;

public interface Verifier 
{
	void verify(Purchase purchase, VerifyListener listener);
}

/*
 * Chooses how a one-time purchase is verified: server verification when the flag is set, otherwise
 * the local Verifier. The same VerifyListener is handed to whichever path runs, so the caller gets
 * its result directly.
 */
package com.alvolor.store.billingv3;

import com.android.billingclient.api.Purchase;
import com.alvolor.store.billingv3.iap.IapServerVerification;
import com.alvolor.store.billingv3.interfaces.Verifier;
import com.alvolor.store.billingv3.interfaces.VerifyListener;

public class InAppVerifierHandler {
    private IapServerVerification iapServerVerification;
    private Verifier verifier;
    public InAppVerifierHandler(IapServerVerification iapServerVerification, Verifier verifier) {
        this.iapServerVerification = iapServerVerification;
        this.verifier = verifier;
    }

    public void verifyPurchase(Purchase purchase, boolean useServerVerification, VerifyListener verifyListener) {
        if (useServerVerification) {
            this.iapServerVerification.verify(purchase, verifyListener);
        } else {
            verifier.verify(purchase, verifyListener);
        }
    }
}

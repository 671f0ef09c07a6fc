/*
 * Sends subscription verification either to the server verifier or to the local Verifier and
 * reports both through a SubscriptionVerificationListener. The server path hands the listener
 * straight through. The local path wraps it in a VerifyListener adapter that maps success and
 * failure onto the subscription callbacks.
 */
package com.alvolor.store.billingv3;

import com.android.billingclient.api.Purchase;
import com.alvolor.sharedlibs.cloudtest.KaServerError;
import com.alvolor.store.billingv3.interfaces.SubscriptionVerificationListener;
import com.alvolor.store.billingv3.interfaces.Verifier;
import com.alvolor.store.billingv3.interfaces.VerifyListener;
import com.alvolor.store.billingv3.subscription.SubscriptionServerVerification;

import org.json.JSONObject;

public class SubscriptionVerifierHandler {
    private Verifier verifier;
    private SubscriptionServerVerification subscriptionServerVerification;

    public SubscriptionVerifierHandler(
        SubscriptionServerVerification subscriptionServerVerification, Verifier verifier) {
        this.subscriptionServerVerification = subscriptionServerVerification;
        this.verifier = verifier;
    }

    public void verifyPurchase(Purchase purchase, boolean useSubscriptionVerification,
                               SubscriptionVerificationListener listener) {
        if (useSubscriptionVerification) {
            subscriptionServerVerification.verify(purchase, listener);
        } else {
            verifier.verify(purchase, new VerifyListener() {
                @Override
                public void onVerificationSuccess(Purchase purchase, JSONObject receipt) {
                    // The purchase and receipt are passed on unchanged.
                    listener.onSubscriptionVerificationSuccess(purchase, receipt);
                }

                @Override
                public void onVerificationFailed(Purchase purchase,
                                                 KaServerError iapVerificationError) {
                    // The verifier's own error is dropped; every failure on the local path reaches
                    // the listener as code 310003 with the message "fail".
                    listener.onSubscriptionVerificationFailed(purchase,
                        new KaServerError(310003, "fail"));
                }
            });
        }
    }
}

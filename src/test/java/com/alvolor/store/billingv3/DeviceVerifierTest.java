/*
 * Checks that DeviceVerifier accepts a purchase only when its signature is a SHA1withRSA signature
 * over the exact purchase JSON, made with the private half of the key pair whose Base64 public key
 * built the verifier. The outcome helper turns whichever listener callback runs into a short
 * string, so one assertion checks both the path taken and its data.
 */
package com.alvolor.store.billingv3;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import com.android.billingclient.api.Purchase;
import com.alvolor.sharedlibs.cloudtest.KaServerError;
import com.alvolor.store.billingv3.interfaces.VerifyListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class DeviceVerifierTest {

    /**
     * Collects the result synchronously: the string is read right after verify returns, so the
     * assertions expect the listener to have been called by then; an empty string means neither
     * callback ran.
     */
    private static String outcome(DeviceVerifier verifier, Purchase purchase) {
        StringBuilder outcome = new StringBuilder();
        verifier.verify(purchase, new VerifyListener() {
            @Override
            public void onVerificationSuccess(Purchase p, JSONObject data) {
                outcome.append("ok ").append(data.optString("productId"));
            }

            @Override
            public void onVerificationFailed(Purchase p, KaServerError error) {
                outcome.append("failed ").append(error.getErrorCode());
            }
        });
        return outcome.toString();
    }

    @Test
    public void acceptsOnlyPurchasesSignedWithTheAppKey() throws Exception {
        // A fresh RSA pair on each run, so the only key that can match the signature is the one
        // handed to the verifier below.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String json = "{\"productId\":\"h1\",\"purchaseToken\":\"t\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        // NO_WRAP keeps the Base64 text on one line, with no line breaks inside the signature or
        // key strings.
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        DeviceVerifier verifier = new DeviceVerifier(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));

        assertEquals("ok h1", outcome(verifier, new Purchase(json, signature)));
        // Replacing h1 with h30 changes the signed bytes but keeps the old signature, so
        // verification must fail with code 1000; the next case keeps the data and signature but
        // builds the verifier from a string that is not this pair's public key.
        assertEquals("failed 1000", outcome(verifier, new Purchase(json.replace("h1", "h30"), signature)));
        assertEquals("failed 1000", outcome(new DeviceVerifier("YOUR_GOOGLE_PLAY_PUBLIC_KEY"), new Purchase(json, signature)));
    }
}

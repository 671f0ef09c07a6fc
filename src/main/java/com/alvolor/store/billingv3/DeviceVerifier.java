package com.alvolor.store.billingv3;

import android.util.Base64;

import com.android.billingclient.api.Purchase;
import com.alvolor.sharedlibs.cloudtest.KaServerError;
import com.alvolor.store.billingv3.interfaces.Verifier;
import com.alvolor.store.billingv3.interfaces.VerifyListener;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks on the device that a purchase's JSON was signed by the store with the app's key: an
 * RSA (SHA1withRSA) signature against the base64 X.509 public key given. The purchase JSON is the
 * success data; a key that does not decode or a signature that does not match fails with code 1000.
 */
public class DeviceVerifier implements Verifier {
    public static final int LOCAL_VERIFY_FAILED = 1000;

    private final String base64PublicKey;

    public DeviceVerifier(String base64PublicKey) {
        this.base64PublicKey = base64PublicKey;
    }

    @Override
    public void verify(Purchase purchase, VerifyListener listener) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(key);
            signature.update(purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8));
            if (signature.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT))) {
                listener.onVerificationSuccess(purchase, new JSONObject(purchase.getOriginalJson()));
                return;
            }
            listener.onVerificationFailed(purchase, new KaServerError(LOCAL_VERIFY_FAILED, "Signature does not match"));
        } catch (Exception e) {
            listener.onVerificationFailed(purchase, new KaServerError(LOCAL_VERIFY_FAILED, "Local verification failed: " + e));
        }
    }
}

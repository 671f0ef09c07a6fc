/*
 * Runs IapServerVerification against a local ReceiptServer that looks up purchase tokens with
 * BillingStandIn.record, and checks both the form it posts and how the reply is reported. setUp
 * fills the catalogue, starts the server and points the iapServerVerification.url system property
 * at it; tearDown clears the property before stopping the server. The verify helper drives the
 * asynchronous call by idling the main looper until one of the listener callbacks has stored an
 * outcome.
 */
package com.alvolor.store.billingv3.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingStandIn;
import com.android.billingclient.api.Purchase;
import com.alvolor.sharedlibs.cloudtest.KaServerError;
import com.alvolor.store.billingv3.interfaces.VerifyListener;

import localserver.ReceiptServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class IapServerVerificationTest {
    private static final String PKG = "com.alvolor.pianotiles2gp";
    private ReceiptServer server;

    @Before
    public void setUp() throws Exception {
        BillingStandIn.reset();
        BillingStandIn.addInApp(PKG + ".h1", "Coins", 990_000, "USD");
        // The server gets the same secret as the verifier below and resolves tokens through
        // BillingStandIn::record, so it knows only tokens the store has recorded.
        server = new ReceiptServer("SECRET", BillingStandIn::record);
        System.setProperty("iapServerVerification.url", server.baseUrl() + "verifyGoogleStoreReceipt.php");
    }

    @After
    public void tearDown() {
        System.clearProperty("iapServerVerification.url");
        server.stop();
    }

    private Object verify(Purchase purchase) throws InterruptedException {
        AtomicReference<Object> outcome = new AtomicReference<>();
        new IapServerVerification(PKG, PKG, "PUBLIC_KEY", "SECRET").verify(purchase, new VerifyListener() {
            @Override
            public void onVerificationSuccess(Purchase p, JSONObject data) {
                outcome.set(data);
            }

            @Override
            public void onVerificationFailed(Purchase p, KaServerError error) {
                outcome.set(error);
            }
        });
        // Up to 1000 rounds of 10 ms, about 10 s; idling the main looper lets callbacks posted
        // there run. If nothing arrives in time the helper returns null and the test fails on it.
        for (int i = 0; i < 1000 && outcome.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return outcome.get();
    }

    @Test
    public void postsThePurchaseAndReadsTheResult() throws Exception {
        // grant records the purchase in the store, so the server can find its token.
        Purchase purchase = BillingStandIn.grant(PKG, PKG + ".h1");
        JSONObject result = (JSONObject) verify(purchase);

        assertEquals(0, result.getInt("consumptionState"));
        // The first form the server received: its signedData, publicKey and signature fields must
        // equal the purchase JSON, the key given to the verifier and the purchase signature.
        Map<String, String> form = server.received().get(0);
        assertEquals(purchase.getOriginalJson(), form.get("signedData"));
        assertEquals("PUBLIC_KEY", form.get("publicKey"));
        assertEquals(purchase.getSignature(), form.get("signature"));
    }

    @Test
    public void unknownPurchaseIsReportedFake() throws Exception {
        // The token made-up was never granted, so the store has no record of it; the server
        // answers with its FAKE_PURCHASE code, which reaches the listener as the error code.
        Purchase purchase = new Purchase("{\"productId\":\"" + PKG + ".h1\",\"purchaseToken\":\"made-up\",\"orderId\":\"GPA.1\"}", "sig");
        KaServerError error = (KaServerError) verify(purchase);

        assertEquals(ReceiptServer.FAKE_PURCHASE, error.getErrorCode());
    }
}

/*
 * Looks up the Google advertising ID on a background thread and keeps it in a static field for
 * later reads; getAdvertisingId returns null until that thread finishes, and also after a failed
 * lookup.
 */
package com.alvolor.helpers;

import android.content.Context;

import androidx.annotation.Nullable;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.alvolor.sharedlibs.utils.Log;

import java.io.IOException;

public class GoogleAdIdHelper {
    /**
     * volatile so a value written by the worker thread is seen by readers on other threads.
     */
    private static volatile String advertisingId;

    static void setAdvertisingId2(String id) {
        advertisingId = id;
    }

    @Nullable
    public static String getAdvertisingId() {
        return advertisingId;
    }

    /**
     * Each call starts a new thread and returns at once, with no signal when the ID is ready.
     */
    public static void setAdvertisingId(final Context context) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                AdvertisingIdClient.Info info = null;
                try {
                    info = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
                } catch (GooglePlayServicesNotAvailableException e) {
                    Log.printStackTrace(e);
                } catch (GooglePlayServicesRepairableException e) {
                    Log.printStackTrace(e);
                } catch (IOException e) {
                    Log.printStackTrace(e);
                } catch (Exception e) {
                    Log.printStackTrace(e);
                }

                // When the lookup threw, info is still null and the caught NullPointerException
                // leaves id null, so null is stored over any earlier ID.
                String id = null;
                try {
                    id = info.getId();
                } catch (NullPointerException e) {
                    Log.printStackTrace(e);
                }

                setAdvertisingId2(id);
            }
        });
        thread.start();
    }
}

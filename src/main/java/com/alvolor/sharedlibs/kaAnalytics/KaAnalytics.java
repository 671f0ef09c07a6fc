/*
 * Fans analytics calls out to a list of network adapters. Most calls forward to each loaded
 * network whose isNetworkEnabled flag is set, and the "WithAllowedNetworks" variants and
 * doSomethingWithEvent also filter by a network-type bitmask.
 * loadAllNetworksFromAnalyticsNetworksArray installs the networks and makes this object their
 * delegate, so their success and failure reports come back here and are relayed to the optional
 * KaAnalyticsDelegate. Until networks are loaded, every call iterates an empty list and does
 * nothing. logEventWithAllowedNetworks alone posts its loop to a dedicated handler thread; the
 * other methods run on the caller's thread.
 */
package com.alvolor.sharedlibs.kaAnalytics;

import android.app.Activity;

import com.alvolor.sharedlibs.utils.KaHandlerThread;

import java.util.ArrayList;
import java.util.Iterator;

public class KaAnalytics implements KaAnalyticsNetworkDelegate {
    /**
     * Starts empty, and each load replaces it wholesale rather than adding to it.
     */
    private ArrayList networks = new ArrayList();
    public KaAnalyticsDelegate delegate;

    private boolean networksLoaded;

    // analytics thread
    private KaHandlerThread analyticsThread = new KaHandlerThread("AnalyticsThread");

    private static KaAnalytics instance = null;

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static KaAnalytics getSharedInstance() {
        if (instance == null) {
            instance = new KaAnalytics();
        }
        return instance;
    }

    public void onCreate(final Activity activity) {
        Iterator<KaAnalyticsNetwork> networksIterator = this.networks.iterator();
        while (networksIterator.hasNext()) {
            KaAnalyticsNetwork network = networksIterator.next();

            if (network.isNetworkEnabled) {
                network.onCreate(activity);
            }
        }
    }

    public void onResume(final Activity activity) {
        Iterator<KaAnalyticsNetwork> networksIterator = this.networks.iterator();
        while (networksIterator.hasNext()) {
            KaAnalyticsNetwork network = networksIterator.next();

            if (network.isNetworkEnabled) {
                network.onResume(activity);
            }
        }
    }

    public void onDestroy(final Activity activity) {
        Iterator<KaAnalyticsNetwork> networksIterator = this.networks.iterator();
        while (networksIterator.hasNext()) {
            KaAnalyticsNetwork network = networksIterator.next();

            if (network.isNetworkEnabled) {
                network.onDestroy(activity);
            }
        }
    }

    public void onPause(final Activity activity) {
        Iterator<KaAnalyticsNetwork> networksIterator = this.networks.iterator();
        while (networksIterator.hasNext()) {
            KaAnalyticsNetwork network = networksIterator.next();

            if (network.isNetworkEnabled) {
                network.onPause(activity);
            }
        }
    }

    public void onApplicationPause() {
        Iterator<KaAnalyticsNetwork> networksIterator = this.networks.iterator();
        while (networksIterator.hasNext()) {
            KaAnalyticsNetwork network = networksIterator.next();

            if (network.isNetworkEnabled) {
                network.onApplicationPause();
            }
        }
    }

    public void onApplicationResume() {
        Iterator<KaAnalyticsNetwork> networksIterator = this.networks.iterator();
        while (networksIterator.hasNext()) {
            KaAnalyticsNetwork network = networksIterator.next();

            if (network.isNetworkEnabled) {
                network.onApplicationResume();
            }
        }
    }

    public void onQuitting() {
        Iterator<KaAnalyticsNetwork> networksIterator = this.networks.iterator();
        while (networksIterator.hasNext()) {
            KaAnalyticsNetwork network = networksIterator.next();

            if (network.isNetworkEnabled) {
                network.onQuitting();
            }
        }
    }

    /**
     * Unlike the other forwarders, this one does not check isNetworkEnabled, so disabled networks
     * receive location updates too.
     */
    public void onLocationUpdated() {
        Iterator<KaAnalyticsNetwork> networksIterator = this.networks.iterator();
        while (networksIterator.hasNext()) {
            KaAnalyticsNetwork network = networksIterator.next();

            network.onLocationUpdated();
        }
    }

    public void logEvent(final KaEvent event) {
        Iterator<KaAnalyticsNetwork> networksIterator = this.networks.iterator();
        while (networksIterator.hasNext()) {
            KaAnalyticsNetwork network = networksIterator.next();

            if (network.isNetworkEnabled) {
                network.logEvent(event);
            }
        }
    }

    public void logScreenDidAppear(final String screenName) {
        Iterator<KaAnalyticsNetwork> networksIterator = this.networks.iterator();
        while (networksIterator.hasNext()) {
            KaAnalyticsNetwork network = networksIterator.next();

            if (network.isNetworkEnabled) {
                network.logScreenDidAppear(screenName);
            }
        }
    }

    /**
     * The loop runs later on analyticsThread, so this method returns before any network logs the
     * event. A network is allowed when its type bits overlap the mask at all: for example, mask
     * 0b0110 with network type 0b0010 gives 0b0010, which is not 0, so the event is logged.
     */
    public void logEventWithAllowedNetworks(final KaEvent event, final KaAnalyticsNetworkType allowedNetworks) {
        analyticsThread.doRunnable(new Runnable() {
            @Override
            public void run() {
                Iterator<KaAnalyticsNetwork> networksIterator = networks.iterator();
                while (networksIterator.hasNext()) {
                    KaAnalyticsNetwork network = networksIterator.next();
                    boolean isAllowedInNetwork = (allowedNetworks.VALUE & network.networkType.VALUE) != 0;
                    if (network.isNetworkEnabled && isAllowedInNetwork){
                        network.logEvent(event);
                    }
                }
            }
        });
    }

    public void logScreenDidAppearWithAllowedNetworks(final String screenName, final KaAnalyticsNetworkType allowedNetworks) {
        Iterator<KaAnalyticsNetwork> networksIterator = this.networks.iterator();
        while (networksIterator.hasNext()) {
            KaAnalyticsNetwork network = networksIterator.next();
            // Here a network qualifies only if all of its own type bits are in the mask. For
            // example, type 0b0011 with mask 0b0010 gives 0b0010, which does not equal 0b0011, so
            // that network is skipped; the same event would pass the overlap test in
            // logEventWithAllowedNetworks.
            boolean isAllowedInNetwork = (allowedNetworks.VALUE & network.networkType.VALUE) == network.networkType.VALUE;
            if (network.isNetworkEnabled && isAllowedInNetwork){
                network.logScreenDidAppear(screenName);
            }
        }
    }

    public void doSomethingWithEvent(final KaEvent event, final KaAnalyticsNetworkType allowedNetworks) {
        Iterator<KaAnalyticsNetwork> networksIterator = this.networks.iterator();
        while (networksIterator.hasNext()) {
            KaAnalyticsNetwork network = networksIterator.next();
            // This uses the same all-bits rule as logScreenDidAppearWithAllowedNetworks and runs
            // synchronously on the caller's thread.
            boolean isAllowedInNetwork = (allowedNetworks.VALUE & network.networkType.VALUE) == network.networkType.VALUE;
            if (network.isNetworkEnabled && isAllowedInNetwork) {
                network.doSomethingWithEvent(event);
            }
        }
    }

    public void loadAllNetworksFromAnalyticsNetworksArray(ArrayList<KaAnalyticsNetwork> embeddedNetworks) {
        // A null argument leaves the currently loaded networks untouched. Otherwise the list is
        // replaced rather than merged, so later changes to the caller's list do not affect the
        // loaded set.
        if (embeddedNetworks == null) return;

        // Make a shallow copy of the list.
        this.networks = new ArrayList<>(embeddedNetworks);

        Iterator<KaAnalyticsNetwork> networksIterator = this.networks.iterator();
        while (networksIterator.hasNext()) {
            KaAnalyticsNetwork network = networksIterator.next();

            // Pointing each network's delegate here routes its did-log and did-fail callbacks
            // through this object to the app-level delegate.
            network.delegate = this;
        }

        networksLoaded = true;
    }

    @Override
    public void analyticsNetworkDidFailToLog(KaAnalyticsNetwork network) {
        // With no delegate set, the failure report is simply dropped.
        if (delegate != null) {
            delegate.analyticsLogDidFail(network);
        }
    }

    @Override
    public void analyticsNetworkDidLog(KaAnalyticsNetwork network) {
        if (delegate != null) {
            delegate.analyticsLogDidSucceed(network);
        }
    }
}

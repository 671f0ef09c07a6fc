/*
 * Extends the base event with an event-type tag and public fields for ad, product and
 * virtual-currency details. Nothing in this class reads or checks them, so senders decide which
 * fields matter for each type.
 */
package com.alvolor.sharedlibs.kaAnalytics;

public class KaEventWithDeltaDNA extends KaEvent
{
    /**
     * Stays null until setDeltaDNAEventType is called.
     */
    private DeltaDNAEventType deltaDNAEventType;

    public DeltaDNAEventType getDeltaDNAEventType()
    {
        return deltaDNAEventType;
    }

    public void setDeltaDNAEventType(DeltaDNAEventType deltaDNAEventType)
    {
        this.deltaDNAEventType = deltaDNAEventType;
    }

    public enum DeltaDNAEventType
    {
        DELTA_DNA_EVENT_TYPE_REGULAR,
        DELTA_DNA_EVENT_TYPE_TRANSACTION,
        DELTA_DNA_EVENT_TYPE_ADS,
        DELTA_DNA_EVENT_TYPE_PROGRESSIVE,
    }

    public int adCPM;
    /**
     * The ad strings default to "", while adPlacementId, productId and the other object fields
     * default to null.
     */
    public String adProviderName = "";
    public String adProviderVersion = "";
    public String adStatus = "";
    public String adType = "";
    public String adPointShown = "";
    public String adNetworkName = "";
    public String adPlacementId;
    public String productId;
    public String productDisplayName;
    public double productPrice;
    public String virtualCurrencyName;
    public int virtualCurrencyAmount;
    public boolean wasAdClicked;
}

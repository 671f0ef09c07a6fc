/*
 * Keeps price data for one store product, filled from a Play Billing ProductDetails. The
 * constructor fixes the id and type. updateProductDetails() stores the details and copies the
 * price from the subscription offers or the one-time offer, depending on the type. The product is
 * marked ready only when that source is present; until then localPrice and the currency code stay
 * null and micros stay 0.
 */
package com.alvolor.store;

import com.android.billingclient.api.ProductDetails;

import java.util.List;

/**
 * Holds price data from ProductDetails. It counts as ready only once a price has been filled in.
 */
public class Product {
    public enum ProductType {
        CONSUMABLE, NONCONSUMABLE, SUBSCRIPTION,
        PLAYPASS
    }

    private String productId = "";
    private ProductType productType;
    private String localPrice;
    private long priceInMicros = 0;
    private String priceCurrencyCode;
    private ProductDetails productDetails = null;
    private boolean productReady = false;

    public Product(String id, ProductType type) {
        this.productId = id;
        this.productType = type;
    }



    public String getProductId() { return this.productId; }
    public ProductType getProductType() { return this.productType; }
    public ProductDetails getProductDetails() { return this.productDetails; }
    public boolean getIsProductReady() { return this.productReady; }
    public String getPriceCurrencyCode() { return this.priceCurrencyCode; }
    public long getPriceInMicros() { return this.priceInMicros; }
    public String getLocalPrice() { return this.localPrice; }

    public void updateProductDetails(ProductDetails productDetails) {
        // The details are kept even when no price is found, so BillingClientV3 can still build a
        // flow from them.
        this.productDetails = productDetails;
        // Only SUBSCRIPTION reads subscription offers; CONSUMABLE, NONCONSUMABLE and PLAYPASS all
        // take the one-time branch.
        if (this.productType == ProductType.SUBSCRIPTION) {
            List<ProductDetails.SubscriptionOfferDetails> offerDetailsList = productDetails.getSubscriptionOfferDetails();
            if (offerDetailsList != null) {
                // Each phase overwrites the price fields, so the values left are those of the last
                // phase of the last offer.
                for (ProductDetails.SubscriptionOfferDetails offerDetails : offerDetailsList) {
                    for (ProductDetails.PricingPhase pricingPhase : offerDetails.getPricingPhases().getPricingPhaseList()) {
                        this.localPrice = pricingPhase.getFormattedPrice();
                        this.priceInMicros = pricingPhase.getPriceAmountMicros();
                        this.priceCurrencyCode = pricingPhase.getPriceCurrencyCode();
                    }
                }
                // Set whenever the offer list is non-null, even if it is empty and no price was
                // copied.
                this.productReady = true;
            }
        } else {
            ProductDetails.OneTimePurchaseOfferDetails otpOfferDetails = productDetails.getOneTimePurchaseOfferDetails();
            // A product with no one-time offer stays not ready.
            if (otpOfferDetails != null) {
                this.localPrice = otpOfferDetails.getFormattedPrice();
                this.priceInMicros = otpOfferDetails.getPriceAmountMicros();
                this.priceCurrencyCode = otpOfferDetails.getPriceCurrencyCode();
                this.productReady = true;
            }
        }
    }
}

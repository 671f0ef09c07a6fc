package callbacks;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.miterix.unifiediap.IAPLogger;

import java.util.List;

/**
 * Logs a failed purchase once the failed product's price is known. Without details the failure
 * is logged with price -1 and currency "N/A", as IAPLogger does when it cannot query.
 */
public class ProductDetailsResponseHandler implements ProductDetailsResponseListener {
    private final IAPLogger logger;
    private final String productId;
    private final String errorString;

    public ProductDetailsResponseHandler(IAPLogger logger, String productId, String errorString) {
        this.logger = logger;
        this.productId = productId;
        this.errorString = errorString;
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result) {
        List<ProductDetails> detailsList = result == null ? null : result.getProductDetailsList();
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || detailsList == null || detailsList.isEmpty()) {
            logger.logFailure(productId, -1, "N/A", "", errorString);
            return;
        }
        ProductDetails item = detailsList.get(0);
        if (item.getOneTimePurchaseOfferDetails() != null) {
            ProductDetails.OneTimePurchaseOfferDetails offer = item.getOneTimePurchaseOfferDetails();
            logger.logFailure(productId, offer.getPriceAmountMicros() * 0.000001, offer.getPriceCurrencyCode(), "", errorString);
        } else if (item.getSubscriptionOfferDetails() != null && !item.getSubscriptionOfferDetails().isEmpty()) {
            // The last pricing phase is the recurring price.
            List<ProductDetails.PricingPhase> phases = item.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList();
            ProductDetails.PricingPhase phase = phases.get(phases.size() - 1);
            logger.logFailure(productId, phase.getPriceAmountMicros() * 0.000001, phase.getPriceCurrencyCode(), logger.billingPeriodName(phase.getBillingPeriod()), errorString);
        } else {
            logger.logFailure(productId, -1, "N/A", "", errorString);
        }
    }
}

// Stand-in for Google Play Billing.
package com.android.billingclient.api;

/**
 * Serves as its own builder, unlike Play Billing's separate BillingFlowParams.Builder.
 */
public class BillingFlowParams {
    SkuDetails _skuDetails;

    public static BillingFlowParams newBuilder() {
        return new BillingFlowParams();
    }

    public BillingFlowParams setSkuDetails(SkuDetails skuDetails) {
        _skuDetails = skuDetails;
        return this;
    }

    public BillingFlowParams build() {
        return this;
    }
}

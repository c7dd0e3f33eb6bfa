// Stand-in for Google Play Billing.
package com.android.billingclient.api;

/**
 * Serves as its own builder, unlike Play Billing's separate ConsumeParams.Builder.
 */
public class ConsumeParams {
    String _purchaseToken;

    public static ConsumeParams newBuilder() {
        return new ConsumeParams();
    }

    public ConsumeParams setPurchaseToken(String purchaseToken) {
        _purchaseToken = purchaseToken;
        return this;
    }

    public ConsumeParams build() {
        return this;
    }
}

// Stand-in for Google Play Billing.
package com.android.billingclient.api;

/**
 * Serves as its own builder, where Play Billing's newBuilder returns a separate Builder.
 */
public class AcknowledgePurchaseParams {
    String _purchaseToken;

    public static AcknowledgePurchaseParams newBuilder() {
        return new AcknowledgePurchaseParams();
    }

    public AcknowledgePurchaseParams setPurchaseToken(String purchaseToken) {
        _purchaseToken = purchaseToken;
        return this;
    }

    public AcknowledgePurchaseParams build() {
        return this;
    }
}

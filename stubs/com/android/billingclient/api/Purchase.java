// Stand-in for Google Play Billing.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    public interface PurchaseState {
        int PURCHASED = 1, PENDING = 2;
    }

    private final String _product, _purchaseToken;
    private final int _purchaseState;
    boolean _acknowledged;

    /**
     * Built from plain fields here, where Play Billing builds a purchase from its JSON and
     * signature.
     */
    public Purchase(String product, String purchaseToken, int purchaseState, boolean acknowledged) {
        _product = product;
        _purchaseToken = purchaseToken;
        _purchaseState = purchaseState;
        _acknowledged = acknowledged;
    }

    public List<String> getProducts() {
        return Collections.singletonList(_product);
    }

    public String getPurchaseToken() {
        return _purchaseToken;
    }

    public int getPurchaseState() {
        return _purchaseState;
    }

    public boolean isAcknowledged() {
        return _acknowledged;
    }
}

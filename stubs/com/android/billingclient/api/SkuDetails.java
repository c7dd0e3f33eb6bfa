// Stand-in for Google Play Billing.
package com.android.billingclient.api;

public class SkuDetails {
    private final String _sku, _price, _priceCurrencyCode, _description;

    /**
     * Built from plain fields here, where Play Billing parses the details from a JSON string.
     */
    public SkuDetails(String sku, String price, String priceCurrencyCode, String description) {
        _sku = sku;
        _price = price;
        _priceCurrencyCode = priceCurrencyCode;
        _description = description;
    }

    public String getSku() {
        return _sku;
    }

    public String getPrice() {
        return _price;
    }

    public String getPriceCurrencyCode() {
        return _priceCurrencyCode;
    }

    public String getDescription() {
        return _description;
    }
}

// Stand-in for the Google Play Billing Library, which is not served here.
package com.android.billingclient.api;

public class BillingResult {
    private final int _responseCode;

    public BillingResult(int responseCode) {
        _responseCode = responseCode;
    }

    public int getResponseCode() {
        return _responseCode;
    }
}

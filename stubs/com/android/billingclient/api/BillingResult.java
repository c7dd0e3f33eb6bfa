// Stand-in for Google Play Billing.
package com.android.billingclient.api;

/**
 * Holds only a response code, without the debug message that Play Billing's result carries.
 */
public class BillingResult {
    private final int _responseCode;

    public BillingResult(int responseCode) {
        _responseCode = responseCode;
    }

    public int getResponseCode() {
        return _responseCode;
    }
}

// Stand-in for the Google Play Billing Library, which is not served here.
// A store kept in memory: its catalogue, the owned purchases, and one response code; every answer is posted to the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ERROR = 6, ITEM_NOT_OWNED = 8;
    }

    private static final Map<String, SkuDetails> _catalogue = new HashMap<>();
    private static final List<Purchase> _ownedPurchases = new ArrayList<>();
    private static int _responseCode = BillingResponseCode.OK;
    private static boolean _pays = false;
    private static int _lastToken = 0;

    /** Adds a product to the store's catalogue, as the store's console would. */
    public static void addProduct(SkuDetails skuDetails) {
        _catalogue.put(skuDetails.getSku(), skuDetails);
    }

    public static void addPurchase(Purchase purchase) {
        _ownedPurchases.add(purchase);
    }

    public static List<Purchase> getOwnedPurchases() {
        return _ownedPurchases;
    }

    public static void setResponseCode(int responseCode) {
        _responseCode = responseCode;
    }

    /** Only a test's own call makes the billing flow pay; otherwise the user cancels it. */
    public static void setPays(boolean pays) {
        _pays = pays;
    }

    public static void reset() {
        _catalogue.clear();
        _ownedPurchases.clear();
        _responseCode = BillingResponseCode.OK;
        _pays = false;
    }

    public static class Builder {
        private PurchasesUpdatedListener _listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            _listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(_listener);
        }
    }

    private final PurchasesUpdatedListener _listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        _listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    private static Purchase findPurchase(String purchaseToken) {
        for (Purchase purchase : _ownedPurchases)
            if (purchase.getPurchaseToken().equals(purchaseToken))
                return purchase;
        return null;
    }

    public void startConnection(final BillingClientStateListener listener) {
        final BillingResult result = new BillingResult(_responseCode);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(result);
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final BillingResult result = new BillingResult(_responseCode);
        final List<SkuDetails> skuDetailsList = new ArrayList<>();
        for (String sku : params._skusList)
            if (_catalogue.containsKey(sku))
                skuDetailsList.add(_catalogue.get(sku));
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(result, skuDetailsList);
            }
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final BillingResult result = new BillingResult(_responseCode);
        final List<Purchase> purchases = new ArrayList<>(_responseCode == BillingResponseCode.OK ? _ownedPurchases : Collections.<Purchase>emptyList());
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(result, purchases);
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        int responseCode = _responseCode;
        if (responseCode == BillingResponseCode.OK && !_ownedPurchases.remove(findPurchase(params._purchaseToken)))
            responseCode = BillingResponseCode.ITEM_NOT_OWNED;
        final BillingResult result = new BillingResult(responseCode);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(result, params._purchaseToken);
            }
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        int responseCode = _responseCode;
        Purchase purchase = findPurchase(params._purchaseToken);
        if (responseCode == BillingResponseCode.OK && purchase == null)
            responseCode = BillingResponseCode.ITEM_NOT_OWNED;
        else if (responseCode == BillingResponseCode.OK)
            purchase._acknowledged = true;
        final BillingResult result = new BillingResult(responseCode);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(result);
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final List<Purchase> purchases = _pays ? new ArrayList<Purchase>() : null;
        if (_pays) {
            Purchase purchase = new Purchase(params._skuDetails.getSku(), "token" + (++_lastToken), Purchase.PurchaseState.PURCHASED, false);
            _ownedPurchases.add(purchase);
            purchases.add(purchase);
        }
        final BillingResult result = new BillingResult(_pays ? BillingResponseCode.OK : BillingResponseCode.USER_CANCELED);
        post(new Runnable() {
            @Override
            public void run() {
                _listener.onPurchasesUpdated(result, purchases);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }
}

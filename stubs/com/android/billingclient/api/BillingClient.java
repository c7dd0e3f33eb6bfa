// Stand-in for Google Play Billing: a store kept in memory, answering on the main looper.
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
    public interface ProductType {
        String INAPP = "inapp";
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    public interface BillingResponseCode {
        int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ERROR = 6, ITEM_NOT_OWNED = 8;
    }

    private static final Map<String, SkuDetails> _catalogue = new HashMap<>();
    private static final List<Purchase> _ownedPurchases = new ArrayList<>();
    private static int _responseCode, _lastToken;
    private static boolean _pays;

    /** Adds a product to the store's catalogue, as the store's console would. */
    public static void addProduct(SkuDetails skuDetails) {
        _catalogue.put(skuDetails.getSku(), skuDetails);
    }

    public static List<Purchase> getOwnedPurchases() {
        return _ownedPurchases;
    }

    public static void setResponseCode(int responseCode) {
        _responseCode = responseCode;
    }

    /** Only a test's own call makes the billing flow pay; else the user cancels it. */
    public static void setPays(boolean pays) {
        _pays = pays;
    }

    public static void reset() {
        _catalogue.clear();
        _ownedPurchases.clear();
        _responseCode = BillingResponseCode.OK;
        _pays = false;
    }

    private PurchasesUpdatedListener _listener;

    /**
     * Ignores the context and is itself the builder, where Play Billing returns a separate
     * BillingClient.Builder.
     */
    public static BillingClient newBuilder(Context context) {
        return new BillingClient();
    }

    public BillingClient setListener(PurchasesUpdatedListener listener) {
        _listener = listener;
        return this;
    }

    public BillingClient enablePendingPurchases() {
        return this;
    }

    public BillingClient build() {
        return this;
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    /** Consumes or acknowledges the owned purchase of that token. */
    private static int answerOwnedPurchase(String purchaseToken, boolean consume) {
        if (_responseCode != BillingResponseCode.OK)
            return _responseCode;
        for (Purchase purchase : _ownedPurchases)
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                if (consume)
                    _ownedPurchases.remove(purchase);
                else
                    purchase._acknowledged = true;
                return BillingResponseCode.OK;
            }
        return BillingResponseCode.ITEM_NOT_OWNED;
    }

    /**
     * Setup always answers with the static response code, and this stub never calls
     * onBillingServiceDisconnected.
     */
    public void startConnection(final BillingClientStateListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(new BillingResult(_responseCode));
            }
        });
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                List<SkuDetails> skuDetailsList = new ArrayList<>();
                for (String sku : params._skusList)
                    if (_catalogue.containsKey(sku))
                        skuDetailsList.add(_catalogue.get(sku));
                listener.onSkuDetailsResponse(new BillingResult(_responseCode), skuDetailsList);
            }
        });
    }

    /**
     * Returns every owned purchase and ignores the product type, where Play Billing filters by
     * that type.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                List<Purchase> purchases = new ArrayList<>();
                if (_responseCode == BillingResponseCode.OK)
                    purchases.addAll(_ownedPurchases);
                listener.onQueryPurchasesResponse(new BillingResult(_responseCode), purchases);
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(new BillingResult(answerOwnedPurchase(params._purchaseToken, true)), params._purchaseToken);
            }
        });
    }

    public void acknowledgePurchase(final AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(new BillingResult(answerOwnedPurchase(params._purchaseToken, false)));
            }
        });
    }

    /**
     * No purchase screen is shown. The call returns OK at once, whatever the response code, and
     * the posted answer is USER_CANCELED unless setPays(true). A paid flow adds a PURCHASED,
     * unacknowledged purchase to the store.
     */
    public BillingResult launchBillingFlow(Activity activity, final BillingFlowParams params) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!_pays) {
                    _listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
                    return;
                }
                Purchase purchase = new Purchase(params._skuDetails.getSku(), "token" + (++_lastToken), Purchase.PurchaseState.PURCHASED, false);
                _ownedPurchases.add(purchase);
                _listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase));
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }
}

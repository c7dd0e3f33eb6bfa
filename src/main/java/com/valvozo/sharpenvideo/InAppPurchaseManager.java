/*
 * Wraps the Play Billing client for one activity. Construction starts a connection, then fetches
 * details for the single queried product and then the owned in-app purchases, caching both in
 * maps. Public methods go through reconnectIfDisconnected, which restarts the connection only
 * after a minute has passed since the last start, and reports ready only once connected and not
 * initializing. Purchases from a query or from the purchase flow are filtered to purchased ones.
 * When the set of owned names changes, the activity is told to start each item and unacknowledged
 * ones are acknowledged. The context must be an Activity that is also a BuyableActivity, because
 * callbacks cast it to both.
 */
package com.valvozo.sharpenvideo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InAppPurchaseManager implements PurchasesUpdatedListener{
    /**
     * Maps product id to its details. It is replaced whole after a successful details query and
     * stays empty until then, so price lookups return "N/A".
     */
    private Map<String, SkuDetails> _skusDetails = new HashMap<>();
    /**
     * Maps product name to a purchased Purchase. It is replaced only when its key set changes.
     */
    private Map<String, Purchase> _purchasesMap = new HashMap<>();
    private BillingClient billingClient;
    /**
     * isInitializing starts true, so nothing counts as ready before the first setup finishes.
     * isConnected turns true at billing setup, but readiness also waits for the details query.
     */
    private boolean isConnected = false, isInitializing = true;
    private Context _context;
    /**
     * Holds -1 until initialize() stamps the current time.
     */
    private long _lastInitializationTime = -1;
    public static final String NO_ADS_FEATURE_NAME = "sharpenvideo_pro";

    public InAppPurchaseManager(Context context) {
        _context = context;
        initialize();
    }

    /**
     * Throttles reconnects: true only when more than 60,000 ms have passed since initialize(). For
     * example, with a start at t=0, a call at 59,999 ms does not reconnect, but one at 60,001 ms
     * does.
     */
    private boolean isEnoughTimePassedFromLastReconnect(){
        return (System.currentTimeMillis() - _lastInitializationTime) > (60 * 1000);
    }

    /**
     * Any call may start a reconnect as a side effect, but it still answers from the current
     * cache.
     */
    public String getItemPrice(String productName) {
        if (!reconnectIfDisconnected() || !_skusDetails.containsKey(productName)) {
            return "N/A";
        } else {
            return _skusDetails.get(productName).getPrice();
        }
    }

    public String getItemCurrencyCode(String productName) {
        if (!reconnectIfDisconnected() || !_skusDetails.containsKey(productName)) {
            return "N/A";
        } else {
            return _skusDetails.get(productName).getPriceCurrencyCode();
        }
    }

    /**
     * The OK button launches the billing flow. Its outcome arrives later in onPurchasesUpdated,
     * not here.
     */
    public void purchaseItem(String productName) {
        if (!reconnectIfDisconnected()) {
            showToast("Error purchasing item, please make sure you have internet connection and try again");
            return;
        } else if (!_skusDetails.containsKey(productName)) {
            showToast("Error purchasing item, please make sure you have internet connection and try again." +
                    " For more details contact support");
            return;
        }
        final SkuDetails skuDetails = _skusDetails.get(productName);
        // The message is HTML rendered through Html.fromHtml, with the lowercased description in
        // bold.
        String msg = "This feature allows you to <b>" + skuDetails.getDescription().toLowerCase() + "</b>, and it costs " + skuDetails.getPrice() + ".<br/>Would you like to buy it ?";

        if (productName.equals(NO_ADS_FEATURE_NAME))
            msg += "<br/><br/>Note: After purchasing, you may have to restart the app to see no ads.";

        showBuyMessageOKCancel(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();
                billingClient.launchBillingFlow((Activity) _context, billingFlowParams);
            }
        });
    }

    /**
     * Reads the cache right away. updatePurchases is asynchronous, so its refreshed result only
     * affects later calls.
     */
    public boolean isItemPurchased(String productName) {
        if(!reconnectIfDisconnected())
            return false;
        updatePurchases(false);
        return _purchasesMap.containsKey(productName) &&  _purchasesMap.get(productName).getPurchaseState() == 1;
    }

    /**
     * Queries owned INAPP purchases and merges them into the cache in the callback. isFirstInit is
     * true only from initialize(), which then signals the activity that loading is done.
     */
    public void updatePurchases(final boolean isFirstInit) {
        if (!reconnectIfDisconnected()) {
            return;
        }
        QueryPurchasesParams qParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        billingClient.queryPurchasesAsync(qParams, new PurchasesResponseListener() {
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                Map<String, Purchase> purchasesMap = purchaseListToMap(purchases);
                updatePurchasesMap(purchasesMap);
                if(isFirstInit)
                    callDoAfterAdsMethods();
            }
        });
    }

    /**
     * Receives results of the purchase flow. On OK it merges them exactly as a query result would
     * be merged. A user cancel is silent, and any other code shows a toast.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Map<String, Purchase> purchasesMap = purchaseListToMap(purchases);
            updatePurchasesMap(purchasesMap);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // The user cancelled the purchase flow; nothing to report.
        } else {
            showToast("Error fetching in app products, please make sure you are connected to internet and try again");
        }
    }

    /**
     * The purchase check uses the cached map. After a successful consume, the purchases are
     * re-queried and the activity's loaded hook runs again so it can re-evaluate.
     */
    public void consumePurchase(String skuName) {
        if (!reconnectIfDisconnected()) {
            return;
        } else if (!isItemPurchased(skuName)) {
            showToast("Cannot consume item because it is not purchased");
            return;
        }
        Purchase purchase = _purchasesMap.get(skuName);
        String purchaseToken = purchase.getPurchaseToken();
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String s) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    showToast("Consumed in app purchase!");
                    updatePurchases(false);
                    callDoAfterAdsMethods();
                } else {
                    showToast("Error consuming in app purchase");
                }
            }
        });
    }

    /**
     * Toasts must be shown on the UI thread, so posting through the activity lets any caller
     * thread use this.
     */
    private void showToast(final String text) {
        ((Activity) _context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(_context, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Starts initialize() only when disconnected, not already initializing, and past the throttle.
     * The call that starts a reconnect still returns false, because initialize() sets
     * isInitializing.
     */
    private boolean reconnectIfDisconnected() {
        if (!isConnected && !isInitializing && isEnoughTimePassedFromLastReconnect())
            initialize();
        return (isConnected && !isInitializing);
    }



    /**
     * Builds a new client on each call and stamps the time first, so the throttle counts from the
     * start of the attempt. Each failure path clears both flags and still notifies the activity,
     * so it is not left waiting for loading to finish.
     */
    private void initialize() {
        isInitializing = true;
        _lastInitializationTime = System.currentTimeMillis();
        billingClient = BillingClient.newBuilder(_context).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    isConnected = true;

                    //Getting prices
                    List<String> skuList = new ArrayList<>();
                    // Only this one product's details are requested, so _skusDetails holds at most
                    // this key.
                    skuList.add("sharpenvideo_pro");
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                showToast("Error fetching in app products, please make sure you are connected to internet and try again");
                                isConnected = false;
                                // Clearing isInitializing here lets reconnectIfDisconnected retry
                                // once the throttle allows.
                                isInitializing = false;
                                callDoAfterAdsMethods();
                            } else {
                                Map<String, SkuDetails> skusDetails = new HashMap<>();
                                for (SkuDetails skuDetails : skuDetailsList)
                                    skusDetails.put(skuDetails.getSku(), skuDetails);
                                // Swaps in the new map whole rather than mutating the shared one.
                                _skusDetails = skusDetails;
                                // Must come before updatePurchases(true). Otherwise
                                // reconnectIfDisconnected would return false and the purchase
                                // query would be skipped.
                                isInitializing = false;
                                updatePurchases(true);
                            }
                        }
                    });
                } else {
                    showToast("Error fetching in app products, please make sure you are connected to internet and try again");
                    isConnected = false;
                    isInitializing = false;
                    callDoAfterAdsMethods();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clearing both flags makes the next public call, once past the throttle, open a
                // new connection.
                isConnected = false;
                isInitializing = false;
            }
        });
    }

    /**
     * Runs the activity's loaded hook on the UI thread. The context must implement
     * BuyableActivity.
     */
    private void callDoAfterAdsMethods() {
        ((Activity) _context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((BuyableActivity) _context).methodsToDoWhenInAppPurchaseManagerIsLoaded();
            }
        });
    }

    /**
     * Keeps only purchases in the PURCHASED state, so pending ones are left out. Each is keyed by
     * its first product id, and a later purchase with the same first id overwrites an earlier one.
     */
    private Map<String, Purchase> purchaseListToMap(List<Purchase> purchases) {
        Map<String, Purchase> res = new HashMap<>();
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                continue;
            String purchaseName = purchase.getProducts().get(0);
            res.put(purchaseName, purchase);
        }
        return res;
    }

    private void updatePurchasesMap(Map<String, Purchase> purchasesMap) {
        // Compares only key sets. For example, a cached {} against a new {"sharpenvideo_pro"}
        // replaces the map, starts the item and acknowledges it if needed. An equal key set
        // changes nothing, and the older Purchase objects are kept.
        if (!_purchasesMap.keySet().equals(purchasesMap.keySet())) {
            _purchasesMap = purchasesMap;
            for (final String purchaseName : purchasesMap.keySet()) {
                ((Activity) _context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((BuyableActivity) _context).startPurchasedItem(purchaseName);
                    }
                });
                Purchase purchase = purchasesMap.get(purchaseName);
                if (!purchase.isAcknowledged()) {
                    acknowledgePurchase(purchase);
                }
            }
        }
    }


    /**
     * Acknowledges by purchase token and shows a toast when the response arrives.
     */
    private void acknowledgePurchase(Purchase purchase) {
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                showToast("Acknowledged purchase");
            }
        };
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
    }

    /**
     * The message is rendered as HTML. Cancel has no listener, so it only dismisses the dialog.
     */
    private void showBuyMessageOKCancel(String message, DialogInterface.OnClickListener onOKClicked) {
        new AlertDialog.Builder(_context)
                .setMessage(Html.fromHtml(message))
                .setPositiveButton("OK", onOKClicked)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }
}

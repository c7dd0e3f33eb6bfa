package com.valvozo.sharpenvideo;

/** The activity that hosts InAppPurchaseManager, called back by it. */
public interface BuyableActivity {
    void methodsDoToWhenInAppPurchaseManagerIsLoaded();

    void startPurchasedItem(String purchaseName);
}

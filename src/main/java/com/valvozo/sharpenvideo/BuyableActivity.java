package com.valvozo.sharpenvideo;

/** The activity that hosts InAppPurchaseManager, called back by it. */
public interface BuyableActivity {
    void methodsToDoWhenInAppPurchaseManagerIsLoaded();

    /**
     * Called for a new purchase and for one already owned.
     */
    void startPurchasedItem(String purchaseName);
}

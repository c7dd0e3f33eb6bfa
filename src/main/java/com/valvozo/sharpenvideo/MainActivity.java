/*
 * Shows a single button that offers the no-ads upgrade, and answers the purchase manager through
 * the BuyableActivity callbacks. onCreate builds the button and its click handler before it
 * creates the manager. When loading finishes, methodsToDoWhenInAppPurchaseManagerIsLoaded writes
 * the price onto the button. startPurchasedItem disables the button once the no-ads item is
 * active.
 */
package com.valvozo.sharpenvideo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class MainActivity extends Activity implements BuyableActivity {
    private Button _buyButton;
    private InAppPurchaseManager _inAppPurchaseManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _buyButton = new Button(this);
        _buyButton.setText("Loading...");
        _buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _inAppPurchaseManager.purchaseItem(InAppPurchaseManager.NO_ADS_FEATURE_NAME);
            }
        });
        setContentView(_buyButton);
        // Built last, after _buyButton exists, because the manager's callbacks write to that
        // button.
        _inAppPurchaseManager = new InAppPurchaseManager(this);
    }

    @Override
    public void methodsToDoWhenInAppPurchaseManagerIsLoaded() {
        // An owned item leaves the text alone, so the "Pro version is on" text from
        // startPurchasedItem is not replaced by a price.
        if (!_inAppPurchaseManager.isItemPurchased(InAppPurchaseManager.NO_ADS_FEATURE_NAME))
            _buyButton.setText("Buy pro version, no ads: " + _inAppPurchaseManager.getItemPrice(InAppPurchaseManager.NO_ADS_FEATURE_NAME));
    }

    @Override
    public void startPurchasedItem(String purchaseName) {
        if (purchaseName.equals(InAppPurchaseManager.NO_ADS_FEATURE_NAME)) {
            _buyButton.setText("Pro version is on: no ads");
            _buyButton.setEnabled(false);
        }
    }
}

/*
 * Robolectric tests that drive MainActivity and InAppPurchaseManager against the in-memory billing
 * client. Before each test the client's static store is cleared and holds one product priced at
 * $2.99 USD. A test may then seed owned purchases, a response code or payment, and it starts the
 * activity. Every client answer is posted to the main looper, so the tests idle that looper before
 * they check any text, toast or state.
 */
package com.valvozo.sharpenvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String PRO = InAppPurchaseManager.NO_ADS_FEATURE_NAME;

    @Before
    public void putProductInCatalogue() {
        // The store lives in static fields, so without this a purchase or response code from one
        // test would carry into the next.
        BillingClient.reset();
        BillingClient.addProduct(new SkuDetails(PRO, "$2.99", "USD", "Remove Ads"));
    }

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the posted setup and query answers, so the button already shows its loaded text
        // when start returns.
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Button button(MainActivity activity) {
        // setContentView made the button the only child of the content frame.
        return (Button) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static InAppPurchaseManager loadedManager(MainActivity activity) {
        // A second manager bound to the same activity, idled so its own queries have been answered
        // before the test reads prices or ownership from it.
        InAppPurchaseManager manager = new InAppPurchaseManager(activity);
        idle();
        return manager;
    }

    private static void own(int purchaseState) {
        // Seeds an unacknowledged purchase with token "owned", so that it is found when the next
        // manager queries purchases.
        BillingClient.getOwnedPurchases().add(new Purchase(PRO, "owned", purchaseState, false));
    }

    @Test
    public void startShowsPrice() {
        assertEquals("Buy pro version, no ads: $2.99", button(start()).getText().toString());
    }

    @Test
    public void priceAndCurrencyComeFromCatalogue() {
        InAppPurchaseManager manager = loadedManager(start());
        assertEquals("$2.99", manager.getItemPrice(PRO));
        assertEquals("USD", manager.getItemCurrencyCode(PRO));
        // A product missing from the catalogue reads as "N/A" instead of failing.
        assertEquals("N/A", manager.getItemPrice("other"));
    }

    @Test
    public void buyConfirmsThenPaysOrNot() {
        MainActivity activity = start();
        button(activity).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.contains("remove ads") && message.contains("$2.99") && message.contains("restart the app"));
        // setPays is still false here, so the client reports USER_CANCELED: nothing is owned and
        // the button stays enabled.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(BillingClient.getOwnedPurchases().isEmpty());
        assertTrue(button(activity).isEnabled());

        // Now the flow pays: the client adds a purchase with token "token1", and the manager
        // acknowledges it, which sets its flag and shows the toast.
        BillingClient.setPays(true);
        button(activity).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Pro version is on: no ads", button(activity).getText().toString());
        assertFalse(button(activity).isEnabled());
        assertTrue(BillingClient.getOwnedPurchases().get(0).isAcknowledged());
        assertEquals("Acknowledged purchase", ShadowToast.getTextOfLatestToast());
        // "other" is not in the catalogue, so purchaseItem gives an error toast rather than
        // starting a flow.
        loadedManager(activity).purchaseItem("other");
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" For more details contact support"));
    }

    @Test
    public void onlyPurchasedPurchaseTurnsProOnAtStart() {
        own(Purchase.PurchaseState.PURCHASED);
        MainActivity activity = start();
        assertEquals("Pro version is on: no ads", button(activity).getText().toString());
        // A PURCHASED state is enough for isItemPurchased, even though the seeded purchase starts
        // unacknowledged.
        assertTrue(loadedManager(activity).isItemPurchased(PRO));

        BillingClient.getOwnedPurchases().clear();
        // After the clear, only a PENDING purchase exists, and the new activity still offers the
        // upgrade at its price.
        own(Purchase.PurchaseState.PENDING);
        Button button = button(start());
        assertEquals("Buy pro version, no ads: $2.99", button.getText().toString());
        assertTrue(button.isEnabled());
    }

    @Test
    public void consumeOwnedOrNot() {
        own(Purchase.PurchaseState.PURCHASED);
        InAppPurchaseManager manager = loadedManager(start());
        // Consumes the "owned" token, which the client then removes from its list once idled.
        manager.consumePurchase(PRO);
        idle();
        assertEquals("Consumed in app purchase!", ShadowToast.getTextOfLatestToast());
        assertFalse(manager.isItemPurchased(PRO));
        // No idle comes before the next check, so the refusal is shown by the manager at once,
        // without a posted answer from the client.
        manager.consumePurchase(PRO);
        assertEquals("Cannot consume item because it is not purchased", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(instrumentedPackages = "com.valvozo.sharpenvideo")
    public void billingUnavailableShowsErrorThenReconnectsOnlyAfterAMinute() {
        BillingClient.setResponseCode(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
        MainActivity activity = start();
        // Setup fails with BILLING_UNAVAILABLE, so no price is loaded and the button shows "N/A".
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error fetching in app products"));
        assertEquals("Buy pro version, no ads: N/A", button(activity).getText().toString());
        InAppPurchaseManager manager = loadedManager(activity);
        BillingClient.setResponseCode(BillingClient.BillingResponseCode.OK);
        // Only 30 seconds have passed, under the one-minute wait, so this call does not reconnect
        // even though the code is OK now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        manager.getItemPrice(PRO);
        idle();
        assertEquals("N/A", manager.getItemPrice(PRO));
        // With 61 seconds passed in total, the next getItemPrice call starts a reconnect, and
        // after the idle the price is $2.99.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        manager.getItemPrice(PRO);
        idle();
        assertEquals("$2.99", manager.getItemPrice(PRO));
    }
}

/*
 * Checks the remove-ads flow without a store. It covers the sheet's text and close button, and a
 * purchase click that records nothing when billing gives no details. It also calls
 * onPurchasesUpdated directly with a built purchase; the resulting flag in the purchases
 * preferences decides whether ads show on the next start.
 */
package com.jalmebex.mcserverconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RemoveAdsTest {

    private static boolean adsRemoved(Context context) {
        SharedPreferences purchases = context.getSharedPreferences(Constants.purchasePrefsName, Context.MODE_PRIVATE);
        // Defaults to false, so a missing flag reads as ads still on.
        return purchases.getBoolean(Constants.billingPublicKey, false);
    }

    /** Reports a purchase in the given Play Billing purchase state (0 purchased, 4 pending) as billing would. */
    private static MainActivity reportPurchase(int purchaseState) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Built from a minimal purchase JSON with an empty signature; only productId and
        // purchaseState are set.
        Purchase purchase = new Purchase("{\"productId\":\"remove_ads\",\"purchaseState\":" + purchaseState + "}", "");
        BillingResult ok = BillingResult.newBuilder().setResponseCode(Constants.serviceOkCode).build();
        // Called directly, as billing would after a purchase, skipping the billing flow.
        activity.onPurchasesUpdated(ok, Collections.singletonList(purchase));
        return activity;
    }

    @Test
    public void sheetShowsItsTextAndClosesAndUnavailableBillingBuysNothing() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.remove_ads_butt).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("One time purchase\n" + MainActivity.itemPrice, ((TextView) sheet.findViewById(R.id.iapPrice)).getText().toString());
        // itemPrice starts empty rather than null, so the label never gains a "null".
        assertFalse(MainActivity.itemPrice.contains("null"));

        sheet.findViewById(R.id.purchase_button).performClick();
        // With no details loaded, purchaseRemoveAds launches nothing and the flag stays unset.
        assertFalse(adsRemoved(activity));
        sheet.findViewById(R.id.close_sheet).performClick();
        assertFalse(sheet.isShowing());
    }

    @Test
    public void purchasedRemovesAdsFromTheNextStart() throws Exception {
        reportPurchase(0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A second activity reads the flag at start and hides the remove-ads button, while the
        // main button still shows the start image.
        assertEquals(View.GONE, activity.findViewById(R.id.remove_ads_butt).getVisibility());
        assertEquals(R.drawable.start_server_button, shadowOf(MainActivity.mainButton.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void pendingPurchaseLeavesAdsOn() throws Exception {
        assertFalse(adsRemoved(reportPurchase(4)));
    }
}

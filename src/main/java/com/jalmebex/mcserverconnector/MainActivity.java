/*
 * Runs the app's single activity: it adds the server, favorites and help screens once, switches
 * which one is shown, starts and stops a ServerRelay from the server screen's fields, and sells
 * the remove-ads item through Play Billing. The static fields are the state that the screens and
 * tests share: serverRunning and relay hold the running relay, serverFragment the server screen,
 * and itemPrice the price. Billing runs in order: connect, query the item's details, then allow
 * the purchase flow. A finished purchase is only recorded as a flag in the purchases preferences.
 */
package com.jalmebex.mcserverconnector;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.Collections;
import java.util.List;

/**
 * Holds the server, favorites and help screens. All three stay alive and only one is shown, so
 * FavoriteServersFragment can read the server screen's fields while the favorites screen shows.
 */
public class MainActivity extends FragmentActivity implements PurchasesUpdatedListener {
    private static final String removeAdsSku = "remove_ads";

    /**
     * Read by toggleServer to choose between start and stop; it flips only after a start or stop
     * has gone through.
     */
    public static boolean serverRunning;
    public static ImageButton mainButton;
    public static ServerFragment serverFragment;
    /**
     * Stays empty until queryRemoveAdsPrice gets an answer.
     */
    public static String itemPrice = "";

    /**
     * Static, so a later activity instance can still stop a relay that an earlier one started.
     */
    private static ServerRelay relay;

    /**
     * Order matters: showScreen picks screens by index, with 0 the server, 1 the favorites and 2
     * the help screen.
     */
    private final Fragment[] screens = {new ServerFragment(), new FavoriteServersFragment(), new HelpFragment()};
    private BillingClient billingClient;
    private SkuDetails removeAdsDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        serverFragment = (ServerFragment) screens[0];
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment screen : screens) {
            transaction.add(R.id.screen, screen);
        }
        // commitNow adds the fragments at once, so the show and hide calls in showScreen find them
        // already added.
        transaction.commitNow();
        showScreen(findViewById(R.id.show_server));

        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only a working connection queries the price; otherwise removeAdsDetails stays
                // null and the purchase button does nothing.
                if (billingResult.getResponseCode() == Constants.serviceOkCode) {
                    queryRemoveAdsPrice();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /** Shows the screen of the clicked switch button and hides the other two. */
    public void showScreen(View view) {
        // Any id other than the favorites or help button falls to 0, the server screen.
        int shown = view.getId() == R.id.show_favorites ? 1 : view.getId() == R.id.show_help ? 2 : 0;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < screens.length; i++) {
            if (i == shown) transaction.show(screens[i]);
            else transaction.hide(screens[i]);
        }
        transaction.commitNow();
    }

    /** The start button (R.id.start_server): starts the relay with the server screen's ip and port, or stops it. */
    public void toggleServer(View view) {
        EditText ip = serverFragment.getView().findViewById(R.id.server_ip);
        EditText port = serverFragment.getView().findViewById(R.id.server_port);

        if (serverRunning) {
            relay.stopRelay();
            ServerFragment.postResetConnectionInfo();
        } else {
            int portNumber;
            try {
                portNumber = Integer.parseInt(port.getText().toString());
            } catch (NumberFormatException ex) {
                // A port that isn't a number returns before serverRunning flips, so the relay
                // stays stopped and the fields stay editable.
                return;
            }
            // The ip and port are saved before the relay starts, so the next start shows this
            // server. A bad host is only found on the relay's thread, which logs it, while
            // serverRunning still turns true.
            getApplicationContext().getSharedPreferences(Constants.serverDataPrefsName, Context.MODE_PRIVATE).edit()
                    .putString("server_ip", ip.getText().toString()).putInt("server_port", portNumber).apply();
            relay = new ServerRelay(ip.getText().toString(), portNumber);
            relay.start();
        }
        // The fields are locked while running, since the relay keeps the ip and port it was built
        // with and would not see a change.
        serverRunning = !serverRunning;
        ip.setEnabled(!serverRunning);
        port.setEnabled(!serverRunning);
        mainButton.setImageResource(serverRunning ? R.drawable.stop_server_button : R.drawable.start_server_button);
    }

    private void queryRemoveAdsPrice() {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(Collections.singletonList(removeAdsSku))
                .setType(BillingClient.SkuType.INAPP).build();
        billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
            // Only the first detail is kept; a null or empty answer leaves the earlier price and
            // details in place.
            if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
                removeAdsDetails = skuDetailsList.get(0);
                itemPrice = removeAdsDetails.getPrice();
            }
        });
    }

    /** The remove-ads sheet's purchase button. Without the product's details from billing it does nothing. */
    public void purchaseRemoveAds(View view) {
        if (removeAdsDetails != null) {
            billingClient.launchBillingFlow(this, BillingFlowParams.newBuilder().setSkuDetails(removeAdsDetails).build());
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int response = billingResult.getResponseCode();
        // ITEM_ALREADY_OWNED is handled like OK, so buying again still records the flag; a null
        // list ends here.
        if ((response != Constants.serviceOkCode && response != Constants.itemAlreadyOwnedCode) || purchases == null) {
            return;
        }
        for (Purchase purchase : purchases) {
            // Only the purchased state sets the flag; a pending purchase leaves it unset, and
            // nothing here ever clears it.
            if (purchase.getPurchaseState() == Constants.purchaseStatePurchased) {
                getSharedPreferences(Constants.purchasePrefsName, Context.MODE_PRIVATE).edit()
                        .putBoolean(Constants.billingPublicKey, true).apply();
            }
        }
    }
}

/*
 * Gathers the names of the app's three preference files, its outside links and the Play Billing
 * numbers that MainActivity compares against, so the activity and the tests read the same values.
 */
package com.jalmebex.mcserverconnector;

class Constants {
    /**
     * Preference file names; the tests open the same files to seed or check what the app saved.
     */
    static final String serverListPrefsName = "server_list";
    static final String serverDataPrefsName = "server_data";
    static final String purchasePrefsName = "purchases";

    // The key of the purchased flag: a placeholder text, not a real key.
    static final String billingPublicKey = "remove_ads_purchased";

    static final String playStoreUrl = "https://store.example/apps/details?id=com.jalmebex.mcserverconnector";
    static final String discordUrl = "https://discord.example/invite";
    static final String privacyPolicyUrl = "https://privacy.example/mcserverconnector";

    // Play Billing's numbers: BillingResponseCode OK and ITEM_ALREADY_OWNED, PurchaseState
    // PURCHASED.
    static final int serviceOkCode = 0;
    static final int itemAlreadyOwnedCode = 7;
    static final int purchaseStatePurchased = 1;
}

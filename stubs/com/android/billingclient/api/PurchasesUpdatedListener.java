// Stand-in for Google Play Billing, which no served registry offers: only the members NoiseMeterActivity calls.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}

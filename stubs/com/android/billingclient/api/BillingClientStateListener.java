// Stand-in for Google Play Billing, which no served registry offers: only the members NoiseMeterActivity calls.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingServiceDisconnected();

    void onBillingSetupFinished(BillingResult billingResult);
}

// Stand-in for Google Play Billing, which no served registry offers: only the members NoiseMeterActivity calls.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }
}

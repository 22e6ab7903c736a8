// Stand-in for Google Play Billing, which no served registry offers: only the members NoiseMeterActivity calls.
package com.android.billingclient.api;

import java.util.List;

/**
 * Carries only the SKU list; setType ignores its argument, unlike Play Billing, which keeps the
 * product type.
 */
public class SkuDetailsParams {
    private final List<String> skus;

    private SkuDetailsParams(List<String> skus) {
        this.skus = skus;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    List<String> getSkusList() {
        return skus;
    }

    public static class Builder {
        private List<String> skus;

        public Builder setSkusList(List<String> skus) {
            this.skus = skus;
            return this;
        }

        public Builder setType(String type) {
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(skus);
        }
    }
}

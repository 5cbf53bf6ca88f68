/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing), which no reachable registry
 * serves. It holds only the members the app calls and answers as a store where nothing is bought:
 * it connects, lists the asked products, reports no purchases, and never starts a purchase.
 */
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    List<String> skus;
    String type;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skus) {
            params.skus = skus;
            return this;
        }

        public Builder setType(String type) {
            params.type = type;
            return this;
        }

        public SkuDetailsParams build() {
            return params;
        }
    }
}

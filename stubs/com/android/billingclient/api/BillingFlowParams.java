/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing), which no reachable registry
 * serves. It holds only the members the app calls and answers as a store where nothing is bought:
 * it connects, lists the asked products, reports no purchases, and never starts a purchase.
 */
package com.android.billingclient.api;

public class BillingFlowParams {
    SkuDetails skuDetails;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}

/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing), which no reachable registry
 * serves. It holds only the members the app calls and answers as a store where nothing is bought:
 * it connects, lists the asked products, reports no purchases, and never starts a purchase.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.json = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return json.optString("productId");
    }
}

/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing), which no reachable registry
 * serves. It holds only the members the app calls and answers as a store where nothing is bought:
 * it connects, lists the asked products, reports no purchases, and never starts a purchase.
 */
package com.android.billingclient.api;

import java.util.List;

/** The stand-in never makes one; the type exists for the listeners' signatures and their reader. */
public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final List<String> products;
    private final int purchaseState;
    private final boolean acknowledged;

    /**
     * Private, so nothing can build a Purchase, unlike the real class, whose public constructor
     * takes the purchase JSON and its signature.
     */
    private Purchase(List<String> products, int purchaseState, boolean acknowledged) {
        this.products = products;
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
    }

    public List<String> getProducts() {
        return products;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}

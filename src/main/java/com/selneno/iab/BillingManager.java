/*
 * The constructor creates one LiveData per product id and builds the client with this object as
 * both its purchase and connection listener. It then posts status 0 and connects. After a
 * successful setup it posts 1, fills the details LiveData asynchronously and queries owned
 * purchases, which post 2 and then one state per product in skus order. A dropped connection posts
 * 98 and 97 and reconnects at once. Later purchases arrive through onPurchasesUpdated, which also
 * clears purchaseState.
 */
package com.selneno.iab;

import android.app.Application;
import android.os.Bundle;

import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import billing.BillingResult;
import debug.DebugLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's link to Google Play Billing for its one-time products. It connects, keeps each
 * product's details in skuDetailsMap, and reports its state as Bundles with a "BMS" code on
 * events: 0 init, 1 setup ok, 2 purchases refreshed, then per product 4 unpurchased, 5 pending,
 * 6 purchased, 7 purchased and acknowledged; 98 disconnected, 97 reconnecting. purchaseState is
 * true while a purchase flow is open.
 */
public class BillingManager implements BillingClientStateListener, PurchasesUpdatedListener {

    public static volatile BillingManager instance;

    /**
     * postValue can be called from any thread, but when several posts land before the main thread
     * runs, observers see only the last, so 98 then 97 may show only 97.
     */
    public final MutableLiveData<Bundle> events = new MutableLiveData<>();
    public final MutableLiveData<Boolean> purchaseState = new MutableLiveData<>();
    /**
     * Keys are fixed in the constructor, and details returned for any other id are dropped.
     */
    public final Map<String, MutableLiveData<SkuDetails>> skuDetailsMap = new HashMap<>();
    public final List<String> skus;
    public final BillingClient billingClient;

    public BillingManager(Application application, String[] skus) {
        // The caller's order is kept, and it sets the order of the per-product status posts.
        this.skus = Arrays.asList(skus);
        for (String sku : skus) {
            skuDetailsMap.put(sku, new MutableLiveData<>());
        }
        billingClient = BillingClient.newBuilder(application).setListener(this).enablePendingPurchases().build();
        postStatus(0);
        billingClient.startConnection(this);
    }

    public final void postStatus(int status) {
        Bundle bundle = new Bundle();
        bundle.putInt("BMS", status);
        events.postValue(bundle);
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        DebugLog.log("onBillingSetupFinished: " + billingResult.responseCode + " " + billingResult.debugMessage);
        // On a failed setup nothing more is posted and no reconnect is started here.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            return;
        }
        postStatus(1);
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(BillingClient.SkuType.INAPP).build();
        billingClient.querySkuDetailsAsync(params, (result, detailsList) -> {
            if (result.responseCode == BillingClient.BillingResponseCode.OK && detailsList != null) {
                for (SkuDetails details : detailsList) {
                    MutableLiveData<SkuDetails> liveDetails = skuDetailsMap.get(details.getSku());
                    if (liveDetails != null) {
                        liveDetails.postValue(details);
                    }
                }
            }
        });
        refreshPurchases();
    }

    @Override
    public void onBillingServiceDisconnected() {
        postStatus(98);
        postStatus(97);
        billingClient.startConnection(this);
    }

    public final void refreshPurchases() {
        // Only a successful query posts 2, and a failure leaves earlier states standing.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (result, purchases) -> {
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                postStatus(2);
                processPurchases(purchases);
            }
        });
    }

    /** Reports each product's state; a product with no purchase is unpurchased. */
    public final void processPurchases(List<Purchase> purchases) {
        for (String sku : skus) {
            // Stays 4 unless a matching purchase changes it; among several purchases of one
            // product the last in the list wins, so a pending one followed by an unacknowledged
            // purchased one gives 6.
            int status = 4;
            for (Purchase purchase : purchases) {
                if (purchase.getProducts().contains(sku)) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        status = purchase.isAcknowledged() ? 7 : 6;
                    } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                        status = 5;
                    }
                }
            }
            postStatus(status);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A cancelled or failed flow is only logged, and no states are posted again.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            processPurchases(purchases);
        } else {
            DebugLog.log("onPurchasesUpdated: " + billingResult.responseCode + " " + billingResult.debugMessage);
        }
        // Cleared on every callback, success or not.
        purchaseState.postValue(Boolean.FALSE);
    }
}

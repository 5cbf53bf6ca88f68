/*
 * Starts a one-item purchase. It wraps a single SkuDetails in a list, checks it, fills the
 * purchase parameters with fixed defaults, then tests the connection's listener, readiness and
 * feature flags in a set order before building the launch bundle. The launch runs as an async task
 * on the connection with a 5000 ms limit, and the BUY_INTENT from the returned bundle is passed to
 * ProxyBillingActivity. Every outcome leaves the labelled block with result set. Failures go to
 * the connection's logger and to deliverResult, while success and the no-listener case are not
 * delivered.
 */
package billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.internal.measurement.K1_2;

import async.BillingCallable;
import events.BillingEvents;
import helpers.BillingParams;
import outcome.BillingOutcome;
import util.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

/**
 * Play Billing's launchBillingFlow as the first commit held it, inlined into
 * ActionClickListener's purchase branch. That branch now calls the billing client's
 * launchBillingFlow; this library code is set aside here, out of the build (README, "Left out of
 * the build").
 */
final class InlinedLaunchBillingFlow {

    /**
     * Returns the outcome of one launch attempt. A null details throws IllegalArgumentException.
     * manage supplies the intent read for PROXY_PACKAGE and starts ProxyBillingActivity.
     * billingClient supplies the listener, readiness, feature flags, logger and task runner that
     * every later step reads, so the result depends on its state at call time.
     */
    static BillingOutcome launch(Activity manage, BillingConnection billingClient, SkuDetails details) {
            BillingConnection billingClient = billingMgr.billingClient;
            // The list holds just this one entry, so the checks that need more than one
            // SKU are skipped.
            ArrayList<SkuDetails> list = new ArrayList<>();
            // A null details is still added here, and the null check below then rejects it.
            list.add(details);

            // purchaseParams holds every purchase option. The feature checks read it, and the
            // extra-params path passes it whole to LaunchFlowTask.
            PurchaseFlowParams purchaseParams = new PurchaseFlowParams();
            // The list must be non-empty and hold no null entry, or an
            // IllegalArgumentException is thrown before any billing call.
            boolean hasDetails = !list.isEmpty();
            if (!hasDetails) {
                throw new IllegalArgumentException("Details of the products must be provided.");
            }
            if (!hasDetails) {
                throw null;
            }
            if (list.contains(null)) {
                throw new IllegalArgumentException("SKU cannot be null.");
            }
            String samePackageMessage = "All SKUs must have the same package name.";
            String sameTypeMessage = "SKUs should have the same type.";
            // With several SKUs, all must share the first one's type and package name. A
            // pair where either side is "play_pass_subs" is exempt.
            if (list.size() > 1) {
                // firstDetails supplies the reference values, and every entry, the first one
                // included, is compared against them.
                SkuDetails firstDetails = list.get(0);
                String firstType = firstDetails.a();
                Iterator<SkuDetails> typeIterator = list.iterator();
                while (typeIterator.hasNext()) {
                    SkuDetails item = typeIterator.next();
                    // For example, a first entry whose a() value is "subs" and another whose value
                    // is "inapp" throws sameTypeMessage. "play_pass_subs" on either side skips the
                    // comparison for that pair.
                    if (!firstType.equals("play_pass_subs") && !item.a().equals("play_pass_subs") && !firstType.equals(item.a())) {
                        throw new IllegalArgumentException(sameTypeMessage);
                    }
                }
                // optString returns an empty string for a missing key, so an entry without
                // packageName matches only a first entry that also lacks it.
                String firstPackage = firstDetails.b.optString("packageName");
                Iterator<SkuDetails> packageIterator = list.iterator();
                while (packageIterator.hasNext()) {
                    SkuDetails item = packageIterator.next();
                    // The exemption tests firstType, so a first entry of "play_pass_subs" skips
                    // every comparison in both loops.
                    if (!firstType.equals("play_pass_subs") && !item.a().equals("play_pass_subs") && !firstPackage.equals(item.b.optString("packageName"))) {
                        throw new IllegalArgumentException(samePackageMessage);
                    }
                }
            }
            // This is true when the first SKU's JSON has a non-empty packageName. It
            // counts as an extra param below, so the client must then support extra
            // params.
            purchaseParams.hasPackageName = hasDetails && !list.get(0).b.optString("packageName").isEmpty();
            purchaseParams.accountId = null;
            purchaseParams.profileId = null;

            // TextUtils.isEmpty(null) is true, so both flags are false here and the rule
            // against giving old-purchase data and an external transaction id together
            // never trips.
            boolean hasOldPurchase = !(TextUtils.isEmpty(null) && TextUtils.isEmpty(null));
            boolean hasExternalTransaction = !TextUtils.isEmpty(null);
            if (hasOldPurchase && hasExternalTransaction) {
                throw new IllegalArgumentException("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.");
            }
            // There is no upgrade or replacement. The token and external id are null and
            // both modes are 0, so none of them adds a key to the bundle.
            BillingParams obtainedData = new BillingParams();
            obtainedData.oldPurchaseToken = null;
            obtainedData.replaceMode = 0;
            obtainedData.prorationMode = 0;
            obtainedData.externalTransactionId = null;
            purchaseParams.updateParams = obtainedData;
            // skuDetailsList is a fresh ArrayList with the same single entry, and skuList below
            // copies it again.
            purchaseParams.skuDetailsList = new ArrayList<>(list);
            // false keeps isOfferPersonalizedByDeveloper out of the bundle and out of
            // hasExtraParams.
            purchaseParams.personalizedOffer = false;
            com.google.android.gms.internal.play_billing.c_2 unusedDefault = com.google.android.gms.internal.play_billing.e_2.p;
            purchaseParams.productDetailsList = com.google.android.gms.internal.play_billing.h_2.s;

            BillingOutcome result;
            // Every failure below sets result, logs it and leaves the block through break
            // launch. result is always assigned before it is read after the block.
            launch:
            {
                // Without a purchases listener the result is only logged, never passed to
                // deliverResult.
                if (billingClient.purchasesBroadcast != null
                        && ((PurchasesReceiver) billingClient.purchasesBroadcast.receiver).listener != null) {
                    // A connection that is not ready ends with disconnected before any SKU field
                    // is read.
                    if (!billingClient.isReady()) {
                        // Each failure follows one pattern. It builds an event with
                        // BillingEvents.buildLogEvent from a case code, 2 and the result, hands it
                        // to logger.F, then passes the result to deliverResult.
                        K1_2 eventLogger = billingClient.logger;
                        result = BillingResults.disconnected;
                        eventLogger.F(BillingEvents.buildLogEvent(2, 2, result));
                        billingClient.deliverResult(result);
                    } else {
                        // skuList always holds the one entry added at the start, so firstSku is
                        // that details object. Its productId and a() value drive both launch
                        // paths.
                        ArrayList<SkuDetails> skuList = new ArrayList<>();
                        skuList.addAll(purchaseParams.skuDetailsList);
                        com.google.android.gms.internal.play_billing.e_2 productList = purchaseParams.productDetailsList;
                        Iterator<SkuDetails> skuIterator = skuList.iterator();
                        SkuDetails firstSku = skuIterator.hasNext() ? skuIterator.next() : null;
                        Iterator productIterator = productList.iterator();
                        LogUtil.checkItem(productIterator.hasNext() ? productIterator.next() : null);
                        // productId is an empty string, not null, when the JSON has no productId
                        // key, and it is sent as it is.
                        String productId = firstSku.b.optString("productId");
                        // skuType is the first entry's a() value. "subs" brings in the
                        // subscription check next, and the value travels with productId to
                        // whichever task launches.
                        String skuType = firstSku.a();
                        // The checks run in a fixed order, and the first unsupported
                        // feature decides the result: subscriptions, then extra params,
                        // then multi-item, then product details.
                        if (skuType.equals("subs") && !billingClient.subscriptionsSupported) {
                            com.google.android.gms.internal.play_billing.n_2.e("BillingClient", "Current client doesn't support subscriptions.");
                            K1_2 eventLogger = billingClient.logger;
                            result = BillingResults.subscriptionsUnsupported;
                            eventLogger.F(BillingEvents.buildLogEvent(9, 2, result));
                            billingClient.deliverResult(result);
                        } else {
                            // With the defaults set above, only hasPackageName can make this true.
                            // A first SKU whose JSON has packageName "p" makes the launch need
                            // extraParamsSupported, and one without a packageName does not.
                            BillingParams updateParams = purchaseParams.updateParams;
                            // Any non-default purchase option counts as an extra param and
                            // needs extraParamsSupported.
                            boolean hasExtraParams = purchaseParams.accountId != null || purchaseParams.profileId != null
                                    || updateParams.externalTransactionId != null || updateParams.replaceMode != 0
                                    || updateParams.prorationMode != 0 || purchaseParams.hasPackageName || purchaseParams.personalizedOffer;
                            // This fails only when both conditions hold. A client with
                            // extraParamsSupported always passes, and a client without it passes
                            // when hasExtraParams is false.
                            if (hasExtraParams && !billingClient.extraParamsSupported) {
                                com.google.android.gms.internal.play_billing.n_2.e("BillingClient", "Current client doesn't support extra params for buy intent.");
                                K1_2 eventLogger = billingClient.logger;
                                result = BillingResults.extraParamsUnsupported;
                                eventLogger.F(BillingEvents.buildLogEvent(18, 2, result));
                                billingClient.deliverResult(result);
                            } else if (skuList.size() > 1 && !billingClient.multiItemSupported) {
                                com.google.android.gms.internal.play_billing.n_2.e("BillingClient", "Current client doesn't support multi-item purchases.");
                                K1_2 eventLogger = billingClient.logger;
                                result = BillingResults.multiItemUnsupported;
                                eventLogger.F(BillingEvents.buildLogEvent(19, 2, result));
                                billingClient.deliverResult(result);
                            } else if (!productList.isEmpty() && !billingClient.productDetailsSupported) {
                                com.google.android.gms.internal.play_billing.n_2.e("BillingClient", "Current client doesn't support purchases with ProductDetails.");
                                K1_2 eventLogger = billingClient.logger;
                                result = BillingResults.productDetailsUnsupported;
                                eventLogger.F(BillingEvents.buildLogEvent(20, 2, result));
                                billingClient.deliverResult(result);
                            } else {
                                Activity activity;
                                Future future;
                                int failureReason;
                                // There are two launch paths. With extra params supported,
                                // the options go in a bundle for LaunchFlowTask. Without
                                // it, only productId and type go to BillingCallable.
                                // failureReason (78 or 80) tells the two paths apart in
                                // the log.
                                if (billingClient.extraParamsSupported) {
                                    // Both paths use manage as the activity for the intent read
                                    // and for starting ProxyBillingActivity.
                                    activity = manage;
                                    String offerTokenKey = "SKU_OFFER_ID_TOKEN_LIST";
                                    String offerIdKey = "SKU_OFFER_ID_LIST";
                                    // Both client flags are read once, before the bundle is built,
                                    // and each is written only if true.
                                    boolean pendingEnabled = billingClient.pendingPurchasesEnabled;
                                    boolean alternativeEnabled = billingClient.alternativeBillingEnabled;
                                    String libraryVersion = billingClient.libraryVersion;
                                    // playBillingLibraryVersion is always put, so the bundle is
                                    // never empty even when no option applies.
                                    Bundle buildBundleExtraParams = new Bundle();
                                    buildBundleExtraParams.putString("playBillingLibraryVersion", libraryVersion);
                                    BillingParams flowUpdate = purchaseParams.updateParams;
                                    // prorationMode takes precedence over replaceMode, and
                                    // both are written under the same "prorationMode" key.
                                    // For example, prorationMode 0 with replaceMode 2
                                    // stores 2. Both 0 stores nothing.
                                    int i = flowUpdate.prorationMode;
                                    if (i != 0) {
                                        buildBundleExtraParams.putInt("prorationMode", i);
                                    } else {
                                        i = flowUpdate.replaceMode;
                                        if (i != 0) {
                                            buildBundleExtraParams.putInt("prorationMode", i);
                                        }
                                    }
                                    // accountId and profileId are null and TextUtils.isEmpty(null)
                                    // is true, so neither key is added.
                                    if (!TextUtils.isEmpty(purchaseParams.accountId)) {
                                        buildBundleExtraParams.putString("accountId", purchaseParams.accountId);
                                    }
                                    if (!TextUtils.isEmpty(purchaseParams.profileId)) {
                                        buildBundleExtraParams.putString("obfuscatedProfileId", purchaseParams.profileId);
                                    }
                                    if (purchaseParams.personalizedOffer) {
                                        buildBundleExtraParams.putBoolean("isOfferPersonalizedByDeveloper", true);
                                    }
                                    // isEmpty(null) is true, so this block and the other blocks
                                    // that test a literal null never add their keys.
                                    if (!TextUtils.isEmpty(null)) {
                                        buildBundleExtraParams.putStringArrayList("skusToReplace", new ArrayList<>(Arrays.asList(new String[]{null})));
                                    }
                                    // oldPurchaseToken and externalTransactionId were set to null,
                                    // so these two keys are left out too.
                                    if (!TextUtils.isEmpty((String) purchaseParams.updateParams.oldPurchaseToken)) {
                                        buildBundleExtraParams.putString("oldSkuPurchaseToken", (String) purchaseParams.updateParams.oldPurchaseToken);
                                    }
                                    if (!TextUtils.isEmpty(null)) {
                                        buildBundleExtraParams.putString("oldSkuPurchaseId", null);
                                    }
                                    if (!TextUtils.isEmpty((String) purchaseParams.updateParams.externalTransactionId)) {
                                        buildBundleExtraParams.putString("originalExternalTransactionId", (String) purchaseParams.updateParams.externalTransactionId);
                                    }
                                    if (!TextUtils.isEmpty(null)) {
                                        buildBundleExtraParams.putString("paymentsPurchaseParams", null);
                                    }
                                    // These flags are put in the bundle only when true, so
                                    // an absent key means disabled.
                                    if (pendingEnabled) {
                                        buildBundleExtraParams.putBoolean("enablePendingPurchases", true);
                                    }
                                    if (alternativeEnabled) {
                                        buildBundleExtraParams.putBoolean("enableAlternativeBilling", true);
                                    }

                                    // The offer lists stay parallel to skuList, one entry
                                    // per SKU in the same order, even when the entry is
                                    // empty. skuTokens is different and keeps only the
                                    // non-empty tokens. Each list goes into the bundle
                                    // only if at least one entry is non-empty or non-zero.
                                    if (!skuList.isEmpty()) {
                                        ArrayList<String> skuTokens = new ArrayList<>();
                                        ArrayList<String> offerTokens = new ArrayList<>();
                                        ArrayList<String> offerIds = new ArrayList<>();
                                        ArrayList<Integer> offerTypes = new ArrayList<>();
                                        ArrayList<String> docIds = new ArrayList<>();
                                        boolean hasVrTag = false;
                                        boolean hasVrTag3 = false;
                                        int vrTags = 0;
                                        boolean hasVrTag4 = false;
                                        // For example, one SKU whose JSON has skuDetailsToken "t",
                                        // no offerIdToken, offer_id_token "o", and no offer_id,
                                        // offer_type or serializedDocid gives skuDetailsTokens
                                        // ["t"] and the offer-token list ["o"]. The offer-id,
                                        // offer-type and docid lists stay out because their flags
                                        // stay false or 0.
                                        for (SkuDetails sku : skuList) {
                                            // A missing skuDetailsToken reads as an empty string,
                                            // so that SKU adds nothing to skuTokens, and skuTokens
                                            // can be shorter than skuList.
                                            if (!sku.b.optString("skuDetailsToken").isEmpty()) {
                                                skuTokens.add(sku.b.optString("skuDetailsToken"));
                                            }
                                            JSONObject skuJson = sku.b;
                                            String offerToken = skuJson.optString("offerIdToken");
                                            // When "offerIdToken" is empty, the token is read
                                            // from the alternate key "offer_id_token".
                                            if (offerToken.isEmpty()) {
                                                offerToken = skuJson.optString("offer_id_token");
                                            }
                                            String offerId = sku.b.optString("offer_id");
                                            // optInt returns 0 for a missing key, so a SKU without
                                            // offer_type counts as having no offer type.
                                            int offerType = sku.b.optInt("offer_type");
                                            String docId = sku.b.optString("serializedDocid");
                                            offerTokens.add(offerToken);
                                            // hasVrTag turns true at the first non-empty offer
                                            // token and stays true, like the other flags OR-ed in
                                            // this loop.
                                            hasVrTag |= !TextUtils.isEmpty(offerToken);
                                            offerIds.add(offerId);
                                            hasVrTag3 |= !TextUtils.isEmpty(offerId);
                                            offerTypes.add(offerType);
                                            // vrTags becomes 1 as soon as any SKU has a non-zero
                                            // offer type, and stays 1.
                                            vrTags |= offerType != 0 ? 1 : 0;
                                            hasVrTag4 |= !TextUtils.isEmpty(docId);
                                            docIds.add(docId);
                                        }
                                        // skuTokens goes in whenever it has any entry. The other
                                        // lists always hold one entry per SKU, so their flags
                                        // decide instead.
                                        if (!skuTokens.isEmpty()) {
                                            buildBundleExtraParams.putStringArrayList("skuDetailsTokens", skuTokens);
                                        }
                                        if (hasVrTag) {
                                            buildBundleExtraParams.putStringArrayList(offerTokenKey, offerTokens);
                                        }
                                        if (hasVrTag3) {
                                            buildBundleExtraParams.putStringArrayList(offerIdKey, offerIds);
                                        }
                                        // If any SKU has a non-zero offer type, the whole list
                                        // goes in, its zeros included.
                                        if (vrTags != 0) {
                                            buildBundleExtraParams.putIntegerArrayList("SKU_OFFER_TYPE_LIST", offerTypes);
                                        }
                                        if (hasVrTag4) {
                                            buildBundleExtraParams.putStringArrayList("SKU_SERIALIZED_DOCID_LIST", docIds);
                                        }
                                        // The first SKU travels as productId in the launch
                                        // task. The rest go as additionalSkus with matching
                                        // additionalSkuTypes. For example, three SKUs give
                                        // two entries in each list.
                                        if (skuList.size() > 1) {
                                            // The capacity is size() - 1 because the first SKU is
                                            // left out.
                                            ArrayList<String> additionalSkus = new ArrayList<>(skuList.size() - 1);
                                            ArrayList<String> additionalTypes = new ArrayList<>(skuList.size() - 1);
                                            for (int i3 = 1; i3 < skuList.size(); i3++) {
                                                // For three SKUs with productIds "a", "b" and "c",
                                                // additionalSkus becomes ["b", "c"], and
                                                // additionalSkuTypes holds the a() values of the
                                                // same two entries.
                                                additionalSkus.add(skuList.get(i3).b.optString("productId"));
                                                additionalTypes.add(skuList.get(i3).a());
                                            }
                                            buildBundleExtraParams.putStringArrayList("additionalSkus", additionalSkus);
                                            buildBundleExtraParams.putStringArrayList("additionalSkuTypes", additionalTypes);
                                        }
                                    } else {
                                        ArrayList<String> additionalSkus = new ArrayList<>(productList.size() - 1);
                                        ArrayList<String> additionalTypes = new ArrayList<>(productList.size() - 1);
                                        ArrayList<String> skuTokens = new ArrayList<>();
                                        ArrayList<String> offerTokens = new ArrayList<>();
                                        ArrayList<String> docIds = new ArrayList<>();
                                        if (productList.size() > 0) {
                                            LogUtil.checkItem(productList.get(0));
                                            throw null;
                                        }
                                        // This path puts the offer-token key even when the list is
                                        // empty, so the check below then depends on
                                        // offerTokensSupported.
                                        buildBundleExtraParams.putStringArrayList(offerTokenKey, offerTokens);
                                        if (!skuTokens.isEmpty()) {
                                            buildBundleExtraParams.putStringArrayList("skuDetailsTokens", skuTokens);
                                        }
                                        if (!docIds.isEmpty()) {
                                            buildBundleExtraParams.putStringArrayList("SKU_SERIALIZED_DOCID_LIST", docIds);
                                        }
                                        if (!additionalSkus.isEmpty()) {
                                            buildBundleExtraParams.putStringArrayList("additionalSkus", additionalSkus);
                                            buildBundleExtraParams.putStringArrayList("additionalSkuTypes", additionalTypes);
                                        }
                                    }
                                    // Any bundle carrying the offer-token list needs
                                    // offerTokensSupported. Otherwise the launch stops
                                    // with offerTokensUnsupported.
                                    if (buildBundleExtraParams.containsKey(offerTokenKey) && !billingClient.offerTokensSupported) {
                                        K1_2 eventLogger = billingClient.logger;
                                        result = BillingResults.offerTokensUnsupported;
                                        eventLogger.F(BillingEvents.buildLogEvent(21, 2, result));
                                        billingClient.deliverResult(result);
                                        // Breaking here skips the request-code choice and the
                                        // launch, so no task is run.
                                        break launch;
                                    }
                                    boolean hasVrTag2 = false;
                                    // hasVrTag2 records that skuPackageName was added.
                                    // Only then can request code 15 be chosen.
                                    if (!TextUtils.isEmpty(firstSku.b.optString("packageName"))) {
                                        buildBundleExtraParams.putString("skuPackageName", firstSku.b.optString("packageName"));
                                        hasVrTag2 = true;
                                    }
                                    if (!TextUtils.isEmpty(null)) {
                                        buildBundleExtraParams.putString("accountName", null);
                                    }
                                    // When the manager's launch intent names a
                                    // PROXY_PACKAGE, its name and version name are passed
                                    // on. If that package is not installed, the text
                                    // "package not found" is stored in its place. A null
                                    // intent is only logged.
                                    Intent intent = activity.getIntent();
                                    // A null intent does not stop the launch. It only means no
                                    // proxy keys are added.
                                    if (intent == null) {
                                        com.google.android.gms.internal.play_billing.n_2.e("BillingClient", "Activity's intent is null.");
                                    } else if (!TextUtils.isEmpty(intent.getStringExtra("PROXY_PACKAGE"))) {
                                        String pkg = intent.getStringExtra("PROXY_PACKAGE");
                                        buildBundleExtraParams.putString("proxyPackage", pkg);

                                        try {
                                            // The version lookup uses the connection's context,
                                            // not the activity, with flags 0.
                                            buildBundleExtraParams.putString("proxyPackageVersion", billingClient.context.getPackageManager().getPackageInfo(pkg, 0).versionName);
                                        } catch (PackageManager.NameNotFoundException notFound) {
                                            buildBundleExtraParams.putString("proxyPackageVersion", "package not found");
                                        }
                                    }
                                    // The request code is chosen in priority order. It is
                                    // 17 when product details are supported and the
                                    // product list is non-empty, else 15 when package
                                    // names are supported and skuPackageName was set, else
                                    // 9 when pending purchases are enabled, else 6.
                                    int requestCode = billingClient.productDetailsSupported && !productList.isEmpty() ? 17
                                            : billingClient.packageNameSupported && hasVrTag2 ? 15
                                            : billingClient.pendingPurchasesEnabled ? 9 : 6;
                                    // For example, an empty product list, packageNameSupported
                                    // true and a first SKU with a packageName give request code
                                    // 15. LaunchFlowTask gets that code with productId, skuType,
                                    // purchaseParams and the bundle, and runAsync gets 5000L and
                                    // callbackHandler.
                                    future = billingClient.runAsync(new LaunchFlowTask(billingClient, requestCode, productId, skuType, purchaseParams, buildBundleExtraParams), 5000L, null, billingClient.callbackHandler);
                                    // 78 becomes the event code only when a non-zero response
                                    // comes back with a null bundle.
                                    failureReason = 78;
                                } else {
                                    activity = manage;
                                    // Without extra-params support, only productId, skuType and 1
                                    // reach BillingCallable, so none of the bundle options are
                                    // built.
                                    future = billingClient.runAsync(new BillingCallable(billingClient, productId, skuType, 1), 5000L, null, billingClient.callbackHandler);
                                    failureReason = 80;
                                }
                                // The try covers the wait, the response check and startActivity. A
                                // failure to start ProxyBillingActivity is therefore also turned
                                // into disconnected by the last catch.
                                try {
                                    // A null future, meaning no task could be scheduled,
                                    // is reported as disconnected.
                                    if (future == null) {
                                        K1_2 eventLogger = billingClient.logger;
                                        result = BillingResults.disconnected;
                                        eventLogger.F(BillingEvents.buildLogEvent(25, 2, result));
                                        billingClient.deliverResult(result);
                                        break launch;
                                    }
                                    // This waits at most 5000 ms. A timeout or a
                                    // cancellation gives timedOut. Any other exception,
                                    // including a bad bundle, gives disconnected.
                                    Bundle bundle = (Bundle) future.get(5000L, TimeUnit.MILLISECONDS);
                                    // bundle may be null here, which is why the event code below
                                    // tests it.
                                    int responseCode = com.google.android.gms.internal.play_billing.n_2.a("BillingClient", bundle);
                                    // responseMessage is used only when the code is non-zero,
                                    // where it goes with the code to BillingResults.of.
                                    String responseMessage = com.google.android.gms.internal.play_billing.n_2.c("BillingClient", bundle);
                                    // A non-zero code ends the launch with that code and
                                    // message. The event uses 23 when a bundle came back,
                                    // or the path's failureReason when it did not.
                                    if (responseCode != 0) {
                                        com.google.android.gms.internal.play_billing.n_2.e("BillingClient", "Unable to buy item, Error response code: " + responseCode);
                                        result = BillingResults.of(responseCode, responseMessage);
                                        billingClient.logger.F(BillingEvents.buildLogEvent(bundle != null ? 23 : failureReason, 2, result));
                                        billingClient.deliverResult(result);
                                        break launch;
                                    }
                                    // The returned PendingIntent is handed to
                                    // ProxyBillingActivity, started from the manager
                                    // activity.
                                    Intent intent = new Intent(activity, ProxyBillingActivity.class);
                                    // A null bundle with response code 0 makes getParcelable throw
                                    // NullPointerException. The general catch turns that into
                                    // disconnected.
                                    intent.putExtra("BUY_INTENT", (PendingIntent) bundle.getParcelable("BUY_INTENT"));
                                    // startActivity runs on the thread that called launch, after
                                    // the wait has finished.
                                    activity.startActivity(intent);
                                } catch (TimeoutException timeoutException) {
                                    com.google.android.gms.internal.play_billing.n_2.f("BillingClient", "Time out while launching billing flow. Try to reconnect", timeoutException);
                                    K1_2 eventLogger = billingClient.logger;
                                    result = BillingResults.timedOut;
                                    eventLogger.F(BillingEvents.buildLogEvent(4, 2, result));
                                    billingClient.deliverResult(result);
                                    break launch;
                                } catch (CancellationException cancellationException) {
                                    com.google.android.gms.internal.play_billing.n_2.f("BillingClient", "Time out while launching billing flow. Try to reconnect", cancellationException);
                                    K1_2 eventLogger = billingClient.logger;
                                    result = BillingResults.timedOut;
                                    eventLogger.F(BillingEvents.buildLogEvent(4, 2, result));
                                    billingClient.deliverResult(result);
                                    break launch;
                                } catch (Exception message) {
                                    com.google.android.gms.internal.play_billing.n_2.f("BillingClient", "Exception while launching billing flow. Try to reconnect", message);
                                    K1_2 eventLogger = billingClient.logger;
                                    result = BillingResults.disconnected;
                                    eventLogger.F(BillingEvents.buildLogEvent(5, 2, result));
                                    billingClient.deliverResult(result);
                                    break launch;
                                }
                                // ok is reached only after startActivity returns. Unlike the
                                // failures, it is neither handed to the logger nor delivered here.
                                result = BillingResults.ok;
                            }
                        }
                    }
                } else {
                    // noListener is chosen before readiness is checked, so a missing listener
                    // takes precedence even over a disconnected client.
                    K1_2 eventLogger = billingClient.logger;
                    result = BillingResults.noListener;
                    eventLogger.F(BillingEvents.buildLogEvent(12, 2, result));
                }
            }
        // On every failure path, the returned outcome is the same object that was given to
        // deliverResult.
        return result;
    }
}

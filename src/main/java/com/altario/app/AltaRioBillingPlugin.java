/*
 * Exposes Google Play subscription billing to the web layer as a Capacitor plugin with three
 * calls: purchase, restore, and a shortcut to the Play subscription settings page. Purchase and
 * restore both go through connectBillingClient, which builds one shared BillingClient on first use
 * and runs the requested step once the client is ready. A purchase looks up the product's details,
 * launches the Play billing sheet and stores the JS call in pendingPurchaseCall. The outcome
 * arrives later in onPurchasesUpdated, which settles that call and also broadcasts a
 * purchaseUpdated event, with purchases flattened by toPurchasePayload.
 */
package com.altario.app;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@CapacitorPlugin(name = "AltaRioBilling")
public class AltaRioBillingPlugin extends Plugin implements PurchasesUpdatedListener {
    /**
     * Created on first use and reused by every later call. Its listener is this plugin, so
     * purchase results from any billing flow arrive in onPurchasesUpdated.
     */
    private BillingClient billingClient;
    /**
     * The purchase call waiting for Play's asynchronous result. It is set just before the billing
     * flow launches and cleared once the call is resolved or rejected. Only one is held, so a
     * second purchase started before the first finishes replaces it.
     */
    private PluginCall pendingPurchaseCall;

    @PluginMethod
    public void purchase(PluginCall call) {
        // The empty default, the null check and the trim together reject missing, null or
        // whitespace-only IDs before any Play connection is opened.
        String productId = call.getString("productId", "");
        if (productId == null || productId.trim().isEmpty()) {
            call.reject("Google Play product ID is required.");
            return;
        }

        // The product query runs only after the client is connected. A setup failure rejects the
        // call instead.
        connectBillingClient(call, () -> queryAndLaunchSubscription(call, productId));
    }

    @PluginMethod
    public void restorePurchases(PluginCall call) {
        // Resolves with the subscriptions Play currently reports, each mapped through
        // toPurchasePayload. Nothing is acknowledged or consumed here.
        connectBillingClient(call, () -> billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build(),
            (billingResult, purchases) -> {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    call.reject(billingResult.getDebugMessage());
                    return;
                }
                JSObject response = new JSObject();
                JSArray items = new JSArray();
                // An empty result resolves with an empty purchases array rather than rejecting.
                for (Purchase purchase : purchases) {
                    items.put(toPurchasePayload(purchase));
                }
                response.put("purchases", items);
                call.resolve(response);
            }
        ));
    }

    @PluginMethod
    public void manageSubscriptions(PluginCall call) {
        String packageName = getContext().getPackageName();
        String productId = call.getString("productId", "");
        // The package and the optional product ID are URI-encoded so that unusual characters
        // cannot break the query string.
        StringBuilder url = new StringBuilder("https://play.google.com/store/account/subscriptions?package=");
        url.append(Uri.encode(packageName));
        if (productId != null && !productId.trim().isEmpty()) {
            url.append("&sku=").append(Uri.encode(productId));
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
        getActivity().startActivity(intent);
        // Resolves as soon as the intent is started and does not report what the user then does.
        call.resolve();
    }

    /**
     * Runs onReady immediately if the shared client is already connected. Otherwise it starts a
     * connection and runs onReady from the setup callback on success. On setup failure the given
     * call is rejected with Play's debug message and onReady does not run.
     */
    private void connectBillingClient(PluginCall call, Runnable onReady) {
        if (billingClient == null) {
            billingClient = BillingClient
                .newBuilder(getContext())
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        }
        if (billingClient.isReady()) {
            onReady.run();
            return;
        }

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    onReady.run();
                    return;
                }
                call.reject(billingResult.getDebugMessage());
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Queries the subscription's product details, then builds and launches a billing flow for it.
     * Every failure before the launch rejects the call directly. After a successful launch the
     * call is settled only in onPurchasesUpdated.
     */
    private void queryAndLaunchSubscription(PluginCall call, String productId) {
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(productId)
            .setProductType(BillingClient.ProductType.SUBS)
            .build();

        QueryProductDetailsParams queryParams = QueryProductDetailsParams.newBuilder()
            .setProductList(Collections.singletonList(product))
            .build();

        billingClient.queryProductDetailsAsync(queryParams, (billingResult, queryResult) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                call.reject(billingResult.getDebugMessage());
                return;
            }

            List<ProductDetails> details = queryResult.getProductDetailsList();
            if (details == null || details.isEmpty()) {
                call.reject("This Google Play subscription product is not available.");
                return;
            }

            // Only one product was requested, so the first entry is the one to buy.
            ProductDetails productDetails = details.get(0);
            List<BillingFlowParams.ProductDetailsParams> productParams = new ArrayList<>();
            BillingFlowParams.ProductDetailsParams.Builder productBuilder = BillingFlowParams.ProductDetailsParams
                .newBuilder()
                .setProductDetails(productDetails);
            // The first listed offer is used. With no offers the token comes back empty and
            // setOfferToken is skipped.
            String offerToken = firstOfferToken(productDetails);
            if (!offerToken.isEmpty()) {
                productBuilder.setOfferToken(offerToken);
            }
            productParams.add(productBuilder.build());

            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productParams);

            String accountPart = call.getString("familyId", "") + "|" + call.getString("accountId", "");
            String profilePart = call.getString("profileId", "");
            String obfuscatedAccountId = obfuscatedBillingId(accountPart);
            String obfuscatedProfileId = obfuscatedBillingId(profilePart);
            if (!obfuscatedAccountId.isEmpty()) {
                builder.setObfuscatedAccountId(obfuscatedAccountId);
            }
            if (!obfuscatedProfileId.isEmpty()) {
                builder.setObfuscatedProfileId(obfuscatedProfileId);
            }

            // Stored before the launch because Play reports the result through onPurchasesUpdated.
            // If the launch itself fails, the field is cleared and the call rejected here so it is
            // not left waiting.
            pendingPurchaseCall = call;
            BillingResult launchResult = billingClient.launchBillingFlow(getActivity(), builder.build());
            if (launchResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                pendingPurchaseCall = null;
                call.reject(launchResult.getDebugMessage());
            }
        });
    }

    /**
     * Returns an empty string when there are no offers or the token is null, so the caller only
     * needs to test isEmpty.
     */
    private String firstOfferToken(ProductDetails productDetails) {
        List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
        if (offers == null || offers.isEmpty()) {
            return "";
        }
        String offerToken = offers.get(0).getOfferToken();
        return offerToken == null ? "" : offerToken;
    }

    /**
     * Cancellation and other non-OK codes reject the pending call, and an OK code with no
     * purchases also rejects. Otherwise the first purchase resolves the call. The purchaseUpdated
     * event is sent for every successful update, including when no call is pending.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Checked before the generic non-OK branch so that cancellation gets its own message.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            rejectPendingPurchase("Purchase was cancelled.");
            return;
        }
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            rejectPendingPurchase(billingResult.getDebugMessage());
            return;
        }
        if (purchases == null || purchases.isEmpty()) {
            rejectPendingPurchase("Google Play returned no purchase.");
            return;
        }

        JSObject payload = toPurchasePayload(purchases.get(0));
        if (pendingPurchaseCall != null) {
            pendingPurchaseCall.resolve(payload);
            pendingPurchaseCall = null;
        }
        notifyListeners("purchaseUpdated", payload);
    }

    /**
     * Does nothing when no call is pending, and a null or empty message falls back to a generic
     * one. Clearing the field afterwards keeps a later update from settling the same call again.
     */
    private void rejectPendingPurchase(String message) {
        if (pendingPurchaseCall != null) {
            pendingPurchaseCall.reject(message == null || message.isEmpty() ? "Google Play purchase failed." : message);
            pendingPurchaseCall = null;
        }
    }

    /**
     * Only the first product ID is reported, and a purchase with no products gets an empty
     * productId. purchaseState is Play's numeric state constant.
     */
    private JSObject toPurchasePayload(Purchase purchase) {
        JSObject result = new JSObject();
        List<String> products = purchase.getProducts();
        result.put("store", "google-play");
        result.put("productId", products != null && !products.isEmpty() ? products.get(0) : "");
        result.put("purchaseToken", purchase.getPurchaseToken());
        result.put("orderId", purchase.getOrderId());
        result.put("packageName", purchase.getPackageName());
        result.put("purchaseState", purchase.getPurchaseState());
        result.put("acknowledged", purchase.isAcknowledged());
        return result;
    }

    /**
     * Trims the value, hashes its UTF-8 bytes with SHA-256 and encodes the result as URL-safe
     * Base64 without padding or line breaks. A 32-byte digest encodes to 43 characters, which is
     * within the 64-character limit checked below. Empty input, the bare "|" separator, or any
     * hashing error gives an empty string, and callers then leave the field unset.
     */
    private String obfuscatedBillingId(String value) {
        String clean = value == null ? "" : value.trim();
        if (clean.isEmpty() || clean.equals("|")) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(clean.getBytes(StandardCharsets.UTF_8));
            String encoded = Base64.encodeToString(digest, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
            return encoded.length() > 64 ? encoded.substring(0, 64) : encoded;
        } catch (Exception error) {
            return "";
        }
    }
}

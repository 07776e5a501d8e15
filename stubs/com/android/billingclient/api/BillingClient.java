// Stand-in for Play Billing's BillingClient: the Play Store's billing service. The catalogue and the
// purchases owned are static, shared by all clients as the store is; empty until a test's own call.
// Used from the main thread, as the app and its tests do; every answer is posted to the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.security.MessageDigest;
import java.util.*;

import static com.android.billingclient.api.BillingClient.BillingResponseCode.*;

public class BillingClient {
    private static final Map<String, ProductDetails> CATALOGUE = new LinkedHashMap<>();
    private static final Set<String> PAID = new HashSet<>();
    private static final Map<String, Purchase> OWNED = new LinkedHashMap<>(); // by purchase token
    private static int setupCode = OK;

    public static void testOnlyAddProduct(String id, String title, String currencyCode, long priceMicros) {
        CATALOGUE.put(id, new ProductDetails(id, title, ProductType.INAPP, currencyCode, priceMicros));
    }
    public static void testOnlyMarkPaid(String id) { PAID.add(id); }
    public static void testOnlySetSetupResponse(int code) { setupCode = code; }
    public static void testOnlyReset() {
        CATALOGUE.clear(); PAID.clear(); OWNED.clear(); setupCode = OK;
    }

    private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }
    private static BillingResult result(int code) { return new BillingResult(code); }
    private final PurchasesUpdatedListener listener;
    private boolean ready; // set once a setup answers OK; until then queries answer SERVICE_DISCONNECTED

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    public interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3, SERVICE_DISCONNECTED = -1, OK = 0, USER_CANCELED = 1, SERVICE_UNAVAILABLE = 2,
                BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;
    }
    public interface ProductType { String INAPP = "inapp"; }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        public Builder setListener(PurchasesUpdatedListener l) { listener = l; return this; }
        public Builder enablePendingPurchases() { return this; }
        /**
         * Builds even with a null listener, whereas Play's build throws IllegalArgumentException
         * when no listener is set.
         */
        public BillingClient build() { return new BillingClient(listener); }
    }

    public void startConnection(BillingClientStateListener l) {
        int code = setupCode;
        post(() -> {
            ready |= code == OK;
            l.onBillingSetupFinished(result(code));
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.products) {
            ProductDetails d = CATALOGUE.get(p.productId);
            if (d != null && !found.contains(d)) found.add(d);
        }
        int code = ready ? OK : SERVICE_DISCONNECTED;
        if (!ready) found.clear();
        post(() -> l.onProductDetailsResponse(result(code), found));
    }

    /**
     * Always OK here, whereas Play answers per feature.
     */
    public BillingResult isFeatureSupported(String feature) { return result(OK); }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String id = params.productDetailsParamsList.isEmpty() ? null
                : params.productDetailsParamsList.get(0).productDetails.getProductId();
        // Finishes at once with no purchase screen: a product marked paid is bought, and any other
        // is answered USER_CANCELED.
        Purchase p = id != null && PAID.contains(id) ? newPurchase(id) : null;
        if (p != null) OWNED.put(p.getPurchaseToken(), p);
        post(() -> {
            if (p == null) listener.onPurchasesUpdated(result(USER_CANCELED), null); // as Play: no list on a cancel
            else listener.onPurchasesUpdated(result(OK), new ArrayList<>(Collections.singletonList(p)));
        });
        // Returns OK even before setup, whereas Play returns SERVICE_DISCONNECTED on a client that
        // is not ready.
        return result(OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        int code = !ready ? SERVICE_DISCONNECTED : OWNED.remove(params.purchaseToken) != null ? OK : ITEM_NOT_OWNED;
        post(() -> l.onConsumeResponse(result(code), params.purchaseToken));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        int code = ready ? OK : SERVICE_DISCONNECTED;
        List<Purchase> owned = ready ? new ArrayList<>(OWNED.values()) : new ArrayList<>();
        post(() -> l.onQueryPurchasesResponse(result(code), owned));
    }

    // As Play's JSON: purchaseState 0 there means purchased (4 pending); getPurchaseState() maps it to 1.
    private static Purchase newPurchase(String id) {
        try {
            String token = UUID.randomUUID().toString();
            String json = new org.json.JSONObject().put("productId", id).put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0).put("purchaseToken", token).toString();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes("UTF-8"));
            // The signature is a Base64 SHA-256 digest of the JSON, not Play's RSA signature, so a
            // public-key check fails on it.
            return new Purchase(json, Base64.getEncoder().encodeToString(digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Drives the activity's Google Play billing calls against a scripted BillingClient and checks the
 * text each call sends back to Unity. Products, paid marks, setup answers and a reset are set
 * through the client's static testOnly hooks. So each test scripts the store, calls the activity,
 * runs the looper with idle() and then reads the sent messages. Separate clients built by
 * connected() stand in for an earlier run of the app or an observer. boughtEarlier() leaves
 * purchases unconsumed, and owned() reads what the store still holds, which shows whether the
 * activity consumed them.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class GooglePlayTest extends UnityTestBase {

    /** A second MainActivity whose billing setup at afterAgreements was answered with that code. */
    private static MainActivity startedWithSetupAnswer(int code) {
        // Scripted before the activity is built and afterAgreements runs, so the setup started
        // there gets this code; the test base's own activity is left as it was.
        BillingClient.testOnlySetSetupResponse(code);
        MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
        other.afterAgreements();
        idle();
        // Clearing here keeps startup messages out of the lists the test reads later, so sent(...)
        // counts only what the call under test answers.
        UnityPlayer.sentMessages().clear();
        return other;
    }

    private static JSONObject decode(String payload) throws Exception {
        // Payloads reach Unity as Base64 of a UTF-8 JSON object; this turns one back into that
        // object.
        return new JSONObject(new String(Base64.decode(payload, Base64.DEFAULT), "UTF-8"));
    }

    /** A billing client of the test's own, connected. */
    private static BillingClient connected(PurchasesUpdatedListener listener) {
        // Built without a context; it shares the static product and purchase state with the
        // activity's client, which is how owned() can see what the activity consumed.
        BillingClient client = BillingClient.newBuilder(null).setListener(listener).build();
        client.startConnection(new BillingClientStateListener() {
            public void onBillingSetupFinished(BillingResult result) { }
            public void onBillingServiceDisconnected() { }
        });
        // Running the looper lets the setup callback fire, so the client is ready before the
        // caller queries it.
        idle();
        return client;
    }

    /** The purchases the billing service still holds as owned, read with a client of the test's own. */
    private static List<Purchase> owned() {
        List<Purchase> out = new ArrayList<>();
        // The purchase listener is empty because nothing is bought here; only the query's answer
        // matters.
        connected((r, p) -> { }).queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType("inapp").build(), (r, list) -> out.addAll(list));
        idle();
        return out;
    }

    /** An earlier run of the app: each product paid, none consumed. */
    private List<Purchase> boughtEarlier(String... ids) {
        List<Purchase> bought = new ArrayList<>();
        BillingClient earlier = connected((r, p) -> bought.addAll(p));
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String id : ids) {
            // Each product gets its id as title, USD and 990000, which the catalogue test shows
            // reads as 0.99; marking it paid lets the coming billing flow succeed.
            BillingClient.testOnlyAddProduct(id, id, "USD", 990000);
            BillingClient.testOnlyMarkPaid(id);
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(id).setProductType("inapp").build());
        }
        List<ProductDetails> details = new ArrayList<>();
        earlier.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                (r, list) -> details.addAll(list));
        idle();
        // Purchases arrive through the listener given to connected(), so they land in bought in
        // launch order, and nothing consumes them.
        for (ProductDetails d : details) {
            earlier.launchBillingFlow(activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(
                    Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(d).build()))
                    .build());
        }
        idle();
        // Guards the setup itself: every id must still be owned before the activity under test
        // runs.
        assertEquals(ids.length, owned().size());
        return bought;
    }

    @Test
    public void catalogueListsEachProductOnceWithSymbolAndPriceOrNothing() {
        // Prices are in millionths, so 1990000 gives 1.99; the answer uses commas and colons as
        // separators, and the expected text shows them dropped from titles, as in Gold Pack and
        // Gems.
        BillingClient.testOnlyAddProduct("gold", "Gold, Pack", "USD", 1990000);
        BillingClient.testOnlyAddProduct("gem", "Gem:s", "EUR", 990000);
        // Registered but not asked for, so it must not appear in the answer.
        BillingClient.testOnlyAddProduct("other", "Other", "USD", 1000000);
        activity.parseCommoditiesFromGooglePlay("gold,gem");
        idle();
        List<String> got = sent("ParseCommoditiesFromGooglePlayFinished");
        assertEquals(1, got.size());
        // One message joins the entries with commas, and no separator trails the last one.
        assertFalse(got.get(0).endsWith(","));
        // Compared as sets so the check does not depend on entry order.
        assertEquals(new HashSet<>(Arrays.asList("gold:Gold Pack:$:1.99", "gem:Gems:€:0.99")),
                new HashSet<>(Arrays.asList(got.get(0).split(","))));

        // With the store emptied, the same request answers an empty string as a second message.
        BillingClient.testOnlyReset();
        activity.parseCommoditiesFromGooglePlay("gold,gem");
        idle();
        assertEquals(Arrays.asList(got.get(0), ""), sent("ParseCommoditiesFromGooglePlayFinished"));
    }

    @Test
    public void catalogueAnswersEmptyWhenSetupFails() {
        BillingClient.testOnlyAddProduct("gold", "Gold", "USD", 1990000);
        // A setup answered with code 3 makes the catalogue answer empty text, and no pay answer is
        // sent along the way.
        MainActivity other = startedWithSetupAnswer(3);
        other.parseCommoditiesFromGooglePlay("gold");
        idle();
        assertEquals(Collections.singletonList(""), sent("ParseCommoditiesFromGooglePlayFinished"));
        assertEquals(null, lastSent("PayFinished"));
    }

    @Test
    public void payAnswersMissingCancelledOrConsumedPayload() throws Exception {
        BillingClient.testOnlyAddProduct("gold", "Gold", "USD", 1990000);
        // An id the store does not know answers 203 with its reason.
        activity.doGooglePay("nothing");
        idle();
        assertEquals("203,Can not find the commodity", lastSent("PayFinished"));

        // A product that is known but not paid ends as cancelled: 202 with an empty reason.
        activity.doGooglePay("gold");
        idle();
        assertEquals("202,", lastSent("PayFinished"));

        BillingClient.testOnlyMarkPaid("gold");
        activity.doGooglePay("gold");
        idle();
        List<String> got = sent("PayFinished");
        assertEquals(3, got.size());
        assertTrue(got.get(2).startsWith("200,"));
        // substring(4) skips the status 200 and its comma, leaving the Base64 payload.
        JSONObject payload = decode(got.get(2).substring(4));
        String json = payload.getString("originalJson");
        assertEquals("gold", new JSONObject(json).getString("productId"));
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes("UTF-8"));
        // The scripted store signs with Base64 of the SHA-256 of the original JSON, so this ties
        // the signature to the same purchase.
        assertEquals(java.util.Base64.getEncoder().encodeToString(digest), payload.getString("signature"));
        // Only originalJson and signature are sent.
        assertEquals(2, payload.length());
        // A successful pay also consumes the purchase, so the store holds nothing afterwards.
        assertTrue(owned().isEmpty());
    }

    @Test
    public void paySetupFailuresAnswerTheirStatus() {
        // Each pay reports the setup code scripted just before it, so every pay has to start a new
        // setup.
        MainActivity other = startedWithSetupAnswer(2);
        other.doGooglePay("gold");
        idle();
        BillingClient.testOnlySetSetupResponse(-3);
        other.doGooglePay("gold");
        idle();
        BillingClient.testOnlySetSetupResponse(3);
        other.doGooglePay("gold");
        idle();
        BillingClient.testOnlySetSetupResponse(-1);
        other.doGooglePay("gold");
        idle();
        // Each expected text appends the code to its reason: 2 and -3 share status 201, 3 gives
        // 204, and any other code, such as -1, is passed through as the status.
        assertEquals(Arrays.asList("201,Billing service unavailable.2", "201,Service timeout.-3",
                "204,Current version not supported to pay.3", "-1,Others billing response code.-1"),
                sent("PayFinished"));
    }

    @Test
    public void lostPaymentsAreReportedAndConsumedEvenBeforeAnyConnection() throws Exception {
        // Two purchases are left unconsumed, gold first, then gem.
        List<Purchase> bought = boughtEarlier("gold", "gem");
        // Unity may ask before afterAgreements has connected the billing client.
        MainActivity fresh = Robolectric.buildActivity(MainActivity.class).setup().get();
        fresh.checkGooglePlayLostPayment();
        idle();
        List<String> got = sent("CheckLostPaymentsFinished");
        assertEquals(1, got.size());
        // All lost purchases go out in one message: Base64 payloads joined by commas, in the order
        // they were bought.
        String[] payloads = got.get(0).split(",");
        assertEquals(2, payloads.length);
        for (int i = 0; i < 2; i++) {
            JSONObject payload = decode(payloads[i]);
            assertEquals(bought.get(i).getOriginalJson(), payload.getString("originalJson"));
            assertEquals(bought.get(i).getSignature(), payload.getString("signature"));
        }
        // Reporting also consumes them, without sending any pay answer.
        assertTrue(owned().isEmpty());
        assertTrue(sent("PayFinished").isEmpty());

        // Nothing is left, so the test base's activity answers empty text.
        activity.checkGooglePlayLostPayment();
        idle();
        assertEquals(Arrays.asList(got.get(0), ""), sent("CheckLostPaymentsFinished"));
    }

    @Test
    public void earlierActivityRecoversLostPaymentsAfterAFailedSetupAndAnswersACancel() throws Exception {
        boughtEarlier("gold");
        // Its own billing setup at start fails; the check comes later.
        BillingClient.testOnlySetSetupResponse(-1);
        com.gardera.main.MainActivity earlier = Robolectric.buildActivity(com.gardera.main.MainActivity.class).setup().get();
        // Switching back to 0 before the check means the recovery below works only if the check
        // sets up billing again.
        BillingClient.testOnlySetSetupResponse(0);
        earlier.checkGooglePlayLostPayment();
        idle();
        assertEquals("gold", new JSONObject(decode(lastSent("CheckLostPaymentsFinished")).getString("originalJson")).getString("productId"));
        BillingClient.testOnlyAddProduct("gem", "Gem", "USD", 990000);
        // A later pay on the same activity still works and reports an unpaid product as cancelled.
        earlier.doGooglePay("gem");
        idle();
        assertEquals("202,", lastSent("PayFinished"));
    }

    @Test
    public void playServicesAvailableOnlyWithTheirPackage() {
        // The sandbox has no Play services package by default, so availability turns on installing
        // one.
        assertFalse(activity.googleApiAvailability());
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(gms);
        assertTrue(activity.googleApiAvailability());
    }
}

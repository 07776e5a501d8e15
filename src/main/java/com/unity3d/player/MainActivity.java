/*
 * Connects a Unity game to Android services. Unity calls the public methods by name, and each
 * result goes back asynchronously through UnityPlayer.UnitySendMessage to the "[AndroidInterface]"
 * object, under message names such as PayFinished, LoginFinished or KeyboardListener. A Google
 * Play purchase runs as a chain: executeServiceRequest builds and connects the billing client,
 * googleQuerySkus fills mProductDetailsMap, startPurchase launches the flow, and
 * purchasesUpdatedListener consumes each bought item before it reports it. Login, sharing,
 * keyboard input, captcha, notch detection and device-identity helpers share the activity's
 * fields. afterAgreements creates most of those fields on the UI thread, so it must run before the
 * keyboard, QQ/WeChat, Facebook and analytics methods are used.
 */
package com.unity3d.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.ProductType;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every PayFinished message has the form "status,text". Status 200 carries the base64 payload, 201
 * carries a failure reason, 202 means the user cancelled, 203 means the product is not in the
 * cache, and 204 means the billing version is unsupported. Only the last setup branch puts the raw
 * billing response code in the status position.
 */
public class MainActivity extends UnityPlayerActivity {
    //区分google登录时不同情况的关键值
    private final int GOOGLE_AUTH_CODE = 9872326;
    //声明Google登录认证客户端对象
    private GoogleSignInClient mGoogleSignInClient;
    // Notch in screen request
    private static final int NOTCH_IN_SCREEN_VOIO = 0x00000020;//是否有凹槽
    private static final int ROUNDED_IN_SCREEN_VOIO = 0x00000008;//是否有圆角

    //更新提醒弹窗
    private AlertDialog updateAlertView = null;
    //退出提醒弹窗
    private AlertDialog quitAlert = null;

    //第三方登录
    private UAInterface uaInterface;

    /**
     * Holds the application context, set in afterAgreements and reused for UAInterface, the hidden
     * EditText, Firebase and ImageFileCache. It stays null until that call.
     */
    private Context instanceContext;

    /**
     * Created in afterAgreements and passed to the Facebook login and share calls. Once it is
     * non-null, onActivityResult forwards every activity result to it, so those flows can only
     * finish after afterAgreements has run.
     */
    private com.facebook.CallbackManager callbackManager = null;

    private com.xiasuhuei321.loadingdialog.view.LoadingDialog loadingDialog;

    /**
     * Holds the WebView of the most recently built captcha dialog. Each showCaptchaOnUIThread call
     * replaces it.
     */
    private WebView dialogWebView;

    private WebSettings webSettings;

    /**
     * A zero-size, off-screen EditText that collects soft-keyboard input for Unity.
     * afterAgreements creates it, so ShowKeyboard and HideKeyboard fail with a null reference if
     * they are called before that.
     */
    private EditText hiddenText;

    // The FirebaseAnalytics instance
    private FirebaseAnalytics mFirebaseAnalytics;

    // The Google play, billing client instance variable
    private boolean mIsServiceConnected = false;
    /**
     * Built lazily with purchasesUpdatedListener by executeServiceRequest (which
     * checkGooglePlayLostPayment goes through) or afterAgreements. Each checks for null first, so an
     * activity keeps a single client. mIsServiceConnected above tracks whether that client's setup
     * has succeeded.
     */
    private com.android.billingclient.api.BillingClient billingClient;
    // The item definition cache. Contains full item definitions as provided by the Google Play
    private Map<String, com.android.billingclient.api.ProductDetails> mProductDetailsMap = new HashMap<>();
    // The purchase listener for google, to supply information on successful purchases and failure
    private com.android.billingclient.api.PurchasesUpdatedListener purchasesUpdatedListener = new com.android.billingclient.api.PurchasesUpdatedListener() {
        // Receives the outcome of every flow started by startPurchase. Each non-OK code sends
        // exactly one PayFinished message. The OK case sends one message per purchase in state 1,
        // and only after that purchase has been consumed. So an OK result with no such purchase,
        // or with a failed consumption, sends nothing.
        @Override
        public void onPurchasesUpdated(com.android.billingclient.api.BillingResult billingResult, List<Purchase> purchases) {
            int responseCode = billingResult.getResponseCode();
            Log.i("SimEmpire", "onPurchasesUpdated:" + responseCode);

            // A null list is reported as status 201 when the code is OK. Other codes, such as a
            // cancel, which Play answers with no list, go on to the switch below.
            if (purchases == null && responseCode == BillingResponseCode.OK) {
                UnityPlayer.UnitySendMessage("[AndroidInterface]", "PayFinished", "201,Can not query purchases." );
                return;
            }

            //Info
            for (Purchase purchase : purchases != null ? purchases : Collections.<Purchase>emptyList()) {
                Log.i("SimEmpire", "purchases:" + purchase.getProducts().get(0));
            }

            switch (responseCode) {
                case BillingResponseCode.OK:
                    for (Purchase purchase : purchases) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            // The payload is built only inside the consume callback, so Unity
                            // never receives a success token for an item that is still unconsumed.
                            consumePurchase(purchase, () -> {
                                String code = "200,";
                                String message = "";
                                String token;
                                try{
                                    // Puts getOriginalJson() and getSignature() into one JSON object as originalJson and
                                    // signature, then base64-encodes it. Base64.DEFAULT wraps
                                    // lines every 76 characters and ends with a newline, so the
                                    // receiving side must accept line breaks inside the token.
                                    JSONObject jsonObject=new JSONObject();
                                    jsonObject.put("originalJson",purchase.getOriginalJson());
                                    jsonObject.put("signature",purchase.getSignature());

                                    token= Base64.encodeToString(jsonObject.toString().getBytes(), Base64.DEFAULT);
                                    code = "200,";
                                    message = token;
                                }catch (Exception ex){
                                    code = "201,";
                                    message = ex.getMessage() + "\n" + Arrays.toString(ex.getStackTrace());
                                } finally {
                                    UnityPlayer.UnitySendMessage("[AndroidInterface]", "PayFinished", code + message );
                                }
                            });
                        }
                    }
                    break;
                case BillingResponseCode.USER_CANCELED:
                    UnityPlayer.UnitySendMessage("[AndroidInterface]", "PayFinished", "202," );
                    break;
                case BillingResponseCode.ITEM_UNAVAILABLE:
                    UnityPlayer.UnitySendMessage("[AndroidInterface]", "PayFinished", "201,Requested product is not available for purchase" );
                    break;
                case BillingResponseCode.ITEM_ALREADY_OWNED:
                    UnityPlayer.UnitySendMessage("[AndroidInterface]", "PayFinished", "201,Failure to purchase since item is already owned" );
                    break;
                default:
                    UnityPlayer.UnitySendMessage("[AndroidInterface]", "PayFinished", "201,Others error:" + responseCode );
                    break;
            }
        }
    };

    //统一处理消费订单信息，如果正常消费，那么执行相关逻辑
    private void consumePurchase(Purchase purchase, Runnable consumeFinished) {
        // With no client the method returns at once and consumeFinished never runs.
        if(billingClient == null) { return; }

        // Consume inapp item
        com.android.billingclient.api.ConsumeParams params =
                com.android.billingclient.api.ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        // The params carry the purchase's token. consumeFinished runs only when the callback
        // reports 0. A null consumeFinished, as passed by checkGooglePlayLostPayment, consumes the
        // item without any follow-up.
        billingClient.consumeAsync(params, new com.android.billingclient.api.ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(com.android.billingclient.api.BillingResult responseCode, String s) {
                Log.i("SimEmpire", "consume:" + responseCode.getResponseCode());
                if (responseCode.getResponseCode() == BillingResponseCode.OK) {
                    if(consumeFinished != null) {
                        consumeFinished.run();
                    }
                }
            }
        });
    }

    // Define the runnable objects
    private class GoogleSkusDetailsQueryRunnable implements Runnable {

        private List<String> skus = new ArrayList<>();

        public GoogleSkusDetailsQueryRunnable(List<String> skus) {
            this.skus = skus;
        }

        @Override
        public void run() {
            // Queries all requested ids with isToLaunchBillingFlow false. If the query fails,
            // nothing is sent and ParseCommoditiesFromGooglePlayFinished never arrives. On success
            // the whole cache is serialised, not just the requested ids.
            googleQuerySkus(skus, false, new Runnable() {
                @Override
                public void run() {
                    // Each entry has the form id:text:symbol:price, and entries are joined by
                    // commas. For example, id gold with title "Gold, Pack" and 1990000 micros
                    // gives "gold:Gold Pack:" plus whatever Util.getCurrencySymbol returns for
                    // the currency code, then ":1.99". Entries follow HashMap iteration order, not request
                    // order.
                    StringBuilder sb = new StringBuilder();
                    int count = mProductDetailsMap.size();
                    int n = 0;
                    for (String key : mProductDetailsMap.keySet()) {
                        com.android.billingclient.api.ProductDetails productDetails = mProductDetailsMap.get(key);
                        // googleQuerySkus never stores null values, so this skip never fires. That
                        // keeps count equal to the number of appended entries, which the
                        // trailing-comma test depends on.
                        if (productDetails == null) { continue; }
                        com.android.billingclient.api.ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();
                        sb.append(key);
                        sb.append(":");
                        // Commas and colons are removed from the text because they are the entry
                        // and field separators. Without this, Unity's split would misalign the
                        // fields.
                        sb.append(productDetails.getTitle().replaceAll(",", "").replaceAll(":", ""));
                        sb.append(":");
                        sb.append(Util.getCurrencySymbol(offerDetails.getPriceCurrencyCode()));
                        sb.append(":");
                        // The micros are divided by one million as a double, so 1990000 becomes 1.99 and
                        // 990000 becomes 0.99.
                        sb.append(offerDetails.getPriceAmountMicros() / 1000000.0);
                        if (n < count - 1) {
                            sb.append(",");
                        }
                        n ++;
                    }

                    UnityPlayer.UnitySendMessage("[AndroidInterface]", "ParseCommoditiesFromGooglePlayFinished", sb.toString());
                }
            });
        }
    }

    /**
     * The first step of doGooglePay. It refreshes the cache with only this id, and on success
     * re-enters executeServiceRequest with type 0, so a connection dropped during the query is
     * re-established before startPurchase runs.
     */
    private class GoogleSkuDetailsQueryRunnable implements Runnable {

        private String identify;

        public GoogleSkuDetailsQueryRunnable(String identify) {
            this.identify = identify;
        }

        @Override
        public void run() {
            // isToLaunchBillingFlow is true here, so a failed query sends PayFinished 201 and the
            // payment request does not go unanswered. The anonymous ArrayList only builds a
            // one-element list.
            googleQuerySkus(new ArrayList<String>(){
                {
                    add(identify);
                }
            }, true, () -> executeServiceRequest(0, new GooglePurchaseRunnable(identify), null));
        }
    }

    /**
     * The final step of doGooglePay. It relies on the cache still holding identify's details;
     * otherwise startPurchase answers with status 203.
     */
    private class GooglePurchaseRunnable implements Runnable {

        private String identify;

        public GooglePurchaseRunnable(String identify) {
            this.identify = identify;
        }

        @Override
        public void run() {
            startPurchase(identify);
        }
    }

    /**
     * Runs executeOnSuccess immediately while the connection flag is set, and connects first
     * otherwise. type 0 marks a payment, whose setup failures are reported as PayFinished. Types 1
     * and -1 stay silent apart from executeOnFailed.
     */
    private void executeServiceRequest(int type, Runnable executeOnSuccess, Runnable executeOnFailed) {
        if(billingClient == null) {
            billingClient = com.android.billingclient.api.BillingClient.newBuilder(this).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
        }

        if (mIsServiceConnected) {
            executeOnSuccess.run();
        } else {
            // If billing service was disconnected, try to connect again before running the query.
            startGoogleServiceConnection(type, executeOnSuccess, executeOnFailed);
        }
    }

    /**
     * Starts up our billing service connection.
     */
    private void startGoogleServiceConnection(int type, Runnable executeOnSuccess, Runnable executeOnFailed) {
        // Each call registers a new setup listener. Only response code 0 sets the shared flag and
        // runs executeOnSuccess. Every other code runs executeOnFailed, after a PayFinished report
        // when type is 0. Example: code 3 with type 0 sends "204,Current version not supported to
        // pay.3", because the code is appended directly to the text.
        billingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(com.android.billingclient.api.BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                } else if (responseCode == BillingResponseCode.SERVICE_UNAVAILABLE) {
                    if(type == 0) {
                        UnityPlayer.UnitySendMessage("[AndroidInterface]", "PayFinished", "201,Billing service unavailable." + responseCode );
                    }

                    if(executeOnFailed != null) {
                        executeOnFailed.run();
                    }
                } else if (responseCode == BillingResponseCode.SERVICE_TIMEOUT) {
                    if(type == 0) {
                        UnityPlayer.UnitySendMessage("[AndroidInterface]", "PayFinished", "201,Service timeout." + responseCode );
                    }

                    if(executeOnFailed != null) {
                        executeOnFailed.run();
                    }
                } else if (responseCode == BillingResponseCode.BILLING_UNAVAILABLE) {
                    if(type == 0) {
                        UnityPlayer.UnitySendMessage("[AndroidInterface]", "PayFinished", "204,Current version not supported to pay." + responseCode );
                    }

                    if(executeOnFailed != null) {
                        executeOnFailed.run();
                    }
                } else {
                    // Unlisted codes use the code itself as the status. For example, -1 sends
                    // "-1,Others billing response code.-1", a status outside the 200 to 204 range.
                    if(type == 0) {
                        UnityPlayer.UnitySendMessage("[AndroidInterface]", "PayFinished", responseCode + ",Others billing response code." + responseCode );
                    }

                    if(executeOnFailed != null) {
                        executeOnFailed.run();
                    }
                }
            }


            @Override
            public void onBillingServiceDisconnected() {
                mIsServiceConnected = false;
            }
        });
    }

    /**
     * Query google play for sku information.
     * @param skusList list of skus being queried
     * @param isToLaunchBillingFlow If true, a failed query is reported as a failed payment.
     * @param executeOnSuccess Runnable object to be executed after a successful query.
     */
    private void googleQuerySkus(List<String> skusList, boolean isToLaunchBillingFlow, Runnable executeOnSuccess) {
        // Clearing first means the cache reflects only the latest query. startPurchase can
        // therefore find only ids from the most recent request, whether it came from the catalog
        // or from a payment.
        mProductDetailsMap.clear();

        List<com.android.billingclient.api.QueryProductDetailsParams.Product> products = new ArrayList<>();
        // Every id is requested with product type "inapp".
        for (String productId : skusList) {
            com.android.billingclient.api.QueryProductDetailsParams.Product product =
                    com.android.billingclient.api.QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(ProductType.INAPP)
                            .build();

            products.add(product);
        }

        com.android.billingclient.api.QueryProductDetailsParams queryProductDetailsParams =
                com.android.billingclient.api.QueryProductDetailsParams.newBuilder()
                        .setProductList(products)
                        .build();

        // Results are stored under their product id, which startPurchase matches against the
        // requested id. Ids that Play does not return are simply absent from the cache.
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, new com.android.billingclient.api.ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(com.android.billingclient.api.BillingResult responseCode, List<com.android.billingclient.api.ProductDetails> productDetailsList) {
                if (responseCode.getResponseCode() == BillingResponseCode.OK) {
                    for (com.android.billingclient.api.ProductDetails productDetails : productDetailsList) {
                        if(productDetails == null) { continue; }
                        mProductDetailsMap.put(productDetails.getProductId(), productDetails);
                    }

                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                } else {
                    if (isToLaunchBillingFlow) {
                        UnityPlayer.UnitySendMessage("[AndroidInterface]", "PayFinished", "201,Launch billing error by code:" + responseCode.getResponseCode() );
                    }
                }
            }
        });
    }

    /**
     * Launch purchase request for a specific sku.
     * @param sku Google Play identify for items begin queried for purchasing.
     */
    private void startPurchase(String sku) {
        com.android.billingclient.api.ProductDetails productDetails = null;
        if(mProductDetailsMap.containsKey(sku)) {
            productDetails = mProductDetailsMap.get(sku);
        }

        // A missing entry, such as an id Play did not return or one removed by a later query, ends
        // with PayFinished 203.
        if (productDetails == null) {
            UnityPlayer.UnitySendMessage("[AndroidInterface]", "PayFinished", "203,Can not find the commodity" );
            return;
        }

        Log.i("SimEmpire", productDetails.getProductType());
        // isFeatureSupported's answer for the product type is only logged. The flow is launched whatever it reports.
        com.android.billingclient.api.BillingResult responseAndReport = billingClient.isFeatureSupported(productDetails.getProductType());
        Log.i("SimEmpire", "isFeatureSupported:repCode=" + responseAndReport.getResponseCode());

        List<com.android.billingclient.api.BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(
            com.android.billingclient.api.BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .build()
        );

        com.android.billingclient.api.BillingFlowParams billingFlowParams =
                com.android.billingclient.api.BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();

        // Launched on the UI thread with this activity. The outcome arrives in onPurchasesUpdated,
        // not here.
        runOnUiThread(() -> {
            billingClient.launchBillingFlow(this, billingFlowParams).getResponseCode();
        });
    }

    /**
     * True only when Play services report SUCCESS. Any other status, such as missing or outdated
     * services, gives false.
     */
    public boolean googleApiAvailability(){
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }

    // The funcition async to query commodities info by the identify names from Google Play Server
    public void parseCommoditiesFromGooglePlay(String info) {
        // Expects comma-separated ids without spaces. String.split drops trailing empty strings,
        // so "a,b," queries a and b, while "a,,b" also queries an empty id.
        String[] array = info.split(",");
        List<String> strList = new ArrayList<>();
        Collections.addAll(strList, array);
        // Type 1 keeps setup failures out of PayFinished. The failure Runnable replies with an
        // empty list, so Unity still gets an answer.
        executeServiceRequest(1, new GoogleSkusDetailsQueryRunnable(strList), () -> {
            UnityPlayer.UnitySendMessage("[AndroidInterface]", "ParseCommoditiesFromGooglePlayFinished", "" );
        });
    }

    public void doGooglePay(String identify) {
        // Type 0 with no failure Runnable means a setup failure reaches Unity only through the
        // PayFinished message sent by startGoogleServiceConnection.
        executeServiceRequest(0, new GoogleSkuDetailsQueryRunnable(identify), null);
    }

    /**
     * Queries owned "inapp" purchases once the billing client is connected, connecting first when
     * it is not; a failed setup answers an empty list. Each purchase in state 1 is consumed and
     * its base64 payload collected. Consumption is not awaited, so a payload can be returned
     * before, or without, a successful consume.
     */
    public void checkGooglePlayLostPayment() {
        executeServiceRequest(1, () -> billingClient.queryPurchasesAsync(
            com.android.billingclient.api.QueryPurchasesParams.newBuilder()
                .setProductType(ProductType.INAPP)
                .build(),
            new com.android.billingclient.api.PurchasesResponseListener() {
                public void onQueryPurchasesResponse(
                        com.android.billingclient.api.BillingResult billingResult,
                        List<Purchase> list
                ) {
                    StringBuilder sb = new StringBuilder();
                    try {
                        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                            if (list != null && list.size() > 0) {
                                JSONArray jsonArray = new JSONArray("[]");
                                for (Purchase purchase : list) {
                                    if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                        //consume the purchase
                                        consumePurchase(purchase, null);

                                        JSONObject jsonObject=new JSONObject();
                                        jsonObject.put("originalJson",purchase.getOriginalJson());
                                        jsonObject.put("signature",purchase.getSignature());
                                        // Base64 output never contains commas, so splitting the
                                        // final message on commas recovers each payload, line
                                        // breaks included.
                                        String finishData = Base64.encodeToString(jsonObject.toString().getBytes(),Base64.DEFAULT);

                                        jsonArray.put(finishData);
                                    }
                                }

                                for(int i = 0; i < jsonArray.length(); i ++){
                                    sb.append(jsonArray.getString(i));
                                    if(i < jsonArray.length() - 1) {
                                        sb.append(",");
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.i("SimEmpire", e.getMessage() + "\n" + Arrays.toString(e.getStackTrace()));
                    } finally {
                        // Because the message is sent in finally, a non-zero result, an empty list
                        // or an exception all produce exactly one CheckLostPaymentsFinished with
                        // an empty string.
                        UnityPlayer.UnitySendMessage("[AndroidInterface]", "CheckLostPaymentsFinished", sb.toString());
                    }
                }
            }), () -> UnityPlayer.UnitySendMessage("[AndroidInterface]", "CheckLostPaymentsFinished", ""));
    }

    //打包强调只有真机的时候，才是true，其他时候都是false
    public boolean isRealPhone(){

        return true;
    }

    /**
     * Returns Settings.Secure.ANDROID_ID unchanged.
     */
    public String getAndroidId(){
        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        return android_id;
    }

    public String getDefaultUserAgent() {
        String userAgent = "";
        try {
            userAgent = WebSettings.getDefaultUserAgent(getApplicationContext());
        } catch (Exception e) {
            userAgent = System.getProperty("http.agent");
        }

        StringBuffer buffer = new StringBuffer();
        for (int i = 0, length = userAgent.length(); i < length; i++) {
            char c = userAgent.charAt(i);
            if (c <= '\u001f' || c >= '\u007f') {
                buffer.append(String.format("\\u%04x", (int) c));
            } else {
                buffer.append(c);
            }
        }
        return buffer.toString();
    }

    public String getCountryZipCode() {
        // Despite the method name, this returns the configuration locale's country code, for
        // example "US" for en_US. The result is empty when the locale has no country.
        Locale l = getApplicationContext().getResources().getConfiguration().locale;
        return l.getCountry();
    }

    /**
     * Looks only at the interface named wlan0 and formats its hardware address as upper-case hex
     * pairs joined by colons. %02X on a negative byte prints its unsigned value, so bytes 0x0A and
     * 0xAB become "0A:AB". The method returns an empty string when wlan0 is missing, has no
     * address, or enumeration throws SocketException.
     */
    public String getMac(){
        try {
            Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
            while (all.hasMoreElements()) {
                NetworkInterface nif = all.nextElement();
                if (!"wlan0".equals(nif.getName())) {
                    continue;
                }
                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    continue;
                }

                if (macBytes.length <= 0) {
                    continue;
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    res1.append(String.format("%02X:", b));
                }

                if (res1.length() > 0) {
                    // Removes the trailing colon left by the loop.
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }

        return "";
    }


    /**
     * Returns the first item of the primary clip only when the clip is plain text, and an empty
     * string otherwise. The ClipboardManager is looked up once and kept in the static field shared
     * with copy2ClipboardText.
     */
    public String getClipboardText(){
        if(clipboard == null) {
            clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        }

        String text = "";
        if (clipboard.hasPrimaryClip() && clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
            text = item.getText().toString();
            Log.i("SimEmpire", text);
        }

        return text;
    }

    /**
     * Static, so the manager obtained by one activity instance stays cached for later instances.
     * copy2ClipboardText reassigns it on every call.
     */
    private static ClipboardManager clipboard = null;
    public void copy2ClipboardText(String text){
        clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        // The "data" label is only the clip's description; readers receive the text itself.
        ClipData clip = ClipData.newPlainText("data", text);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * 弹出toast提示气泡信息
     * @param msg，提示信息
     * @param longShow，一般使用false
     */
    public void ShowToast(final String msg, final boolean longShow){
        // Posted to the UI thread, so it can be called from Unity's thread. It uses the
        // application context rather than this activity.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), msg, longShow? Toast.LENGTH_LONG: Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 打开系统浏览器
     * @param url，需要打开的网址链接
     */
    public void openBrowser(String url){
        // There is no handler check or try block here. A URL that no app can open makes
        // startActivity throw to the caller.
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * updateType 1 produces a forced dialog with only the Update button; any other value adds
     * Close. setCancelable(false) blocks back-press dismissal. AlertDialog buttons dismiss their
     * dialog by default, so even the forced dialog closes once Update has opened url.
     */
    public void showUpdateAlertView(int updateType,String url) {
        // 1 强制更新，其他 非强制更新
        int i = (updateType == 1)? 1 : 0;
        // An empty url shows no dialog at all. A null url throws here.
        if(url.isEmpty()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Update");
        builder.setMessage(i == 1? "Need to update before continuing." : "It is recommended to update to a new version." );

        AlertDialog.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MainActivity.this.openBrowser(url);
            }
        };

        builder.setPositiveButton("Update", onClickListener);

        if( i == 0) {
            builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MainActivity.this.closeUpdateAlertView();
                }
            });
        }

        builder.setCancelable(false);
        // The dialog is kept so closeUpdateAlertView can dismiss it. A second call replaces the
        // reference without dismissing the earlier dialog.
        updateAlertView = builder.show();
    }

    /**
     * 关闭更新提示 内部调用
     */
    private void closeUpdateAlertView() {
        // The null check makes repeated close calls have no effect.
        if (updateAlertView != null) {
            updateAlertView.dismiss();
            updateAlertView = null;
        }
    }


    public void doWXPay(final String appId, final String partnerId, final String prepayId
            ,final String nonceStr, final String pkg){
    }

    public void openWeChatH5Url(final String pkg, final String supportWxPayUrl,final String aliPayUrl , final String weChatH5Referer){
    }

    /**
     * Loads info into hiddenText with the cursor at the end, so typing continues the existing
     * text. setText fires the TextWatcher added in afterAgreements, so Unity immediately receives
     * info back as KeyboardListener. inputType is passed through unchanged, and an extra flag is
     * ORed into imeOptions.
     */
    public void ShowKeyboard(final String info, final int inputType, final int imeOptions) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                hiddenText.requestFocus();
                hiddenText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | imeOptions);
                hiddenText.setInputType(inputType);
                hiddenText.setText(info);
                hiddenText.setSelection(info.length());
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(hiddenText, InputMethodManager.SHOW_FORCED);}
        });
    }

    public void HideKeyboard() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                // Uses hiddenText's window token. Focus stays on hiddenText after the keyboard
                // closes.
                imm.hideSoftInputFromWindow(hiddenText.getWindowToken(), 0);
            }
        });
    }

    /**
     * 检测评估当前App运行手机型号异形屏幕规格，然后做对应屏幕适配，避免界面内容显示不全的情况
     * @return 屏幕宽高及各方向偏移量的JSON字符串，有凹槽时左右偏移为50
     */
    public String CheckModelFit() {
        Context context = getApplicationContext();
        DisplayMetrics dm = new DisplayMetrics();//屏幕当时的属性
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Only the left/right inset can vary: it is 50 when hasNotch finds a notch, and top and
        // bottom are always 0. For example, a notched 1080x2340 display yields width 1080, height
        // 2340, diffLR 50, diffT 0 and diffB 0.
        int lr = 0, t = 0, b = 0;
        boolean ihn = hasNotch(context);
        if (ihn) {
            lr = 50;
        }

        JSONObject jo = new JSONObject();
        try{
            jo.put("width", dm.widthPixels);
            jo.put("height", dm.heightPixels);
            jo.put("diffLR", lr);
            jo.put("diffT", t);
            jo.put("diffB", b);
        }
        catch(JSONException e){
            Log.e("CheckModelFit",e.getMessage());
        }
        return jo.toString();
    }

    /**
     * Chooses a probe based on Build.MANUFACTURER. Any maker that maps to NONE reports no notch
     * without any check.
     */
    private boolean hasNotch(Context context) {
        String phoneModel = GetManufature();
        Log.i("SimEmpire", "phoneModel:" + phoneModel);

        boolean hasCutout = false;
        AndroidPhoneType type = GetAndroidPhoneType(phoneModel);
        switch (type) {
            case HuaWei: hasCutout = huaweiHasNotch(context);break;
            case XiaoMi: hasCutout = xiaomiHasNotch(context);break;
            case OPPO: hasCutout = oppoHasNotch(context);break;
            case VIVO: hasCutout = vivoHasNotch(context);break;
            default: break;
        }

        return hasCutout;
    }

    /**
     * 获取手机厂商
     */
    private String GetManufature() {
        String manufacture = android.os.Build.MANUFACTURER;
        Log.i("SimEmpire", manufacture);
        return manufacture;
    }

    /**
     * 获取手机当前型号
     */
    private String GetModel() {
        String model = android.os.Build.MODEL;
        Log.i("SimEmpire", model);
        return model;
    }

    /**
     * 手机品牌类型枚举 用于适配带不同摄像头位置的屏幕
     */
    public enum AndroidPhoneType {
        NONE,
        HuaWei,
        XiaoMi,
        OPPO,
        VIVO
    }

    /**
     * 获取当前手机品牌 仅适配华为 小米 oppo vivo
     * @param phoneModel
     * @return
     */
    private AndroidPhoneType GetAndroidPhoneType(String phoneModel){
        AndroidPhoneType type = AndroidPhoneType.NONE;
        // Matching is a substring test on the upper-cased manufacturer, checked in HUAWEI, XIAOMI,
        // OPPO, VIVO order, so the first hit wins. For example, "vivo" becomes "VIVO" and maps to
        // VIVO.
        String phoneUpperModel = phoneModel.toUpperCase();
        Log.i("SimEmpire", "phoneUpperModel:" + phoneUpperModel);
        if(phoneUpperModel.contains("HUAWEI")){
            type = AndroidPhoneType.HuaWei;
        }else if(phoneUpperModel.contains("XIAOMI")){
            type = AndroidPhoneType.XiaoMi;
        }else if(phoneUpperModel.contains("OPPO")){
            type = AndroidPhoneType.OPPO;
        }else if(phoneUpperModel.contains("VIVO")){
            type = AndroidPhoneType.VIVO;
        }

        Log.i("SimEmpire", "type:" + type);
        return type;
    }

    /**
     * 华为是否有刘海凹槽
     *
     * @param context
     * @return 0 华为全面屏或非全面屏，1 华为刘海屏
     */
    private boolean huaweiHasNotch(Context context) {
        // Calls the static hasNotchInScreen through reflection, so this code also runs on devices
        // that lack that class. The result is compared by its string form, so Boolean true becomes
        // "TRUE" and matches. Any exception leaves false.
        boolean ret = false;
        try {
            ClassLoader cl = context.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            Object obj = get.invoke(HwNotchSizeUtil);
            Log.i("SimEmpire", "000:" + obj.toString());
            ret = obj.toString().toUpperCase().equals("TRUE");
            Log.i("SimEmpire", "000:" + ret);
        } catch (ClassNotFoundException e) {
            Log.i("SimEmpire", "error hasNotchInScreen ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.i("SimEmpire", "error hasNotchInScreen NoSuchMethodException");
        } catch (Exception e) {
            Log.i("SimEmpire", "error hasNotchInScreen Exception:" + e.getMessage());
        } finally {
            return ret;
        }
    }

    /**
     * VIVO是否有凹槽
     *
     * @param context
     * @return 0 VIVO全面屏或非全面屏，1 VIVO凹槽屏
     */
    private boolean vivoHasNotch(Context context) {

        // Invokes isFeatureSupport reflectively with NOTCH_IN_SCREEN_VOIO. A null result fails the
        // Boolean unboxing, falls into the generic catch, and leaves false.
        boolean ret = false;
        try {
            ClassLoader cl = context.getClassLoader();
            Class FtFeature = cl.loadClass("android.util.FtFeature");
            Method get = FtFeature.getMethod("isFeatureSupport",int.class);
            Object obj = get.invoke(FtFeature, NOTCH_IN_SCREEN_VOIO);
            ret = (Boolean) obj;

        } catch (ClassNotFoundException e) {
            Log.e("test", "hasNotchInScreen ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("test", "hasNotchInScreen NoSuchMethodException");
        } catch (Exception e) {
            Log.e("test", "hasNotchInScreen Exception");
        } finally {
            return ret;
        }
    }

    /**
     * OPPO是否有凹槽
     *
     * @param context
     * @return 0 OPPO全面屏或非全面屏，1 OPPO刘海屏
     */
    private boolean oppoHasNotch(Context context) {
        // Checks a package-manager system feature instead of using reflection, so a missing class
        // cannot make it throw.
        if (context
                .getPackageManager()
                .hasSystemFeature("com.oppo.feature.screen.heteromorphism")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 小米是否有刘海
     *
     * @param context
     * @return 0 小米全面屏或非全面屏，1 小米刘海屏
     */
    private boolean xiaomiHasNotch(Context context) {
        // Reads the ro.miui.notch property through the SystemProperties class loaded by
        // reflection. Only the exact string "1" counts as a notch; any other value, including an
        // empty one, gives false.
        boolean curResult = false;
        try {
            ClassLoader cl = context.getClassLoader();
            Class SystemProperties = cl.loadClass("android.os.SystemProperties");
            Method get = SystemProperties.getMethod("get", String.class);
            Object obj = get.invoke(SystemProperties,"ro.miui.notch");
            if (obj != null) {
                curResult = ((String) obj).equals("1");
            }
            Log.i("SimEmpire", "curResult:" + curResult);
        } catch (ClassNotFoundException e) {
            Log.i("SimEmpire", "error hasNotchInScreen_Xiaomi ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.i("SimEmpire", "error hasNotchInScreen_Xiaomi NoSuchMethodException");
        } catch (Exception e) {
            Log.i("SimEmpire", "error hasNotchInScreen_Xiaomi Exception:" + e.getMessage());
        } finally {
            return curResult;
        }
    }

    /**
     * The channel is created only on API 26 and above, where NotificationChannel exists. Its id
     * and visible name come from string resources.
     */
    private void initFCM() {
        // Create channel to show notifications.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelId  = getString(R.string.push_fcm_chanel);
            String channelName = getString(R.string.push_fcm_chanel_name);
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_HIGH));
        }
    }

    public void clearCachedPayments() {
    }

    /**
     * Confirm finishes the activity, and Cancel dismisses the dialog through closeQuitAlert. All
     * texts come from string resources, and setCancelable(false) stops the back key from
     * dismissing it.
     */
    public void showQuitAlert() {
        //退出提醒按钮
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MainActivity.this.finish();
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.quit_alter_title));
        builder.setMessage(getString(R.string.quit_alter_tip));
        builder.setPositiveButton(getString(R.string.quit_alter_confirm), onClickListener);
        builder.setNegativeButton(getString(R.string.quit_alter_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                closeQuitAlert();
            }
        });
        builder.setCancelable(false);
        quitAlert = builder.show();
    }

    //关闭退出提醒
    private void closeQuitAlert() {
        // The null check makes repeated close calls have no effect.
        if (quitAlert != null) {
            quitAlert.dismiss();
            quitAlert = null;
        }
    }

    /**
     * Performs the deferred setup on the UI thread: fullscreen cutout layout, the UAInterface
     * login bridge, the hidden input field and its listeners, the Facebook callback manager, the
     * billing connection, the notification channel and analytics. Calling it twice adds a second
     * hidden EditText and layout listener, so it should run only once.
     */
    public void afterAgreements() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // Applied only on API 28 and above. The content is laid out fullscreen with
                    // the status bar hidden, before the cutout mode is written into the window
                    // attributes.
                    MainActivity.this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    MainActivity.this.getWindow().setAttributes(lp);
                }

                instanceContext = getApplicationContext();
                uaInterface = new UAInterface(MainActivity.this, getIntent(), instanceContext);

                // A zero-size EditText placed at -1000,-1000 can still take focus and IME input
                // while staying invisible, so Unity can draw the text itself.
                hiddenText  = new EditText(instanceContext);
                hiddenText .setWidth(0);
                hiddenText .setHeight(0);
                hiddenText .setX(-1000);
                hiddenText .setY(-1000);

                getWindow().addContentView(hiddenText , new ViewGroup.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,    WindowManager.LayoutParams.WRAP_CONTENT));
                hiddenText .addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Every edit, including the setText call in ShowKeyboard, sends the whole
                        // current text rather than a change.
                        UnityPlayer.UnitySendMessage("[AndroidInterface]", "KeyboardListener", s.toString());
                    }
                });

                hiddenText .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Fires on Send, Done, or an Enter key-down event. Returning
                        // false lets the editor's default handling run as well.
                        if (actionId == EditorInfo.IME_ACTION_SEND // 发送
                                || actionId == EditorInfo.IME_ACTION_DONE // 完成
                                || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_DOWN)) {
                            UnityPlayer.UnitySendMessage("[AndroidInterface]", "EnterBtnClick", "true");
                        }

                        return false;
                    }
                });

                getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Keyboard height is the root view height minus the visible frame bottom.
                        // For example, a root of 2340 with a visible bottom of 1500 gives 840. The
                        // value is sent on every global layout pass, so Unity can receive the same
                        // number many times.
                        Rect r = new Rect();

                        //will give you visible screen frame
                        MainActivity.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);

                        //will give you height of keyboard
                        int keyboardHeight = MainActivity.this.getWindow().getDecorView().getRootView().getHeight() - r.bottom;
                        UnityPlayer.UnitySendMessage("[AndroidInterface]", "GotKeyBoardHeight", Integer.toString(keyboardHeight));
                    }
                });

                // In single-line mode Enter triggers an editor action instead of inserting a
                // newline, which the editor-action listener above relies on.
                hiddenText .setSingleLine();

                callbackManager = com.facebook.CallbackManager.Factory.create();

                if(billingClient == null) {
                    billingClient = com.android.billingclient.api.BillingClient.newBuilder(MainActivity.this).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
                }
                // Type -1 never sends PayFinished. The success Runnable only sets the flag the
                // setup callback has already set.
                startGoogleServiceConnection(-1, () -> mIsServiceConnected = true, null);

                initFCM();

                // Obtain the FirebaseAnalytics instance.
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(instanceContext);
            }
        });
    }

    /**
     * Holds the image bytes while a permission request is pending. onRequestPermissionsResult
     * saves them on grant and then clears the field; on denial they stay until they are replaced.
     */
    private byte[] cacheBytes = null;
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // 101 is the only request code handled here. On grant the cached image is saved again;
            // on denial or an empty result Unity receives "failed".
            case 101: {
                if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    save2Album(cacheBytes);
                    cacheBytes = null;
                } else {
                    UnityPlayer.UnitySendMessage("[AndroidInterface]", "Save2AlbumFinished", "failed");
                }

                break;
            }

            default: break;
        }
    }

    /**
     * Null input returns without sending any message. Util.saveImageToGallery either signals a
     * pending permission request, in which case the bytes are kept for the retry, or returns a
     * path whose existence decides between "ok" and "failed".
     */
    public void save2Album(byte[] imageBytes) {
        if (imageBytes == null) {
            return;
        }
		
        String result = Util.saveImageToGallery(imageBytes, this);
        if (result == "request-permission") {
            cacheBytes = imageBytes;
        } else {
            boolean rst = new File(result).exists();
            UnityPlayer.UnitySendMessage("[AndroidInterface]", "Save2AlbumFinished", rst? "ok" : "failed");
        }
    }

    /**
     * Decodes the bytes into a Bitmap and opens the share dialog in AUTOMATIC mode. Results are
     * only logged and nothing goes back to Unity. The callback is registered with callbackManager,
     * which must already exist from afterAgreements.
     */
    public void shareImage2FB(byte[] imageBytes) {
        if (imageBytes == null) {
            return;
        }

        final Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        com.facebook.share.model.SharePhoto photo = new com.facebook.share.model.SharePhoto.Builder()
                .setBitmap(bitmap)
                .build();
        com.facebook.share.model.SharePhotoContent content = new com.facebook.share.model.SharePhotoContent.Builder()
                .addPhoto(photo)
                .build();

        com.facebook.share.widget.ShareDialog dialog = new com.facebook.share.widget.ShareDialog(this);
        dialog.registerCallback(callbackManager, new com.facebook.FacebookCallback<com.facebook.share.Sharer.Result>() {
            @Override
            public void onSuccess(com.facebook.share.Sharer.Result shareResult) {
                Log.i("SimEmpire", "Share to facebook success.");
            }

            @Override
            public void onCancel() {
                Log.i("SimEmpire", "Cancel to share to facebook.");
            }

            @Override
            public void onError(com.facebook.FacebookException error) {
                Log.i("SimEmpire", "Share to facebook failed with error, " + error.getMessage());
            }
        });
        dialog.show(content, com.facebook.share.widget.ShareDialog.Mode.AUTOMATIC);
    }

    /**
     * Writes the bitmap through ImageFileCache under a timestamped name such as
     * "screenshot-12345", passing 80, then gives the cache and the name to UAInterface. Nothing
     * happens before afterAgreements, because uaInterface is still null.
     */
    public void shareImage2WX(String appId, int scene, byte[] imageBytes) {
        if (imageBytes == null || uaInterface == null) { return; }
        final Bitmap finalBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        String fileName = "screenshot-" + System.currentTimeMillis();
        ImageFileCache cache = new ImageFileCache(instanceContext);
        cache.saveBitmap(finalBitmap, fileName, 80);
        uaInterface.shareImage2WX(appId, scene, cache, fileName);
    }

    public void showCaptcha() {
        // Can be called from any thread; the dialog itself is built on the UI thread.
        runOnUiThread(() -> MainActivity.this.showCaptchaOnUIThread());
    }

    /**
     * Fetches the FCM token, then sends a JSON body with pushType "FCM", accountId uid and the
     * token to url. Both onFailure and onResponse only log, so Unity is never told the outcome. A
     * failed or empty token stops the process before any request is built.
     */
    public void bind2Push(String url, String uid) {
        Log.i("SimEmpire", "Bind to push");
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w("SimEmpire", "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();
                        if (token.isEmpty()) {
                            Log.d("SimEmpire", "Bind to push failed, token is empty.");
                        } else {
                            Log.d("SimEmpire", "InstanceID Token received.");

                            (new Thread(() -> {
                                try {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("pushType", "FCM");
                                    jsonObject.put("accountId", uid);
                                    jsonObject.put("token", token);
                                    String json = jsonObject.toString();
                                    okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();
                                    okhttp3.RequestBody body = okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json; charset=utf-8"), json);
                                    okhttp3.Request request = new okhttp3.Request.Builder()
                                            .url(url)
                                            .post(body)
                                            .build();

                                    Log.d("SimEmpire", "Send bind request.");
                                    client.newCall(request).enqueue(new okhttp3.Callback() {
                                        @Override
                                        public void onFailure(okhttp3.Call call, IOException e) {
                                            Log.d("SimEmpire", "Bind to push failed, " + e.getMessage());
                                        }

                                        @Override
                                        public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                                            Log.d("SimEmpire", "Bind to push success: " + response.body().string());
                                        }
                                    });

                                } catch (JSONException ex) {
                                    Log.e("SimEmpire", ex.getMessage());
                                }
                            })).run();
                        }
                    }
                });
    }

    /**
     * Every JSON value is copied as a string with optString, so {"level":3} is logged with level
     * "3". Because logEvent is in finally, invalid JSON still logs the event with whatever keys
     * were copied before the error.
     */
    public void logFirebaseEvent(String event, String paramJSON) {
        Bundle bundle = new Bundle();
        try {
            JSONObject object = new JSONObject(paramJSON);
            for (Iterator it = object.keys(); it.hasNext();){
                String key = it.next().toString();
                bundle.putString(key, object.optString(key));
            }
        } catch (Exception ex) {
            Log.i("SimEmpire", ex.getMessage());
        } finally {
            mFirebaseAnalytics.logEvent(event, bundle);
        }
    }

    /**
     * Requires READ_PHONE_STATE. It returns "first,second" when the second slot has a value,
     * otherwise just the first, and an empty string without the permission or when any call
     * throws. On API 26 and above, CDMA phones report MEID values; older versions use getDeviceId
     * for both slots.
     */
    public String getIMEI() {
        if (getApplicationContext().getPackageManager().checkPermission(
                android.Manifest.permission.READ_PHONE_STATE,
                getApplicationContext().getPackageName())
                == PackageManager.PERMISSION_GRANTED) {
            try {
                String imei1 = "";
                String imei2 = "";
                TelephonyManager tm = (TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                int phoneType = tm.getPhoneType();
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
                        imei1 = tm.getMeid();
                        imei2 = tm.getMeid(1);
                    } else {
                        imei1 = tm.getImei();
                        imei2 = tm.getImei(1);
                    }
                } else {
                    imei1 = tm.getDeviceId();
                    imei2 = tm.getDeviceId(1);
                }

                // If the first slot returns null, concatenation writes it as the text "null".
                if (imei2 != null && !TextUtils.isEmpty(imei2)) {
                    return imei1 + "," + imei2;
                } else {
                    return imei1;
                }
            } catch (Exception ex) {
                // pass
            }
        }

        return "";
    }

    /**
     * Expects a JSON object with an integer ret. Status 0 forwards the raw JSON to Unity as
     * CaptchaFinished, and 2 opens a fresh captcha dialog. Any other value, a missing ret, or bad
     * JSON sends nothing to Unity.
     */
    public void captchaFinished(String captchaRst) {
        try {
            JSONObject object = new JSONObject(captchaRst);
            int ret = object.getInt("ret");
            if (ret == 0) {
                UnityPlayer.UnitySendMessage("[AndroidInterface]", "CaptchaFinished", captchaRst );
            } else if (ret == 2) {
                showCaptcha();
            }
        } catch (JSONException e) {
            Log.e("SimEmpire", "Parse captcha data error.");
        }
    }

    public String getCachedStringValue(String key) {
        // These two methods are thin wrappers over Util's string cache, both using the application
        // context.
        return Util.getCachedString(getApplicationContext(), key);
    }

    public void cacheStringValue(String key, String value) {
        Util.cacheString(getApplicationContext(), key, value);
    }

    /**
     * Joins model and brand with "@", so model X1 and brand acme give "X1@acme".
     */
    public String getPhoneType(){
        String brand = Build.BRAND;
        String model = Build.MODEL;
        return model + "@" + brand;
    }

    /**
     * These lifecycle overrides only delegate to UnityPlayerActivity.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    /**
     * Sends each result to up to three consumers. QQ results with codes 11101 or 10102 go to
     * Tencent once uaInterface exists. GOOGLE_AUTH_CODE results go to handleGoogleSignInResult.
     * Every result goes to the Facebook callback manager once afterAgreements has created it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Tencent.onActivityResultData needs to be called to get the QQ login/share result
        if ((11101 == requestCode || 10102 == requestCode) && uaInterface != null) {
            Tencent.onActivityResultData(requestCode, resultCode, data, uaInterface);
        }

        if (requestCode == GOOGLE_AUTH_CODE) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleSignInResult(task);
        }

        // FaceBook callback when the user logs in
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 调用微信登录授权
     */
    public void doLoginWechat(String baseApi, String appId) {
        // uaInterface is created in afterAgreements, so this method and doLoginQQ throw if called
        // before it.
        uaInterface.doLoginWechat(baseApi, appId);
    }

    /**
     * 调用QQ登录插件
     * @param qqAppId  QQappId
     */
    public void doLoginQQ(String qqAppId){
        uaInterface.doLoginQQ(qqAppId);
    }

    /**
     * An account from getLastSignedInAccount is reported immediately. Otherwise the sign-in screen
     * opens and the result comes back through onActivityResult. LoginFinished always has five
     * comma-separated fields: status (empty on success), id, an empty third field, display name
     * and photo URL. A comma inside the name shifts the later fields.
     */
    public void doLoginGoogle() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        if (account != null) {
            UnityPlayer.UnitySendMessage("[AndroidInterface]", "LoginFinished", String.format("%s,%s,%s,%s,%s", "", account.getId(), "", account.getDisplayName(), account.getPhotoUrl()));
        } else {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestId()
                    .build();
            mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            startActivityForResult(signInIntent, GOOGLE_AUTH_CODE);
        }
    }

    public void doLoginFacebook() {
        // If there is a current token that has not expired, user details are requested straight away.
        // Otherwise a login asking for public_profile starts. A cancel sends "cancel,,,," and an
        // error sends its message followed by four empty fields.
        com.facebook.AccessToken accessToken = com.facebook.AccessToken.getCurrentAccessToken();
        if (accessToken != null && !accessToken.isExpired()) {
            requestFacebookUserDetail(accessToken);
            return;
        }

        // The callback is registered before logInWithReadPermissions starts the login, so the
        // result that onActivityResult passes to callbackManager finds a listener.
        com.facebook.login.LoginManager.getInstance().registerCallback(callbackManager, new com.facebook.FacebookCallback<com.facebook.login.LoginResult>() {
            @Override
            public void onSuccess(com.facebook.login.LoginResult loginResult) {
                requestFacebookUserDetail(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                UnityPlayer.UnitySendMessage("[AndroidInterface]", "LoginFinished", "cancel,,,,");
            }

            @Override
            public void onError(com.facebook.FacebookException error) {
                UnityPlayer.UnitySendMessage("[AndroidInterface]", "LoginFinished", error.getMessage() + ",,,," );
            }
        });
        com.facebook.login.LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
    }

    /**
     * Signs out of every provider in turn. The Google client is created on demand, so logout also
     * works when Google login was not used in this session. revokeAccess and signOut are started
     * without waiting. Any exception is logged and skips the remaining steps.
     */
    public void doLogout(){
        try {
            if (uaInterface != null) {
                uaInterface.doLogout();
            }

            com.facebook.login.LoginManager.getInstance().logOut();

            if (mGoogleSignInClient == null) {
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestId()
                        .build();
                mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
            }

            mGoogleSignInClient.revokeAccess();
            mGoogleSignInClient.signOut();
        }
        catch(Exception e) {
            Log.i("SimEmpire", e.getMessage());
        }
    }

    /**
     * Status 12501 is reported as "cancel,,,,". Any other failure sends its numeric status
     * followed by four empty fields, for example "7,,,,".
     */
    private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            UnityPlayer.UnitySendMessage("[AndroidInterface]", "LoginFinished", account != null? String.format("%s,%s,%s,%s,%s", "", account.getId(), "", account.getDisplayName(), account.getPhotoUrl()) : "account=null,,,," );
        } catch (ApiException e) {
            Log.w("Unity", "signInResult:failed code=" + e.getStatusCode());
            UnityPlayer.UnitySendMessage("[AndroidInterface]", "LoginFinished", e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED? "cancel,,,," : e.getStatusCode() + ",,,," );
        }
    }

    /**
     * Asks only for the name and picture fields. On success it sends an empty status, user id and token
     * read again from AccessToken.getCurrentAccessToken() rather than from accessToken, the name, and the picture
     * URL. A response error sends the error message, and error codes 102, 190 and 412 also call doLogout.
     */
    private void requestFacebookUserDetail(com.facebook.AccessToken accessToken) {
        com.facebook.GraphRequest request = com.facebook.GraphRequest.newMeRequest(accessToken, new com.facebook.GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, com.facebook.GraphResponse response) {
                com.facebook.FacebookRequestError ex = response.getError();
                if (ex == null) {
                    try {
                        String name = object.getString("name");
                        JSONObject pictureInfo = object.getJSONObject("picture");
                        JSONObject pictureData = pictureInfo.getJSONObject("data");
                        String url = pictureData.getString("url");
                        UnityPlayer.UnitySendMessage("[AndroidInterface]", "LoginFinished", String.format("%s,%s,%s,%s,%s", "", com.facebook.AccessToken.getCurrentAccessToken().getUserId(), com.facebook.AccessToken.getCurrentAccessToken().getToken(), name, url) );
                    } catch(Exception ex1) {
                        UnityPlayer.UnitySendMessage("[AndroidInterface]", "LoginFinished", ex1.getMessage() + ",,,," );
                    }
                } else {
                    UnityPlayer.UnitySendMessage("[AndroidInterface]", "LoginFinished", ex.getErrorMessage() + ",,,," );
                    // 遇到这些错误码时退出登录
                    if (ex.getErrorCode() == 102 || ex.getErrorCode() == 190 || ex.getErrorCode() == 412) {
                        doLogout();
                    }
                }
            }
        });

        Bundle parameters = new Bundle();
        parameters.putString("fields", "name,picture");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Builds a full-screen transparent dialog from dialog_webview, enables JavaScript, and
     * registers JsBridge as "jsBridge" before loading the bundled captcha.html, so scripts in that
     * page can reach JsBridge, which holds this activity and the dialog. Each call creates a new
     * dialog and WebView.
     */
    private void showCaptchaOnUIThread() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_webview);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
            window.setGravity(Gravity.CENTER);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.dimAmount = 0.0f;
        }
        dialogWebView = dialog.findViewById(R.id.dialogWebView);
        dialogWebView.setBackgroundColor(Color.TRANSPARENT);
        webSettings = dialogWebView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // LOAD_NO_CACHE makes every captcha load skip the WebView cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        dialogWebView.addJavascriptInterface(new JsBridge(this, dialog), "jsBridge");

        dialogWebView.loadUrl("file:///android_asset/captcha.html");
        dialog.show();
    }
}

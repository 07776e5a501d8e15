/*
 * Connects a Unity game to Android services: Google Play Billing purchases, third-party and Google
 * sign-in, Firebase push and analytics, sharing, clipboard, device identifiers, screen-cutout
 * detection, and a hidden text field that takes keyboard input for the game. Unity calls the
 * public methods. Every asynchronous answer goes back through UnityPlayer.UnitySendMessage to the
 * "[AndroidInterface]" object as a comma-separated string, whose first field is usually a status
 * code. Billing work shares one BillingClient, a connected flag and a product-details map. Each
 * request passes through executeServiceRequest, which connects on demand; a product query fills
 * the map before a purchase reads it, and onPurchasesUpdated consumes and reports. Activity
 * results are passed on to the sign-in SDKs, and a permission result resumes a pending album save.
 */
package com.gardera.main;

import android.Manifest;
import android.app.AlertDialog;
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
import android.graphics.Rect;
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
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.tencent.tauth.Tencent;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.unity3d.player.Util;
import com.xiasuhuei321.loadingdialog.view.LoadingDialog;

import java.io.File;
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

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity {
    /**
     * getClipboardText fills this lazily and copy2ClipboardText replaces it on each call. Because
     * it is static, every instance of the activity shares it.
     */
    private static ClipboardManager clipboard;
    /**
     * The application context is captured in onCreate. It backs the hidden EditText and the image
     * cache used in shareImage2WX.
     */
    private Context instanceContext;
    /**
     * Acts as the listener for Tencent results forwarded from onActivityResult and carries the
     * other third-party login, logout and image-share calls. It is created in onCreate, so methods
     * that dereference it without a check assume onCreate has run.
     */
    private ThirdPartyLoginHandler uaInterface;
    private EditText hiddenText;
    /**
     * Request code for the sign-in intent started in doLoginGoogle. onActivityResult matches it to
     * send the result to handleGoogleSignInResult.
     */
    private final int GOOGLE_AUTH_CODE = 9872326;
    private LoadingDialog loadingDialog;
    private AlertDialog updateAlertView = null;
    private AlertDialog quitAlert;
    /**
     * Facebook login and Facebook sharing both use this manager. onActivityResult feeds every
     * activity result to it, so the FacebookCallback instances registered on it receive their
     * outcomes.
     */
    private CallbackManager callbackManager = null;
    private GoogleSignInClient mGoogleSignInClient;
    private FirebaseAnalytics mFirebaseAnalytics;
    private String orderIdH5 = "";
    private String weChatH5Referer = "";

    /**
     * True only between a successful billing setup and a disconnect. executeServiceRequest reads
     * it to decide whether to run a task at once or to connect first.
     */
    private boolean mIsServiceConnected = false;
    private BillingClient billingClient;
    /**
     * Holds only the results of the latest googleQuerySkus call, because each query clears it
     * first. startPurchase and ParseCommoditiesTask read it after their query completes, so the
     * query must finish before they run.
     */
    private Map<String, ProductDetails> mProductDetailsMap = new HashMap<String, ProductDetails>();

    private static final int NOTCH_IN_SCREEN_VOIO = 0x00000020; // 是否有刘海
    private static final int ROUNDED_IN_SCREEN_VOIO = 0x00000008; // 是否有圆角


    /**
     * Receives the outcome of every billing flow launched in startPurchase and turns it into
     * PayFinished messages. A successful purchase is reported only after it has been consumed.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener =
            new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(BillingResult billingResult,
                              List<Purchase> purchases) {
                    int responseCode = billingResult.getResponseCode();
                    Log.i("SimEmpire", "onPurchasesUpdated:" + responseCode);
                    // A null list is reported as "201" when the response code is OK. Other codes,
                    // such as a cancel, which Play answers with no list, are answered below.
                    if (purchases == null && responseCode == BillingResponseCode.OK) {
                        UnityPlayer.UnitySendMessage("[AndroidInterface]", "PayFinished", "201,Can not query purchases.");
                        return;
                    }
                    // Null-safe logging loop. The loop further down dereferences purchases only
                    // when the code is OK, and the early return above guarantees a non-null list
                    // there.
                    for (Purchase purchase : purchases != null ? purchases : Collections.<Purchase>emptyList()) {
                        Log.i("SimEmpire", "purchases:" + purchase.getProducts().get(0) + "   " + purchase.getOriginalJson());
                    }

                    // Only purchases in state PURCHASED are consumed and reported; others are
                    // skipped without any message to Unity.
                    if (responseCode == BillingResponseCode.OK) {
                        for (Purchase purchase : purchases) {
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                // Consumption is asynchronous, so "200,<payload>" reaches Unity
                                // through sendPurchaseResult only after Play confirms the consume.
                                // A failed consume sends nothing for that purchase.
                                consumePurchase(purchase, new Runnable() {
                                    @Override
                                    public void run() {
                                        sendPurchaseResult(purchase);
                                    }
                                });
                            }
                        }
                    } else {
                        // Replies use the form "code,message". A cancel maps to "202," with an
                        // empty message, and any unlisted code falls into "201,Others
                        // error:<code>".
                        UnityPlayer.UnitySendMessage("[AndroidInterface]", "PayFinished", responseCode == BillingResponseCode.USER_CANCELED ? "202,"
                                : responseCode == BillingResponseCode.ITEM_UNAVAILABLE ? "201,Requested product is not available for purchase"
                                    : responseCode == BillingResponseCode.ITEM_ALREADY_OWNED ? "201,Failure to purchase since item is already owned"
                                        : "201,Others error:" + responseCode);
                    }

                }
            };

    /**
     * Vendor buckets that hasNotch uses to pick a vendor-specific cutout probe. NONE means no
     * probe is run and no notch is reported.
     */
    public enum PhoneType {
        NONE, HuaWei, XiaoMi, OPPO, VIVO,
    }
    /**
     * Matches upper-cased substrings and takes the first token that matches, so any value
     * containing none of the four tokens, such as "ACME", gives NONE.
     */
    private PhoneType GetAndroidPhoneType(String curPhoneModel) {
        PhoneType type = PhoneType.NONE;
        String phoneUpperModel = curPhoneModel.toUpperCase();
        Log.i("SimEmpire", "phoneUpperModel:" + phoneUpperModel);
        if (phoneUpperModel.contains("HUAWEI")) {
            type = PhoneType.HuaWei;
        } else if (phoneUpperModel.contains("XIAOMI")) {
            type = PhoneType.XiaoMi;
        } else if (phoneUpperModel.contains("OPPO")) {
            type = PhoneType.OPPO;
        } else if (phoneUpperModel.contains("VIVO")) {
            type = PhoneType.VIVO;
        }
        Log.i("SimEmpire", "type:" + type);
        return type;
    }

    private String GetManufature() {
        String curPhoneName = Build.MANUFACTURER;
        Log.i("SimEmpire", curPhoneName);
        return curPhoneName;
    }

    private String GetModel() {
        String curPhoneModel = Build.MODEL;
        Log.i("SimEmpire", curPhoneModel);
        return curPhoneModel;
    }

    /**
     * Passes the manufacturer string, not the model, to GetAndroidPhoneType, so detection depends
     * on Build.MANUFACTURER. Each vendor probe returns false when its vendor API is absent, and
     * the context is only forwarded to the probes.
     */
    private boolean hasNotch(Context context) {
        boolean notch = false;
        String curPhoneName = GetManufature();
        Log.i("SimEmpire", "phoneModel:"+curPhoneName);
        switch (GetAndroidPhoneType(curPhoneName)) {
            case HuaWei:
                notch = huaweiHasNotch(context);
                break;
            case XiaoMi:
                notch = xiaomiHasNotch(context);
                break;
            case OPPO:
                notch = oppoHasNotch(context);
                break;
            case VIVO:
                notch = vivoHasNotch(context);
                break;
            default:
                notch = false;
                break;
        }
        return notch;
    }

    /**
     * 判断 vivo 是否有刘海屏
     */
    private boolean vivoHasNotch(Context context) {
        boolean ret = false;
        try {
            ClassLoader cl = context.getClassLoader();
            // Loads a vendor-only class by name through reflection. On other builds this throws
            // ClassNotFoundException and the method returns false.
            Class ftFeature = cl.loadClass("android.util.FtFeature");
            Method method = ftFeature.getMethod("isFeatureSupport", int.class);
            // isFeatureSupport is static, so invoke ignores the receiver passed to it. The int
            // flag NOTCH_IN_SCREEN_VOIO selects which feature is queried.
            ret = (boolean) (method.invoke(ftFeature, NOTCH_IN_SCREEN_VOIO));
        } catch (ClassNotFoundException e) {
            Log.e("test", "hasNotchInScreen ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("test", "hasNotchInScreen NoSuchMethodException");
        } catch (Exception e) {
            Log.e("test", "hasNotchInScreen Exception");
        } finally {
            // Returning from finally discards any exception, including unexpected ones, so the
            // caller always gets a plain boolean.
            return ret;
        }
    }

    /**
     * 判断 oppo 是否有刘海屏
     */
    private boolean oppoHasNotch(Context context) {
        // Needs no reflection: a device that does not declare this system feature reports no
        // notch.
        return context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    /**
     * 判断 huawei 是否有刘海屏
     */
    private boolean huaweiHasNotch(Context context) {
        boolean ret = false;
        try {
            ClassLoader cl = context.getClassLoader();
            // Follows the same reflective pattern as the other probes, because the utility class
            // exists only on that vendor's builds.
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            Object result = get.invoke(HwNotchSizeUtil);
            Log.i("SimEmpire", "000:"+result.toString());
            // The returned value is compared through its string form, so "true" in any letter case
            // counts as a notch.
            ret = result != null && result.toString().toUpperCase().equals("TRUE");
            Log.i("SimEmpire", "000:"+ret);
        } catch (ClassNotFoundException e) {
            Log.i("SimEmpire", "error hasNotchInScreen ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.i("SimEmpire", "error hasNotchInScreen NoSuchMethodException");
        } catch (Exception e) {
            Log.i("SimEmpire", "error hasNotchInScreen Exception:"+e.getMessage());
        } finally {
            return ret;
        }
    }

    /**
     * 判断 小米 是否有刘海屏
     */
    private boolean xiaomiHasNotch(Context context) {
        boolean ret = false;
        try {
            ClassLoader cl = context.getClassLoader();
            Class systemProperties = cl.loadClass("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            // SystemProperties is not public API, so it is reached by reflection. get(String)
            // returns the property's value as a string.
            Object result = get.invoke(systemProperties, "ro.miui.notch");
            // Only the exact value "1" counts as a notch; any other value gives false.
            ret = result != null && ((String) result).equals("1");
            Log.i("SimEmpire", "curResult:"+ret);
        } catch (ClassNotFoundException e) {
            Log.i("SimEmpire", "error hasNotchInScreen_Xiaomi ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.i("SimEmpire", "error hasNotchInScreen_Xiaomi NoSuchMethodException");
        } catch (Exception e) {
            Log.i("SimEmpire", "error hasNotchInScreen_Xiaomi Exception:"+e.getMessage());
        } finally {
            return ret;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for these two request codes go to the Tencent SDK, with uaInterface as its
        // listener. Nothing is forwarded while uaInterface is still null.
        if (requestCode == 11101
                || requestCode == 10102) {
            if (uaInterface != null) {
                Tencent.onActivityResultData(requestCode, resultCode, data, uaInterface);
            }
        }

        // Sign-in results started by doLoginGoogle return here. getSignedInAccountFromIntent turns
        // the intent into an already completed Task.
        if (requestCode == GOOGLE_AUTH_CODE) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleSignInResult(task);
        }

        // Every result, whatever its code, goes to the Facebook callback manager, which picks out
        // its own login and share results.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 101 is the pending album save. When granted, the bytes kept by save2Album
        // are saved again and the cache is cleared. An empty grant array, as when the request is
        // interrupted, counts as a denial and sends "failed".
        if (requestCode == 101) {
            if (grantResults.length < 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                UnityPlayer.UnitySendMessage("[AndroidInterface]", "Save2AlbumFinished", "failed");
            } else {
                save2Album(cacheBytes);
                cacheBytes = null;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 28 and above the layout extends under the status bar and into short-edge cutouts,
        // so the game draws behind a notch. CheckModelFit reports a side inset when a notch is
        // detected.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        instanceContext = getApplicationContext();
        // Created here, before any login, logout or share method can reach it. doLoginQQ and
        // doLoginWechat dereference it without a check.
        uaInterface = new ThirdPartyLoginHandler(this, getIntent(), instanceContext);

        // A zero-size EditText placed off screen at (-1000, -1000) takes soft-keyboard input for
        // the game. ShowKeyboard focuses it and HideKeyboard uses its window token.
        hiddenText = new EditText(instanceContext);
        hiddenText.setWidth(0);
        hiddenText.setHeight(0);
        hiddenText.setX(-1000);
        hiddenText.setY(-1000);
        getWindow().addContentView(hiddenText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Each edit sends the field's whole current text, not a delta, to KeyboardListener, so
        // Unity replaces its buffer each time. setText in ShowKeyboard also triggers one such
        // message.
        hiddenText.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence value, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        UnityPlayer.UnitySendMessage("[AndroidInterface]", "KeyboardListener", editable.toString());
                    }
                });
        hiddenText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Send, Done and a key-down of Enter are all reported as an Enter
                // press. Returning false lets the default editor handling still run.
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    UnityPlayer.UnitySendMessage("[AndroidInterface]", "EnterBtnClick", "true");
                }
                return false;
            }
        });
        // Runs after every layout pass of the window, not only when the keyboard changes, so Unity
        // receives repeated GotKeyBoardHeight values. The value is the root height minus the
        // bottom of the visible frame. For example, a 2400-pixel root with the frame ending at
        // 1500 gives 900, and with no keyboard the frame usually reaches the bottom, giving 0.
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                int screenH = getWindow().getDecorView().getRootView().getHeight();
                UnityPlayer.UnitySendMessage("[AndroidInterface]", "GotKeyBoardHeight", Integer.toString(screenH - r.bottom));
            }
        });
        // Single-line mode turns Enter into an editor action, which the listener above reports as
        // EnterBtnClick instead of inserting a newline.
        hiddenText.setSingleLine();

        // Created before any login or share can register callbacks on it, and before
        // onActivityResult forwards results to it.
        callbackManager = CallbackManager.Factory.create();

        // The client is built here, or lazily in executeServiceRequest if it is still null.
        // enablePendingPurchases lets PENDING purchases arrive; onPurchasesUpdated skips them, and
        // checkGooglePlayLostPayment reports them only once Play lists them as PURCHASED.
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(this)
                    .setListener(this.purchasesUpdatedListener)
                    .enablePendingPurchases()
                    .build();
        }

        // Mode -1 keeps a failed connection silent, and a null failedRunnable means nothing runs
        // on failure.
        startGoogleServiceConnection(-1, new Runnable() {
            @Override
            public void run() {
                // Since we falls into this branch, that means connection to billing setup is established successfully.
                // we can do queries now.
                mIsServiceConnected  = true;
            }
        }, null);

        // Creates the notification channel before any push can arrive, since API 26 and above
        // needs a channel to show a notification.
        initFCM();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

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

    /**
     * The channel id and name come from string resources. Creating a channel whose id already
     * exists does not reset its settings, so running this on every onCreate is harmless.
     */
    private void initFCM() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create channel to show notifications.
            String channelId  = getString(R.string.push_fcm_chanel);
            String channelName = getString(R.string.push_fcm_chanel_name);
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_HIGH));
        }
    }

    /**
     * On success it sends ",id,,displayName,photoUrl". For example, id 123 and name Ann with no
     * photo give ",123,,Ann,null", because String.format prints a null argument as "null". The
     * third field stays empty here, whereas the Facebook reply carries the access token there.
     */
    private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            String result = account != null ? String.format("%s,%s,%s,%s,%s", "", account.getId(), "", account.getDisplayName(), account.getPhotoUrl()) : "account=null,,,,";
            UnityPlayer.UnitySendMessage("[AndroidInterface]", "LoginFinished",result);
        } catch (ApiException e) {
            Log.w("Unity", "signInResult:failed code=" + e.getStatusCode());
            // A cancelled sign-in is reported as "cancel"; any other status code becomes the first field.
            String result = e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED ? "cancel,,,," : e.getStatusCode() + ",,,,";
            UnityPlayer.UnitySendMessage("[AndroidInterface]", "LoginFinished",result);
        }
    }

    /**
     * True only when Play services report SUCCESS. Any other ConnectionResult, such as an
     * out-of-date install, gives false.
     */
    public boolean googleApiAvailability() {
        return GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }

    /**
     * mode affects only error reporting in startGoogleServiceConnection: 0 sends PayFinished on a
     * setup failure, while 1 and -1 stay silent. When already connected, the task runs
     * synchronously on the caller's thread; otherwise it runs later from the setup callback.
     */
    private void executeServiceRequest(final int mode, final Runnable connectedRunnable, final Runnable failedRunnable) {
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(this)
                    .setListener(this.purchasesUpdatedListener)
                    .enablePendingPurchases()
                    .build();
        }
        if (mIsServiceConnected) {
            connectedRunnable.run();
        } else {
            startGoogleServiceConnection(mode, connectedRunnable, failedRunnable);
        }
    }


    /**
     * On an OK response connectedRunnable runs; on any other code failedRunnable runs, and a null
     * runnable means nothing happens. A disconnect only clears the flag, and the next
     * executeServiceRequest reconnects.
     */
    private void startGoogleServiceConnection(final int mode, final Runnable connectedRunnable, final Runnable failedRunnable) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                Runnable runnable;
                // Failure codes map to PayFinished statuses with the raw code appended:
                // unavailable and timeout give 201, billing unavailable gives 204. Any other code
                // becomes the status itself, so code 5 gives "5,Others billing response code.5".
                if (responseCode == BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    runnable = connectedRunnable;
                } else if (responseCode == BillingResponseCode.SERVICE_UNAVAILABLE) {
                    if (mode == 0) {
                        UnityPlayer.UnitySendMessage("[AndroidInterface]", "PayFinished", "201,Billing service unavailable." + responseCode);
                    }
                    runnable = failedRunnable;
                } else if (responseCode == BillingResponseCode.SERVICE_TIMEOUT) {
                    if (mode == 0) {
                        UnityPlayer.UnitySendMessage("[AndroidInterface]", "PayFinished", "201,Service timeout." + responseCode);
                    }
                    runnable = failedRunnable;
                } else if (responseCode == BillingResponseCode.BILLING_UNAVAILABLE) {
                    if (mode == 0) {
                        UnityPlayer.UnitySendMessage("[AndroidInterface]", "PayFinished", "204,Current version not supported to pay." + responseCode);
                    }
                    runnable = failedRunnable;
                } else {
                    if (mode == 0) {
                        UnityPlayer.UnitySendMessage("[AndroidInterface]", "PayFinished", responseCode + ",Others billing response code." + responseCode);
                    }
                    runnable = failedRunnable;
                }
                if (runnable == null) {
                    return;
                }
                runnable.run();
            }

            @Override
            public void onBillingServiceDisconnected() {
                mIsServiceConnected = false;
            }
        });
    }

    /**
     * Fills the product map for the given ids and replies with "id:title:symbol:price" entries
     * joined by commas. Query errors are not reported, because needHandleError is false.
     */
    private class ParseCommoditiesTask implements Runnable {
        private List<String> skus = new ArrayList<String>();
        public ParseCommoditiesTask(List<String> skusValue) {
            skus = skusValue;
        }
        @Override
        public void run() {
            googleQuerySkus(skus, false, new Runnable() {
                @Override
                public void run() {
                    StringBuilder stringBuilder = new StringBuilder();
                    int count = 0, total = mProductDetailsMap.size();
                    for (String productId : mProductDetailsMap.keySet()) {
                        ProductDetails product = mProductDetailsMap.get(productId);
                        if (product == null) {
                            continue;
                        }
                        ProductDetails.OneTimePurchaseOfferDetails priceDetail = product.getOneTimePurchaseOfferDetails();
                        // Commas and colons are stripped from titles so they cannot break the
                        // separators; "Gold, Pack: Big" becomes "Gold Pack Big". The price is
                        // micros divided by one million, so 4990000 becomes 4.99, and the symbol
                        // is whatever Util.getCurrencySymbol returns for the currency code.
                        stringBuilder
                                .append(productId).append(":")
                                .append(product.getTitle().replaceAll(",","").replaceAll(":","")).append(":")
                                .append(Util.getCurrencySymbol(priceDetail.getPriceCurrencyCode())).append(":")
                                .append(priceDetail.getPriceAmountMicros() / 1000000.0);
                        // Comparing against the map size puts a comma after every entry but the
                        // last, so three products give "a,b,c".
                        if (count < total - 1) {
                            stringBuilder.append(",");
                        }
                        count++;
                    }
                    UnityPlayer.UnitySendMessage("[AndroidInterface]", "ParseCommoditiesFromGooglePlayFinished", stringBuilder.toString());
                }
            });
        }
    }

    /**
     * A purchase runs in two steps. First the single id is queried with needHandleError true, so a
     * failed query sends "201,Launch billing error by code:<n>". Then the call goes back through
     * executeServiceRequest in mode 0, so the connection is checked again before StartPurchaseTask
     * launches the flow.
     */
    private class PurchaseTask implements Runnable {
        private String productId = "";
        public PurchaseTask(String id) {
            productId = id;
        }

        private void runPurchaseFlow() {
            // The failed runnable is null, so setup failures are reported only by the PayFinished
            // messages that mode 0 sends.
            executeServiceRequest(0, new StartPurchaseTask(productId), null);
        }

        @Override
        public void run() {
            googleQuerySkus(new ArrayList<String>() {{add(productId);}}, true, new Runnable() {
                @Override
                public void run() {
                    runPurchaseFlow();
                }
            });
        }
    }

    /**
     * Wraps startPurchase in a Runnable so it can be passed to executeServiceRequest as the
     * connected task.
     */
    private class StartPurchaseTask implements Runnable {
        private String productId = "";
        public StartPurchaseTask(String id) {
            productId = id;
        }
        @Override
        public void run() {
            startPurchase(productId);
        }
    }

    /**
     * Clears the shared map before querying, so earlier results are gone even if this query fails.
     * Every id is queried as an INAPP one-time product. On OK, null entries are skipped and
     * callbackRunner runs; on failure it never runs, and PayFinished is sent only when
     * needHandleError is set.
     */
    private void googleQuerySkus(List<String> productIds, final boolean needHandleError, final Runnable callbackRunner) {
        mProductDetailsMap.clear();
        List<QueryProductDetailsParams.Product> skuList = new ArrayList<>();
        for (String id : productIds) {
            skuList.add(QueryProductDetailsParams.Product
                            .newBuilder()
                            .setProductId(id)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build());
        }

        QueryProductDetailsParams skuDetailsQueryParams = QueryProductDetailsParams.newBuilder().setProductList(skuList).build();

        billingClient.queryProductDetailsAsync(skuDetailsQueryParams,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                                     List<ProductDetails> skuDetailsList) {
                        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                            for (ProductDetails skuDetails : skuDetailsList) {
                                if (skuDetails == null) {
                                    continue;
                                }
                                mProductDetailsMap.put(skuDetails.getProductId(), skuDetails);
                            }
                            if (callbackRunner != null) {
                                callbackRunner.run();
                            }
                        } else {
                            if (needHandleError) {
                                UnityPlayer.UnitySendMessage("[AndroidInterface]", "PayFinished",
                                        "201,Launch billing error by code:" + billingResult.getResponseCode());
                            }
                        }
                    }
                }
        );
    }

    /**
     * Reads the details cached by the preceding query, so an id missing there sends "203,Can not
     * find the commodity". The flow is launched on the UI thread and its immediate response code
     * is discarded; the outcome arrives in purchasesUpdatedListener.
     */
    private void startPurchase(String productId) {
        ProductDetails skuDetails = null;
        if (mProductDetailsMap.containsKey(productId)) {
            skuDetails = mProductDetailsMap.get(productId);
        }
        if (skuDetails == null) {
            UnityPlayer.UnitySendMessage("[AndroidInterface]", "PayFinished", "203,Can not find the commodity");
            return;
        }
        Log.i("SimEmpire", skuDetails.getProductType());
        int billingResultCode = billingClient.isFeatureSupported(skuDetails.getProductType()).getResponseCode();
        Log.i("SimEmpire", "isFeatureSupported:repCode=" + billingResultCode);

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(skuDetails)
                        .build());

        final BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();
        runOnUiThread (() -> billingClient.launchBillingFlow(MainActivity.this, billingFlowParams).getResponseCode());
    }

    /**
     * Image bytes held while the permission request for an album save is pending. save2Album sets
     * them, and onRequestPermissionsResult uses and clears them.
     */
    private byte[] cacheBytes = null;

    /**
     * Entry point of the purchase chain. PurchaseTask queries the product, StartPurchaseTask
     * launches the flow, and onPurchasesUpdated consumes and reports, with PayFinished as the only
     * reply channel.
     */
    public void doGooglePay(String productId) {
        executeServiceRequest(0, new PurchaseTask(productId), null);
    }

    /**
     * Consuming clears ownership so the same product can be bought again. callbackRunner runs only
     * on an OK response.
     */
    private void consumePurchase(final Purchase purchase, final Runnable callbackRunner) { //消耗后才可继续购买
        // With no client, nothing is consumed and callbackRunner never runs.
        if (billingClient == null) {
            return;
        }
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                Log.i("SimEmpire", "consume:" + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingResponseCode.OK && callbackRunner != null) {
                    callbackRunner.run();
                }
            }
        };
        billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Reports purchases Play still holds for this account, for example ones bought while the app
     * was closed, connecting the billing client first when it is not. The reply is always sent,
     * from the finally block or on a failed setup, and is empty when none are found or an
     * exception occurs.
     */
    public void checkGooglePlayLostPayment() {
        executeServiceRequest(1, () -> billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                StringBuilder stringBuilder = new StringBuilder();
                try {
                    // A non-OK code or an empty list leaves the builder empty, so the reply is "".
                    if (result.getResponseCode() == BillingResponseCode.OK && purchases.size() > 0) {
                        JSONArray items = new JSONArray("[]");
                        for (Purchase purchaseItem : purchases) {
                            if (purchaseItem.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                // Consumption starts without waiting for its result, so the entry
                                // is reported whether or not the consume later succeeds.
                                consumePurchase(purchaseItem, null);
                                JSONObject object = new JSONObject();
                                object.put("originalJson", purchaseItem.getOriginalJson());
                                object.put("signature", purchaseItem.getSignature());
                                // Each entry is the Base64 of
                                // {"originalJson":...,"signature":...}. Base64.DEFAULT wraps
                                // lines, so each string contains newlines. Entries are joined with
                                // commas, which the Base64 alphabet never uses, so splitting on
                                // commas recovers them.
                                items.put(Base64.encodeToString(object.toString().getBytes(), Base64.DEFAULT));
                            }
                        }
                        for (int i = 0; i < items.length(); i++) {
                            stringBuilder.append(items.getString(i));
                            if (i < items.length() - 1) {
                                stringBuilder.append(",");
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.i("SimEmpire", e.getMessage() + "\n" + Arrays.toString(e.getStackTrace()));
                } finally {
                    UnityPlayer.UnitySendMessage("[AndroidInterface]", "CheckLostPaymentsFinished", stringBuilder.toString());
                }
            }
        }), () -> UnityPlayer.UnitySendMessage("[AndroidInterface]", "CheckLostPaymentsFinished", ""));
    }

    /**
     * Builds the same Base64 JSON payload as the lost-payment check and sends "200,<payload>". If
     * building it throws, "201," plus the exception message and stack trace is sent instead; the
     * finally block sends exactly one PayFinished per call.
     */
    private static void sendPurchaseResult(final Purchase purchase) {
        String payType = "200,";
        String signedData = "";
        try {
            JSONObject object = new JSONObject();
            object.put("originalJson", purchase.getOriginalJson());
            object.put("signature", purchase.getSignature());
            signedData = Base64.encodeToString(object.toString().getBytes(), Base64.DEFAULT);
        }catch (Exception e) {
            payType = "201,";
            signedData = e.getMessage() + "\n" + Arrays.toString(e.getStackTrace());
        }finally {
            UnityPlayer.UnitySendMessage("[AndroidInterface]", "PayFinished", payType+signedData);
        }
    }

    public void clearCachedPayments() {
    }

    public void doWXPay(String appId, String partnerId, String prepayId, String pakage,
                        String data) {
    }


    public void openWeChatH5Url(String name, String referer, String orderId, String possibleData) {
    }

    /**
     * Fetches the Firebase token, then POSTs {"pushType":"FCM","accountId":...,"token":...} as
     * JSON to pushServer. OkHttp's enqueue sends it in the background and PushBindCallback logs
     * the outcome. A failed fetch or an empty token stops silently, and no path sends anything to
     * Unity.
     */
    public void bind2Push(final String pushServer, final String accountId) {
        Log.i("SimEmpire", "Bind to push");
        FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
        firebaseMessaging.getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Log.w("SimEmpire", "Fetching FCM registration token failed", task.getException());
                return;
            }

            // Get new Instance ID token
            String token = task.getResult();
            if (token.isEmpty()) {
                Log.d("SimEmpire", "Bind to push failed, token is empty.");
                return;
            }

            Log.d("SimEmpire", "InstanceID Token: " + token);

            Runnable bindRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject param = new JSONObject();
                        param.put("pushType", "FCM");
                        param.put("accountId", accountId);
                        param.put("token", token);
                        OkHttpClient client = new OkHttpClient();
                        RequestBody requestBody = RequestBody.create(
                                MediaType.parse("application/json; charset=utf-8"),
                                param.toString());
                        Request request = new Request.Builder().url(pushServer).post(requestBody).build();
                        Log.d("SimEmpire", "Send bind request.");
                        client.newCall(request).enqueue(new PushBindCallback(MainActivity.this));
                    } catch (JSONException e) {
                        Log.e("SimEmpire", e.getMessage());

                    }
                }
            };
            new Thread(bindRunnable).run();
        });
    }

    /**
     * Delegates to uaInterface, which onCreate must already have created.
     */
    public void doLoginWechat(String serverUrl, String appId) {
        uaInterface.loginWeChat(serverUrl, appId);
    }

    /**
     * A stored, unexpired token skips the login UI. Otherwise a callback is registered on the
     * shared callbackManager and login starts with only public_profile, and the result returns
     * through onActivityResult. A cancel sends "cancel,,,,", and an error sends its message
     * followed by four empty fields.
     */
    public void doLoginFacebook() {
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
        if (isLoggedIn) {
            requestFacebookUserDetail(accessToken);
        } else {
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onCancel() {
                    UnityPlayer.UnitySendMessage("[AndroidInterface]", "LoginFinished", "cancel,,,,");
                }

                @Override
                public void onError(FacebookException error) {
                    UnityPlayer.UnitySendMessage("[AndroidInterface]", "LoginFinished", error.getMessage() + ",,,,");
                }

                @Override
                public void onSuccess(LoginResult result) {
                    requestFacebookUserDetail(result.getAccessToken());
                }
            });
            LoginManager.getInstance().logInWithReadPermissions(MainActivity.this, Arrays.asList("public_profile"));
        }
    }

    /**
     * An account that is already signed in is reported at once, in the same format as
     * handleGoogleSignInResult. Otherwise the sign-in intent starts and the reply comes later from
     * onActivityResult. The options add the account id to the default sign-in.
     */
    public void doLoginGoogle() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        if (account != null) {
            String result = String.format("%s,%s,%s,%s,%s", "", account.getId(), "", account.getDisplayName(), account.getPhotoUrl());
            UnityPlayer.UnitySendMessage("[AndroidInterface]", "LoginFinished", result);
            return;
        }
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestId().build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        startActivityForResult(mGoogleSignInClient.getSignInIntent(), GOOGLE_AUTH_CODE);
    }

    /**
     * Asks the Graph "me" endpoint for name and picture. Success sends
     * ",userId,accessToken,name,pictureUrl", taking the id and token from the current global
     * token, not the argument. An error sends its message plus four empty fields, and codes 102,
     * 190 and 412 also call doLogout, so the next doLoginFacebook shows the login UI. A missing
     * field lands in the catch.
     */
    private void requestFacebookUserDetail(final AccessToken currentAccess) {
        GraphRequest request = GraphRequest.newMeRequest(currentAccess, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                FacebookRequestError error = response.getError();
                if (error != null) {
                    UnityPlayer.UnitySendMessage("[AndroidInterface]", "LoginFinished", error.getErrorMessage() +",,,,");
                    if (error.getErrorCode() == 102 || error.getErrorCode() == 190 || error.getErrorCode() == 412) {
                        doLogout();
                    }
                } else {
                    try {
                        String name = object.getString("name");
                        String avator = object.getJSONObject("picture").getJSONObject("data").getString("url");
                        String result = String.format("%s,%s,%s,%s,%s", "", AccessToken.getCurrentAccessToken().getUserId(), AccessToken.getCurrentAccessToken().getToken(), name, avator);
                        UnityPlayer.UnitySendMessage("[AndroidInterface]", "LoginFinished", result);
                    } catch (Exception e) {
                        UnityPlayer.UnitySendMessage("[AndroidInterface]", "LoginFinished", e.getMessage() +",,,,");
                    }
                }
            }
        });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "name,picture");
        request.setParameters(parameters);
        request.executeAsync();
    }

    public void doLoginQQ(String appId) {
        uaInterface.loginQQ(appId);
    }

    /**
     * Signs out of all three providers in turn. The Google client is built if this session never
     * created one, so logout also works after a cached sign-in. revokeAccess runs before signOut.
     * Any exception is only logged, and the steps after it are skipped.
     */
    public void doLogout() {
        try {
            if(uaInterface != null) {
                uaInterface.logoutQQ();
            }
            LoginManager.getInstance().logOut();
            if ( mGoogleSignInClient == null ) {
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestId().build();
                mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
            }
            mGoogleSignInClient.revokeAccess();
            mGoogleSignInClient.signOut();
        } catch (Exception e) {
            Log.i("SimEmpire", e.getMessage());
        }
    }

    /**
     * View and input-method calls must run on the UI thread, so the work is posted there. It hides
     * whatever keyboard is attached to the hidden field's window.
     */
    public void HideKeyboard() {
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        ((InputMethodManager) MainActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE))
                                .hideSoftInputFromWindow(MainActivity.this.hiddenText.getWindowToken(), 0);
                    }
                });
    }

    public void ShowToast(String content, boolean longDisplay) {
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(
                                MainActivity.this.getApplicationContext(), content, longDisplay ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT)
                                .show();
                    }
                });
    }

    /**
     * Loads Unity's text, input type and IME options into the hidden field and puts the cursor at
     * the end ("abc" gives position 3), then forces the soft keyboard open. IME_FLAG_NO_EXTRACT_UI
     * is always added, so the keyboard never switches to the full-screen extract editor.
     */
    public void ShowKeyboard(final String text, final int inputType, final int imeOptions) {
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.this.hiddenText.requestFocus();
                        MainActivity.this.hiddenText.setImeOptions(imeOptions | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                        MainActivity.this.hiddenText.setInputType(inputType);
                        MainActivity.this.hiddenText.setText(text);
                        MainActivity.this.hiddenText.setSelection(text.length());
                        ((InputMethodManager) MainActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE))
                                .showSoftInput(
                                        MainActivity.this.hiddenText, InputMethodManager.SHOW_FORCED);
                    }
                });
    }

    /**
     * If no app handles the URI, startActivity throws ActivityNotFoundException to the caller.
     */
    public void openBrowser(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    public boolean isRealPhone() {
        return true;
    }

    /**
     * For example, model "AB-12" and brand "acme" give "AB-12@acme".
     */
    public String getPhoneType() {
        return Build.MODEL + "@" + Build.BRAND;
    }

    public String getDefaultUserAgent() {
        String userAgent = "";
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                userAgent = WebSettings.getDefaultUserAgent(getApplicationContext());
            } catch (Exception e) {
                userAgent = System.getProperty("http.agent");
            }
        } else {
            userAgent = System.getProperty("http.agent");
        }
        StringBuffer sb = new StringBuffer();
        int len = userAgent.length();
        for (int i = 0; i < len; i++) {
            char c = userAgent.charAt(i);
            if (c <= '\u001f' || c >= '\u007f') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public String getCachedStringValue(String keyValue) {
        return Util.getCachedString(getApplicationContext(), keyValue);
    }

    public void cacheStringValue(String keyValue, String value) {
        Util.cacheString(getApplicationContext(), keyValue, value);
    }

    /**
     * Returns a JSON object with the display size in pixels and three insets. diffLR is 50 when
     * hasNotch finds a notch, and diffT and diffB are always 0. For example, a notched 1080x2340
     * screen gives width 1080, height 2340, diffLR 50, diffT 0 and diffB 0.
     */
    public String CheckModelFit() {
        Context pContext = getApplicationContext();
        int diffLR = 0;
        int diffT = 0;
        int diffB = 0;

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // 刘海
        if (hasNotch(pContext)) {
            diffLR = 50;
        }
        JSONObject obj = new JSONObject();
        try {
            obj.put("width", dm.widthPixels);
            obj.put("height", dm.heightPixels);
            obj.put("diffLR", diffLR);
            obj.put("diffT", diffT);
            obj.put("diffB", diffB);
        } catch (JSONException e) {
            Log.e("CheckModelFit", e.getMessage());
        }
        return obj.toString();
    }

    /**
     * Returns the first clip item's text only when the primary clip is described as plain text;
     * otherwise it returns "".
     */
    public String getClipboardText() {
        if (clipboard == null) {
            clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        }
        if (clipboard.hasPrimaryClip() && clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            ClipData data = clipboard.getPrimaryClip();
            ClipData.Item item = data.getItemAt(0);
            Log.i("SimEmpire", item.getText().toString());
            return item.getText().toString();
        }
        return "";
    }

    /**
     * Labels the clip "data" and refreshes the cached manager that getClipboardText also uses.
     */
    public void copy2ClipboardText(String copyStr) {
        clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("data", copyStr);
        clipboard.setPrimaryClip(clipData);
    }
    /**
     * Returns the region of the configuration locale, such as "US" for en_US, or an empty string
     * when the locale has none.
     */
    public String getCountryZipCode() {
        String CountryID = "";

        Locale locale = getApplicationContext().getResources().getConfiguration().locale;
        CountryID = locale.getCountry();
        return CountryID;
    }

    /**
     * Reads device ids only when READ_PHONE_STATE is granted; otherwise returns "". On API 26 and
     * above, CDMA phones give MEIDs and others IMEIs, for slots 0 and 1. Older releases use
     * getDeviceId, with the second slot only on API 23 and above. Two ids are joined as "A,B". Any
     * exception, such as a SecurityException where these ids are restricted, resets the result to
     * "".
     */
    public String getIMEI() {
        String imei = "";
        Context pApplicationContext = getApplicationContext();
        int permissionCheck = pApplicationContext.getPackageManager().checkPermission(Manifest.permission.READ_PHONE_STATE, pApplicationContext.getPackageName());
        boolean isPermissionOK = (permissionCheck == PackageManager.PERMISSION_GRANTED);
        if (isPermissionOK) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) pApplicationContext.getSystemService(Context.TELEPHONY_SERVICE);
                int phoneType = telephonyManager.getPhoneType();
                if (null != telephonyManager) {
                    String imeiDualTwo = null;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
                            imei = telephonyManager.getMeid();
                            imeiDualTwo = telephonyManager.getMeid(1);
                        } else {
                            imei = telephonyManager.getImei();
                            imeiDualTwo = telephonyManager.getImei(1);
                        }
                    } else {
                        imei = telephonyManager.getDeviceId(); // IMEI
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                            imeiDualTwo = telephonyManager.getDeviceId(1);
                        }
                    }
                    if (null != imeiDualTwo && !TextUtils.isEmpty(imeiDualTwo)) {
                        imei = imei + "," + imeiDualTwo;
                    }
                }
            } catch (Exception e) {
                imei = "";
            }
        }
        return imei;
    }

    /**
     * Looks only at the interface named wlan0 and formats its hardware address as colon-separated
     * upper-case hex. For example, bytes 0A 1B 2C give "0A:1B:2C" once the trailing colon is
     * removed. With no such interface or no address it returns "".
     */
    public String getMac(){
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface ni = en.nextElement();
                if ("wlan0".equals(ni.getName())) {
                    byte[] macBytes = ni.getHardwareAddress();
                    if (macBytes == null || macBytes.length == 0) {
                        continue;
                    }
                    StringBuilder res1 = new StringBuilder();
                    for (byte b : macBytes) {
                        res1.append(String.format("%02X:",b));
                    }
                    if (res1.length() > 0) {
                        res1.deleteCharAt(res1.length() - 1);
                    }
                    return res1.toString();
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String getAndroidId() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Decodes the bytes and opens the share dialog in AUTOMATIC mode, letting the SDK choose how
     * to share. Success, cancel and error are only logged, so Unity gets no reply. Null bytes do
     * nothing.
     */
    public void shareImage2FB(byte[] imageBytes) {
        if (imageBytes == null) {
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

        SharePhoto photo = new SharePhoto.Builder()
                .setBitmap(bitmap).build();
        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .build();
        ShareDialog dialog = new ShareDialog(this);
        dialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Log.i("SimEmpire", "Share to facebook success.");
            }

            @Override
            public void onCancel() {
                Log.i("SimEmpire", "Cancel to share to facebook.");
            }

            @Override
            public void onError(FacebookException error) {
                Log.i("SimEmpire", "Share to facebook failed with error, " + error.getMessage());
            }
        });
        dialog.show(content, ShareDialog.Mode.AUTOMATIC);
    }

    /**
     * Saves the decoded image in the cache as "screenshot-<millis>", passing 80 to saveBitmap,
     * then hands the cache and name to uaInterface. Nothing happens for null bytes or when
     * uaInterface is missing.
     */
    public void shareImage2WX(String appId, int scene, byte[] imageBytes) {
        if (imageBytes == null) {
            return;
        }
        if (uaInterface != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            final String pictureName = "screenshot-" + System.currentTimeMillis();
            ImageFileCache imageFileCache = new ImageFileCache(instanceContext);
            imageFileCache.saveBitmap(bitmap, pictureName, 80);
            uaInterface.shareImage(appId, scene, imageFileCache, pictureName);
        }
    }

    /**
     * Splits the comma list into product ids, so "a,b" queries a and b. Mode 1 keeps setup errors
     * silent; instead, the failed runnable sends an empty ParseCommoditiesFromGooglePlayFinished
     * reply.
     */
    public void parseCommoditiesFromGooglePlay(String goodsReferences) {
        String[] commodities = goodsReferences.split(",");
        List<String> skus = new ArrayList<String>();
        Collections.addAll(skus, commodities);
        executeServiceRequest(1, new ParseCommoditiesTask(skus), new Runnable() {
            @Override
            public void run() {
                UnityPlayer.UnitySendMessage("[AndroidInterface]", "ParseCommoditiesFromGooglePlayFinished", "");
            }
        });
    }

    /**
     * When Util.saveImageToGallery returns "request-permission", the bytes are kept for
     * onRequestPermissionsResult and no reply is sent yet.
     */
    public void save2Album(byte[] imgBytes) {
        if (imgBytes == null) {
            return;
        }
        String savedPath = Util.saveImageToGallery(imgBytes, this);
        if (savedPath == "request-permission") { // 跳过
            cacheBytes = imgBytes;
            return;
        }
        // Any other returned path counts as "ok" only if a file exists there.
        File file = new File(savedPath);
        String result = file.exists() ? "ok" : "failed";
        UnityPlayer.UnitySendMessage("[AndroidInterface]", "Save2AlbumFinished", result);
    }

    /**
     * Copies each top-level key of the params JSON into the bundle as a string, so {"level":3}
     * becomes level="3". Invalid JSON is logged, and the finally block still logs the event with
     * whatever keys were added before the failure.
     */
    public void logFirebaseEvent(String eventName, String params) {
        Bundle bundle = new Bundle();
        try {
            JSONObject object = new JSONObject(params);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                bundle.putString(key,object.optString(key));
            }
        } catch (Exception e) {
            Log.i("SimEmpire", e.getMessage());
        } finally {
            mFirebaseAnalytics.logEvent(eventName, bundle);
        }
    }

    /**
     * An empty URL shows nothing. force 1 leaves Update as the only button, and
     * setCancelable(false) stops back presses and outside taps from dismissing the dialog. Update
     * opens the URL through openBrowser.
     */
    public void showUpdateAlertView(int force, final String url) {
        if (url.isEmpty()) {
            return;
        }
        final boolean isForceUpdate = force == 1;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Update");
        builder.setMessage(isForceUpdate ? "Need to update before continuing." : "It is recommended to update to a new version.");

        builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openBrowser(url);
            }
        });
        if (!isForceUpdate) {
            builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    closeUpdateAlertView();
                }
            });
        }

        builder.setCancelable(false);
        updateAlertView = builder.show();

    }

    /**
     * Clearing the field makes a second call a no-op.
     */
    private void closeUpdateAlertView() {
        if (updateAlertView != null) {
            updateAlertView.dismiss();
            updateAlertView = null;
        }
    }

    /**
     * Confirm finishes the activity, and cancel dismisses the dialog and clears quitAlert. The
     * dialog is not cancelable, so only these two buttons close it.
     */
    public void showQuitAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.quit_alter_title));
        builder.setMessage(getString(R.string.quit_alter_tip));

        builder.setPositiveButton(getString(R.string.quit_alter_confirm), (dialog, which) -> {
            finish();
        });
        builder.setNegativeButton(getString(R.string.quit_alter_cancel), (dialog, which) -> {
            if (quitAlert != null) {
                quitAlert.dismiss();
                quitAlert = null;
            }
        });

        builder.setCancelable(false);
        quitAlert = builder.show();
    }
}

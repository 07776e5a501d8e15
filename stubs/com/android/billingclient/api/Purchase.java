// Stand-in for Play Billing's Purchase: read from Play's original JSON, with its signature.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String json, signature;
    private final JSONObject obj;

    /**
     * Only PURCHASED is defined here; Play Billing's PurchaseState also has PENDING (2) and
     * UNSPECIFIED_STATE (0).
     */
    public interface PurchaseState { int PURCHASED = 1; }

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.json = jsonPurchaseInfo; this.signature = signature;
        this.obj = new JSONObject(jsonPurchaseInfo);
    }
    public String getOriginalJson() { return json; }
    public String getSignature() { return signature; }
    public String getPurchaseToken() { return obj.optString("token", obj.optString("purchaseToken")); }
    /** 1 PURCHASED, 2 PENDING (JSON purchaseState 4), as the library maps Play's JSON. */
    public int getPurchaseState() { return obj.optInt("purchaseState", 1) == 4 ? 2 : 1; }
    public List<String> getProducts() {
        List<String> out = new ArrayList<>();
        JSONArray ids = obj.optJSONArray("productIds");
        if (ids != null) for (int i = 0; i < ids.length(); i++) out.add(ids.optString(i));
        else if (obj.has("productId")) out.add(obj.optString("productId"));
        return out;
    }
}

// Stand-in for Play Billing's BillingResult: a response code (0 OK, 1 USER_CANCELED, 8 ITEM_NOT_OWNED...).
package com.android.billingclient.api;

public final class BillingResult {
    private final int code;
    BillingResult(int code) { this.code = code; }
    public int getResponseCode() { return code; }
}

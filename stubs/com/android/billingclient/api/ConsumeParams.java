// Stand-in for Play Billing's ConsumeParams: the token of the purchase to consume.
package com.android.billingclient.api;

public final class ConsumeParams {
    final String purchaseToken;
    private ConsumeParams(String t) { purchaseToken = t; }
    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private String token;
        public Builder setPurchaseToken(String t) { token = t; return this; }
        public ConsumeParams build() { return new ConsumeParams(token); }
    }
}

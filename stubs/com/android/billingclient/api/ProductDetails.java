// Stand-in for Play Billing's ProductDetails: one catalogue entry with its one-time price.
package com.android.billingclient.api;

public final class ProductDetails {
    private final String id, title, type;
    private final OneTimePurchaseOfferDetails offer;

    ProductDetails(String id, String title, String type, String currencyCode, long priceMicros) {
        this.id = id; this.title = title; this.type = type;
        this.offer = new OneTimePurchaseOfferDetails(currencyCode, priceMicros);
    }
    public String getProductId() { return id; }
    public String getTitle() { return title; }
    public String getProductType() { return type; }
    /**
     * Never null here; Play Billing gives null for products with no one-time offer, such as
     * subscriptions.
     */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() { return offer; }

    public static final class OneTimePurchaseOfferDetails {
        private final String currency;
        private final long micros;
        OneTimePurchaseOfferDetails(String currency, long micros) { this.currency = currency; this.micros = micros; }
        public String getPriceCurrencyCode() { return currency; }
        public long getPriceAmountMicros() { return micros; }
    }
}

// Stand-in for Play Billing's QueryProductDetailsParams: the product ids and types asked about.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class QueryProductDetailsParams {
    final List<Product> products;
    private QueryProductDetailsParams(List<Product> p) { products = p; }
    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private List<Product> list = new ArrayList<>();
        public Builder setProductList(List<Product> l) { list = new ArrayList<>(l); return this; }
        public QueryProductDetailsParams build() { return new QueryProductDetailsParams(list); }
    }

    public static final class Product {
        final String productId, productType;
        private Product(String id, String type) { productId = id; productType = type; }
        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private String id, type;
            public Builder setProductId(String s) { id = s; return this; }
            public Builder setProductType(String s) { type = s; return this; }
            /**
             * A missing id or type is accepted here; Play Billing's builder throws for either.
             */
            public Product build() { return new Product(id, type); }
        }
    }
}

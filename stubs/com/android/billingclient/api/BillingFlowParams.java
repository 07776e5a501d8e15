// Stand-in for Play Billing's BillingFlowParams: the products a billing flow is launched for.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class BillingFlowParams {
    final List<ProductDetailsParams> productDetailsParamsList;
    private BillingFlowParams(List<ProductDetailsParams> l) { productDetailsParamsList = l; }
    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private List<ProductDetailsParams> list = new ArrayList<>();
        public Builder setProductDetailsParamsList(List<ProductDetailsParams> l) { list = new ArrayList<>(l); return this; }
        public BillingFlowParams build() { return new BillingFlowParams(list); }
    }

    public static final class ProductDetailsParams {
        final ProductDetails productDetails;
        private ProductDetailsParams(ProductDetails d) { productDetails = d; }
        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private ProductDetails details;
            public Builder setProductDetails(ProductDetails d) { details = d; return this; }
            /**
             * A null ProductDetails is accepted here; Play Billing's builder throws when none was
             * set.
             */
            public ProductDetailsParams build() { return new ProductDetailsParams(details); }
        }
    }
}

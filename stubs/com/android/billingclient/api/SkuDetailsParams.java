// Stand-in for Google Play Billing.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    final List<String> _skusList;

    private SkuDetailsParams(List<String> skusList) {
        _skusList = skusList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private List<String> _skusList;

        public Builder setSkusList(List<String> skusList) {
            _skusList = skusList;
            return this;
        }

        /**
         * Drops the type, so a query matches catalogue entries by id alone, unlike Play Billing.
         */
        public Builder setType(String type) {
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(_skusList);
        }
    }
}

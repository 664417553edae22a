// Stand-in for Google Play's billing service: only what GooglePlayBillingMgr calls.
package com.android.billingclient.api;

public final class UnfetchedProduct {
    final String productId;

    UnfetchedProduct(String productId) {
        this.productId = productId;
    }
}

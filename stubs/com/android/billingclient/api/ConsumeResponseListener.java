// Stand-in for Google Play's billing service: only what GooglePlayBillingMgr calls.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}

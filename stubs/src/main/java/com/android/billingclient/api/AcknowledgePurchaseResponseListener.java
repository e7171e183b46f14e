// Stand-in for the Play Billing library (a store, not rebuilt here): it connects, owns nothing and answers unpaid.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}

// Stand-in for the Play Billing library (a store, not rebuilt here): it connects, owns nothing and answers unpaid.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}

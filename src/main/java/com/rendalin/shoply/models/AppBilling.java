/*
 * Sells one in-app product and keeps the shared "ads" preference, written through
 * AdSettings.setShowAds, in step with what Google Play reports as owned. The constructor builds a
 * BillingClient with this object as its purchase listener and connects at once; a successful
 * connection queries owned in-app purchases and hands them to handlePurchases. A purchase starts
 * with reconnectToGooglePlayBilling, which replaces the billingClient field with a fresh client
 * and calls startPurchase once it connects; the billing flow then reports back through
 * onPurchasesUpdated, which also ends in handlePurchases. Every Play call is asynchronous, so the
 * preference changes inside callbacks, after the calling method has returned.
 */
package com.rendalin.shoply.models;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public class AppBilling implements PurchasesUpdatedListener
{
    // this class handles the ad removal product
    // item id of item to buy // ITEM_ID_PRODUCT

    public BillingClient billingClient;
    Context mContext;
    Activity mActivity;
    AdSettings settings;

    /**
     * Used only for the product details query in startPurchase; owned purchases are queried by
     * type, not by this id, so handlePurchases acts on every in-app purchase Play returns.
     */
    public static final String ITEM_ID_PRODUCT = "shoply_rendalin_remove_ads";

    /**
     * The context is used for preferences and toasts, the activity only to host the billing flow;
     * connecting here means the owned state is refreshed each time an instance is made.
     */
    public AppBilling(Context context, Activity activity)
    {
        this.mContext = context;
        this.mActivity = activity;

        settings = new AdSettings(mContext);

        // Pending purchases must be enabled on the builder; such purchases reach handlePurchases
        // with a state other than PURCHASED.
        billingClient = BillingClient.newBuilder(mContext)
                .enablePendingPurchases()
                .setListener(this)  // this class listens to purchase updates
                .build();

        //connect to googleplay when instance created
        connectToGooglePlayBilling();

    }

    public void connectToGooglePlayBilling() //call this connect when app launches to connect to googleplay
    {
        // Only a successful setup queries purchases; a failed setup does nothing further, so the
        // stored flag keeps its previous value.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) //called after attempting to connect
            {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    //check existing purchases to update the ad setting
                    billingClient.queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder()
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .build(),
                            new PurchasesResponseListener()
                            {
                                @Override
                                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list)
                                {
                                    // 0 is BillingResponseCode.OK; on any other code the stored
                                    // flag is left untouched.
                                    if(billingResult.getResponseCode()==0)
                                    {
                                        // An empty list means nothing is owned, so a false flag
                                        // stored earlier is reset to true.
                                        if(list.isEmpty() )
                                        {
                                            //no purchases in purchase history
                                            AdSettings.setShowAds(mContext,true);
                                        }else
                                        {
                                            handlePurchases(list);
                                        }
                                    }
                                }
                            }
                    );

                }
            }

            @Override
            public void onBillingServiceDisconnected()  //try to restart billing service
            {
                // Reruns the whole connect flow on the same client, so each reconnection repeats
                // the purchase query and flag update.
                connectToGooglePlayBilling();
            }
        });
    }

    /**
     * Builds a new client instead of reusing the field and starts the purchase only when this
     * connection succeeds; a failed setup just shows the debug message. The client previously held
     * in billingClient is replaced, so endClient afterwards closes only the new one.
     */
    public void reconnectToGooglePlayBilling() //call this connect when the purchase button is tapped
    {
        billingClient = BillingClient.newBuilder(mContext)
                .enablePendingPurchases()
                .setListener(this)  // this class listens to purchase updates
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) //called after attempting to connect
            {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    startPurchase();
                } else{
                    Toast.makeText(mContext, "Error " +billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onBillingServiceDisconnected() //called when the connection is lost

            {
                Toast.makeText(mContext, "Billing Service Disconnected", Toast.LENGTH_SHORT).show();
                // After a drop, the launch-time flow runs on the new client, which refreshes the
                // ads flag rather than retrying the purchase.
                connectToGooglePlayBilling();
            }
        });
    }

    /**
     * Writes the "ads" flag once per purchase in list order, so with several purchases the last
     * one handled decides the value; an acknowledgement result arrives later in its callback and
     * can overwrite a value already written for a later purchase.
     */
    public void handlePurchases(List<Purchase> purchases)
    {
        for (Purchase purchase : purchases) //if item is purchased
        {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
            {
                // An unacknowledged purchase is acknowledged first and ads are turned off only
                // when that returns OK; a failed acknowledgement leaves the flag unchanged.
                if (!purchase.isAcknowledged()) //if purchase not acknowledged
                {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult)
                        {
                            if(billingResult.getResponseCode()== BillingClient.BillingResponseCode.OK)

                            {
                                //if purchase is acknowledged
                                // grant entitlement to the user
                                AdSettings.setShowAds(mContext,false);
                            }
                        }
                    });

                } else {
                    // Grant entitlement to the user cause item already bought
                    AdSettings.setShowAds(mContext,false);
                }
            }
            else
            {
                // Any state other than PURCHASED, such as a pending purchase, turns ads back on.
                AdSettings.setShowAds(mContext,true);

            }
        }
    }

    /**
     * Requests details for ITEM_ID_PRODUCT and launches the Play purchase sheet on mActivity;
     * billingClient must already be connected, as reconnectToGooglePlayBilling ensures before
     * calling it.
     */
    public void startPurchase()   //call when you want to perform purchase flow
    {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(ITEM_ID_PRODUCT)
                .setProductType(BillingClient.ProductType.INAPP)
                .build());

        // The details query runs only when isFeatureSupported returns OK for this feature string;
        // otherwise the user is asked to update the Play Store and nothing is queried.
        if (billingClient.isFeatureSupported("fff").getResponseCode() == BillingClient.BillingResponseCode.OK)
        {
            billingClient.queryProductDetailsAsync(
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productList).build(),
                    new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList)
                        {
                            if(billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK)
                            {
                                // Only one product is requested, so the first details entry is the
                                // one offered; an empty list means Play returned nothing for the
                                // id.
                                if (productDetailsList.size() > 0)
                                {
                                    ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                                            ImmutableList.of(
                                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                                            .setProductDetails(productDetailsList.get(0))
                                                            .build()
                                            );

                                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                            .setProductDetailsParamsList(productDetailsParamsList)
                                            .build();
                                    // The outcome is not returned here; Play delivers it to
                                    // onPurchasesUpdated.
                                    billingClient.launchBillingFlow(mActivity, billingFlowParams);
                                }else {
                                    Toast.makeText(mContext, "Item not Found", Toast.LENGTH_SHORT).show();
                                }
                            }else
                                {
                                Toast.makeText(mContext, " Error " +billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
            );
        }else
            {
            Toast.makeText(mContext, "Sorry, Product not Supported. Please Update Play Store", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Receives the results of launchBillingFlow; an OK code with a null list, and any error code
     * other than the two handled below, have no effect.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) //to handle purchase flow results
    {
        if (billingResult.getResponseCode()== BillingClient.BillingResponseCode.OK
                && purchases != null)
        {
            handlePurchases(purchases);
            // if purchase successful call handlePurchase to handle the purchase
        }
        else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)
        {
            //if user cancels
            Toast.makeText(mContext, "Purchase Cancelled", Toast.LENGTH_SHORT).show();
        }
        else if (billingResult.getResponseCode()
                == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
        {
            // An already-owned item means the local flag is out of date, so owned purchases are
            // queried again and sent through the same path used at connection time.
            Toast.makeText(mContext, "You're already a Shoply Pro! Restart App", Toast.LENGTH_SHORT).show();

            //update purchase state preferences
            billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build(),
                    new PurchasesResponseListener()
                    {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list)
                        {
                            if(billingResult.getResponseCode()==0)
                            {
                                if(list.isEmpty() )
                                {
                                    //no purchases in purchase history
                                    AdSettings.setShowAds(mContext,true);
                                }else
                                {
                                    handlePurchases(list);
                                }
                            }
                        }
                    }
            );
        }
    }

    /**
     * Ends the connection of whichever client is currently in billingClient, which after
     * reconnectToGooglePlayBilling is the newer one.
     */
    public void endClient()
    {
        if (billingClient != null)
        {
            billingClient.endConnection();
        }
    }


}

/*
 * Bridges a Unity game to Google Play Billing, with every method sharing static state. Initialize
 * must run first. It records the activity, the Unity receiver name and a product-id-to-consumable
 * map, builds one BillingClient and, once connected, calls QueryProducts to fetch product details
 * and report each price to Unity. LaunchBillingFlow opens the purchase UI for a fetched product,
 * and the result arrives in mPurchasesListener, which passes bought items to HandlePurchase to be
 * consumed or acknowledged. RestoreNoneConsumablePurchases queries owned items and reports the
 * non-consumable ones, and every outcome goes back to Unity through UnitySendMessage with a
 * product id or an empty string.
 */
package com.obdevex.GooglePlayBilling;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.UnfetchedProduct;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GooglePlayBillingMgr {

    /**
     * Name of the Unity GameObject that receives every UnitySendMessage callback; each Initialize
     * call overwrites it, even when the client already exists.
     */
    static String mUnityObjectName = "";
    /**
     * Maps each product id given to Initialize to true when it is consumable; ids missing here are
     * skipped on purchase and restore. A duplicate id in the input keeps the flag of its last
     * occurrence.
     */
    static HashMap<String, Boolean> mProductIdAndTypeList = new HashMap<String, Boolean>();

    /**
     * Built once; being non-null is also the guard that stops Initialize from building a second
     * client.
     */
    static BillingClient mBillingClient;
    /**
     * Stays null until the first successful product query, and LaunchBillingFlow checks this
     * before searching it.
     */
    static List<ProductDetails> mProductDetailsList;
    static Activity mMainActivity;

    /**
     * The two arrays are parallel, so productIsConsumableList[i] tells whether productIdList[i] is
     * consumable; ids {"a","b"} with flags {true,false} give the map a→true, b→false.
     */
    public static void Initialize(Activity mainActivity, String unityObjectName, String[] productIdList, boolean[] productIsConsumableList)
    {
        // The activity and receiver name are stored before the early return, so a repeat call
        // still retargets Unity callbacks and the activity used to launch purchases.
        mMainActivity = mainActivity;
        mUnityObjectName = unityObjectName;
        if (mBillingClient != null) return;
        // On a length mismatch nothing is registered and no client is built, so later calls find
        // mBillingClient null.
        if (productIdList.length != productIsConsumableList.length) {
            Log.e("GooglePlayBilling", "Initialize: productIdList.length != productIsConsumableList.length");
            return;
        }

        for (int i = 0; i < productIdList.length; i++) {
            mProductIdAndTypeList.put(productIdList[i], productIsConsumableList[i]);
        }

        try {

            // Pending purchases are enabled for one-time products, and the listener set here
            // receives results of flows started by LaunchBillingFlow.
            PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .build();
            mBillingClient = BillingClient.newBuilder(mMainActivity)
                    .setListener(mPurchasesListener)
                    .enablePendingPurchases(pendingPurchasesParams)
                    .enableAutoServiceReconnection()
                    .build();
            // The connection is asynchronous; products are queried only after a successful setup,
            // so until then mProductDetailsList stays null and purchases fail.
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // The BillingClient is ready.
                        Log.d("GooglePlayBilling", "Connected to Google Play Billing service.");
                        QueryProducts();
                    } else {
                        Log.e("GooglePlayBilling", "Failed to connect to Google Play Billing service. Response code: " + billingResult.getResponseCode());
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Reconnection is left to enableAutoServiceReconnection().
                }
            });
        } catch (Exception e) {
            // Setup failures are only logged; Unity receives no message for them.
            Log.e("GooglePlayBilling", "Initialize: " + e.getMessage());
        }
    }

    /**
     * Builds one INAPP entry per registered id, so consumable and non-consumable products alike
     * are looked up as one-time products in a single request.
     */
    static void QueryProducts()
    {

        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();

        for (String productId : mProductIdAndTypeList.keySet()) {
            QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build();

            productList.add(product);
        }

        try {
            QueryProductDetailsParams queryProductDetailsParams =  QueryProductDetailsParams.newBuilder()
                    .setProductList(productList)
                    .build();
            mBillingClient.queryProductDetailsAsync(queryProductDetailsParams,  new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    {

                        // Replaced wholesale on each successful response. Each product is then
                        // sent to Unity as "id|formattedPrice", for example "coins|$0.99".
                        mProductDetailsList = queryProductDetailsResult.getProductDetailsList();

                        for (ProductDetails productDetails : mProductDetailsList)
                        {
                            Log.d("GooglePlayBilling", "QuaryProductDetailsSuccess: " + productDetails.getProductId() + ", price=" + productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
                            UnityPlayer.UnitySendMessage(mUnityObjectName, "OnSDKQueryStoreResultProductInfo", productDetails.getProductId() + "|" + productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
                        }

                        for (UnfetchedProduct unfetchedProduct : queryProductDetailsResult.getUnfetchedProductList())
                        {
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Only logged; Unity gets no product info and later launches fail on the null list.
            Log.e("GooglePlayBilling", "QueryProducts: " + e.getMessage());
        }
    }

    /**
     * Does nothing when Initialize has not built the client. Only purchases in PURCHASED state are
     * considered, so pending ones are not reported, and consumable ids are never reported here.
     */
    public static void RestoreNoneConsumablePurchases()
    {
        if (mBillingClient != null) {

            try {

                PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                            for (Purchase purchase : purchases) {
                                Log.d("GooglePlayBilling", "onQueryPurchasesResponse: state=" + purchase.getPurchaseState());
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    // Report owned non-consumable products back to Unity
                                    for (String productId : purchase.getProducts()) {
                                        // A purchase can list several product ids, and each is
                                        // checked separately against the map.
                                        Boolean isConsumable = mProductIdAndTypeList.get(productId);

                                        if (isConsumable == null) {
                                            Log.e("GooglePlayBilling", "RestoreNoneConsumablePurchases: product is not found in productIdAndTypeList");
                                            continue;   // not found in productIdAndTypeList
                                        }

                                        if (!isConsumable) {
                                            UnityPlayer.UnitySendMessage(mUnityObjectName, "OnSDKPurchaseSuccess", productId);
                                        }
                                    }
                                }

                            }
                        }
                    }
                };
                // Queries only INAPP purchases, the same product type used in QueryProducts.
                QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build();
                mBillingClient.queryPurchasesAsync(queryPurchasesParams, purchasesResponseListener);
            } catch (Exception e) {
                Log.e("GooglePlayBilling", "RestoreNoneConsumablePurchases: " + e.getMessage());
            }
        }
    }

    /**
     * Receives the result of every purchase flow. A non-OK code or a null list sends one
     * OnSDKPurchaseFailed with an empty argument; with OK, only purchases in PURCHASED state are
     * handled, so pending ones send nothing to Unity.
     */
    final static PurchasesUpdatedListener mPurchasesListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {

                for (Purchase purchase : purchases) {

                    Log.d("GooglePlayBilling", "onPurchasesUpdated: state=" + purchase.getPurchaseState());

                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        HandlePurchase(purchase);
                    }
                }
            } else {
                // Any error, including a cancelled purchase flow.
                UnityPlayer.UnitySendMessage(mUnityObjectName, "OnSDKPurchaseFailed", "");
            }
        }
    };

    /**
     * Works per product id in the purchase, and ids not in the map are skipped with no message
     * sent. Consumable items are consumed and others acknowledged, both by purchase token.
     */
    static void HandlePurchase(Purchase purchase)
    {
        for (String productId : purchase.getProducts()) {

            Boolean isConsumable = mProductIdAndTypeList.get(productId);

            if (isConsumable == null) {
                Log.e("GooglePlayBilling", "onPurchasesUpdated: product is not found in productIdAndTypeList");
                continue;   // not found in productIdAndTypeList
            }

            if (isConsumable) {
                // Consumable product
                ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // Consumption success
                            Log.d("GooglePlayBilling", "onConsumeResponse: consume success");
                        } else {
                            Log.e("GooglePlayBilling", "onConsumeResponse: consume failed");
                        }
                    }
                };

                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

                // Consumption runs asynchronously, and its outcome is only logged.
                mBillingClient.consumeAsync(consumeParams, consumeListener);
            } else {
                // Non-consumable product
                AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // Acknowledgement success
                            Log.d("GooglePlayBilling", "onAcknowledgePurchaseResponse: consume success");

                        } else {
                            Log.e("GooglePlayBilling", "onAcknowledgePurchaseResponse: consume failed");
                        }
                    }
                };
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                // Acknowledgement runs asynchronously, and its outcome is only logged.
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            }

            // Sent right after the consume or acknowledge request is issued, without waiting for
            // its callback, so Unity sees success whether or not that step later succeeds.
            UnityPlayer.UnitySendMessage(mUnityObjectName, "OnSDKPurchaseSuccess", productId);
            Log.d("GooglePlayBilling", "purchase success: " + productId);
        }
    }

    /**
     * Needs a successful product query first. Until then, or when the id is not among the fetched
     * details, Unity gets OnSDKPurchaseFailed and no UI opens.
     */
    public static void LaunchBillingFlow(String productId)
    {

        if (mProductDetailsList == null) {
            Log.e("GooglePlayBilling", "LaunchBillingFlow: product list is empty");
            UnityPlayer.UnitySendMessage(mUnityObjectName, "OnSDKPurchaseFailed", "");
            return;
        }

        ProductDetails selectedProductDetails = null;
        // Linear search by exact, case-sensitive id match, where the first match wins.
        for (int i =0 ; i < mProductDetailsList.size();i++) {
            ProductDetails productDetails = mProductDetailsList.get(i);
            if (productDetails.getProductId().equals(productId))
            {
                selectedProductDetails = productDetails;
                break;
            }
        }

        if (selectedProductDetails == null)
        {
            Log.e("GooglePlayBilling", "LaunchBillingFlow: didn't find product:" + productId);
            UnityPlayer.UnitySendMessage(mUnityObjectName, "OnSDKPurchaseFailed", "");
            return;
        }

        try {
            // Offer token of the one-time purchase offer
            String selectedOfferToken = selectedProductDetails.getOneTimePurchaseOfferDetails().getOfferToken();
            // If selectedOfferToken is empty, something goes wrong.
            if (selectedOfferToken == null || selectedOfferToken.isEmpty()) {
                Log.e("GooglePlayBilling", "LaunchBillingFlow: selectedOfferToken is null or empty" + productId);
                UnityPlayer.UnitySendMessage(mUnityObjectName, "OnSDKPurchaseFailed", "");
                return;
            }

            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
            productDetailsParamsList.add(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(selectedProductDetails)
                            .setOfferToken(selectedOfferToken).build()
            );

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
            // Launch Google Play Purchase UI.
            BillingResult billingResult = mBillingClient.launchBillingFlow(mMainActivity, billingFlowParams);
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.d("GooglePlayBilling", "LaunchBillingFlow: launch billing flow failed:" + billingResult.getResponseCode());
                UnityPlayer.UnitySendMessage(mUnityObjectName, "OnSDKPurchaseFailed", "");
            }

        } catch (Exception e) {
            // Exceptions also report failure, so each path here that does not open the UI sends
            // OnSDKPurchaseFailed.
            Log.e("GooglePlayBilling", "LaunchBillingFlow: " + e.getMessage());
            UnityPlayer.UnitySendMessage(mUnityObjectName, "OnSDKPurchaseFailed", "");
        }
    }

}

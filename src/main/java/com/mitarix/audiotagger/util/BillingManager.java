/*
 * Wraps a Play Billing client for one in-app product and keeps the result in a shared static flag.
 * The constructor builds the client with this object as its purchase listener and starts the
 * connection. Once setup reports OK, it calls isUserRegisteredOnGooglePlay, which sends four
 * asynchronous queries for the same product id: SKU details, purchase history, product details and
 * current purchases. Of their callbacks, only the purchase-history one changes state, by writing
 * isReg. So a caller gets a meaningful answer only after that response has arrived.
 */
package com.mitarix.audiotagger.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "BillingManager";
    private final boolean isDebug = false;
    public static boolean IsPurchased = false;
    /**
     * Static, so the value is shared by every BillingManager and survives when an instance is
     * replaced; only the purchase-history callback writes it.
     */
    static boolean isReg = false;
    private static final int Result = -1;
    BillingClient billingClient;
    Activity activity;
    Context context;
    boolean isRegisteredByqueryPurchases=false;
    /**
     * Product id sent by every query in isUserRegisteredOnGooglePlay; it has to match the in-app
     * product id the store holds for this app.
     */
    private final static String SKU_DETAILS_INAPP = "audiotagger_buypro";
    /**
     * Backing value for isAppPurchased; starts false.
     */
    private static boolean isPurchased = false;
    private final View viewActivity = null;



    /**
     * Needs a live Activity, because the client is built from it and every toast here and in the
     * callbacks uses it.
     */
    public BillingManager (Activity act){
        this.activity = act;
        this.context = context;
       // setListener(this) sends purchase-flow results to onPurchasesUpdated below.
       billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        // Checked before startConnection runs, so this reflects the client before any connection
        // has been made.
        if (billingClient.isReady()) {
            Toast.makeText(activity, "Billing client is ready",  Toast.LENGTH_SHORT).show();
        }else {
            Toast.makeText(activity, "Billing client is not ready",  Toast.LENGTH_SHORT).show();
        }

        // startConnection returns at once; the outcome arrives later in onBillingSetupFinished,
        // and queries are sent only from there because they need a connected client.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // A setup result other than OK is ignored: no queries run and isReg keeps its
                // previous value.
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    Timber.d("ztagger5: The onBillingSetupFinished is ready. You can query purchases here.");
                                         Toast.makeText(act, "The onBillingSetupFinished is ready.",  Toast.LENGTH_SHORT).show();
                                         isUserRegisteredOnGooglePlay();
                }
            }
            // Nothing reconnects after a disconnect, so isReg keeps whatever the last history
            // response set.
            @Override
            public void onBillingServiceDisconnected() {
                Timber.d("ztagger5: The onBillingServiceDisconnected is ready. You can query purchases here.");

            }
        });
    }

                /**
                 * Every call repeats all four queries against SKU_DETAILS_INAPP as an in-app
                 * product, and their callbacks may arrive in any order.
                 */
                public boolean isUserRegisteredOnGooglePlay() {

                        List<String> skuList = new ArrayList<>();
                        skuList.add(SKU_DETAILS_INAPP);

                        // The older SKU query only shows the first returned SKU in a toast, and
                        // only when the code is OK and at least one detail comes back.
                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                        billingClient.querySkuDetailsAsync(params.build(),
                                new SkuDetailsResponseListener() {
                                    @Override
                                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                                     List<SkuDetails> skuDetailsList) {
                                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                                            if (null != skuDetailsList && skuDetailsList.size()>0) {
                                                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                                        .setSkuDetails(skuDetailsList.get(0))
                                                        .build();
                                                Toast.makeText(activity, skuDetailsList.get(0).getSku(),  Toast.LENGTH_SHORT).show();
                                            }
                                        }else {
                                            // For any non-OK response, the library's debug message
                                            // is shown instead.
                                            Toast.makeText(activity, " Error " +billingResult.getDebugMessage(),  Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });

                        String skuType1 = BillingClient.SkuType.INAPP;
                        // The response code is not checked; only the list decides the outcome.
                        billingClient.queryPurchaseHistoryAsync(skuType1, new PurchaseHistoryResponseListener() {
                            @Override
                            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchasesList) {
                                Timber.d("ztagger5: onPurchaseHistoryResponse started...");

                                // Any returned record sets isReg to true, whatever its SKU. An
                                // empty non-null list leaves isReg unchanged, and a null list
                                // resets it to false.
                                if (null != purchasesList) {
                                    for (PurchaseHistoryRecord purchase : purchasesList) {
                                        Timber.d("ztagger5: Purchased Ok %s - %s", purchase.getSkus(), purchase.getPurchaseTime());
                                        Toast.makeText(activity, "onPurchaseHistoryResponse Purchased Ok",  Toast.LENGTH_SHORT).show();
                                        isReg = true;
                                    }

                                }else
                                if (null == purchasesList) {
                                    Timber.d("ztagger5: onPurchaseHistoryResponse NOT GOOD");
                                    Toast.makeText(activity, "onPurchaseHistoryResponse Purchased NOT Ok",  Toast.LENGTH_SHORT).show();
                                    isReg = false;
                                }
                            }
                        });

                        // The same product is queried through the newer product-details API; an OK
                        // result only triggers a toast.
                        QueryProductDetailsParams queryProductDetailsParams =
                                QueryProductDetailsParams.newBuilder()
                                        .setProductList(
                                                ImmutableList.of(
                                                        QueryProductDetailsParams.Product.newBuilder()
                                                                .setProductId(SKU_DETAILS_INAPP)
                                                                .setProductType(BillingClient.SkuType.INAPP)
                                                                .build()))
                                        .build();
                        ProductDetailsResponseListener listener = new ProductDetailsResponseListener() {
                            @Override
                            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    Toast.makeText(activity, "process returned productDetailsList",  Toast.LENGTH_SHORT).show();
                                }
                            }
                        };
                        billingClient.queryProductDetailsAsync(queryProductDetailsParams, listener);

                        // The current-purchases callback shows a toast without reading the result
                        // code or the purchases list.
                        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                                .setProductType(BillingClient.SkuType.INAPP)
                                .build();
                        PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                                Toast.makeText(activity, "onQueryPurchasesResponse",  Toast.LENGTH_SHORT).show();
                            }
                        };

                        billingClient.queryPurchasesAsync(queryPurchasesParams, purchasesResponseListener);
            // The queries above run asynchronously, so this returns the value from earlier responses.
            return isReg;
        }

        public Boolean isAppPurchased(){
            return isPurchased;
        }

        /**
         * Called by the client with purchase-flow results; neither the result code nor the
         * purchases are examined, so no state changes here.
         */
        @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                Toast.makeText(activity, "onPurchasesUpdated",  Toast.LENGTH_SHORT).show();
    }
}

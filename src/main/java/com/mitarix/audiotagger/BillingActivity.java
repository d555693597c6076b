/*
 * Sells the pro upgrade. In the Google store build, onCreate connects a BillingClient and
 * immediately calls purchase, which queries the single in-app product and launches the billing
 * flow. The buy button either repeats that or, for the other store, opens PurchaseActivity.
 * onPurchasesUpdated receives the results: for a completed pro purchase or an already-owned
 * response it stores pref_Registered, marks the app registered and returns to MainActivity.
 * handlePurchases acknowledges any unacknowledged purchases and posts order details to a server.
 * All these steps share the billingClient field, which onDestroy releases.
 */
package com.mitarix.audiotagger;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.mitarix.audiotagger.util.UtilBasic;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class BillingActivity extends BaseActivity implements PurchasesUpdatedListener {

    private static final String TAG = "InAppBilling";
    private BillingClient billingClient;
    private SharedPreferences mSharedPreferences;
    private Button mBuyButton;
    /**
     * Static, so it outlives this instance. onCreate sets it to the content root, and it is passed
     * to purchase.
     */
    static  View view = null;
    /**
     * Kept so the anonymous billing listeners can pass the activity to launchBillingFlow and
     * UtilBasic, where this would refer to the listener.
     */
    private Activity activity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing);

        this.activity = this;
        view = getWindow().getDecorView().findViewById(android.R.id.content);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setTitle("Pro Version");

        logEvent("BillingActivityShown");

        // Billing is set up only for the Google store value. In other builds billingClient stays
        // null, which onDestroy allows for.
        if (ANDROID_STORE == GOOGLE_STORE) {

            // setListener sends purchase results to onPurchasesUpdated, and the library requires
            // enablePendingPurchases before build.
            billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                            List<Purchase> purchases = null;
                            // no purchases are loaded here, so skip instead of crashing
                            if (purchases != null) {
                                for (Purchase purchase : purchases) {
                                    if (purchase.getSkus().equals("className")) {
                                        consumePurchase(purchase);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // There is no reconnect here. purchase rebuilds the client whenever it finds it
                // not ready.
                @Override
                public void onBillingServiceDisconnected() {
                }
            });

            // Called right after startConnection, usually before setup has finished. purchase
            // checks isReady and otherwise opens its own connection before continuing.
            purchase(view);
        }

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        mBuyButton = (Button) findViewById(R.id.buyButton);
        mBuyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // For the PayPro store this screen closes and PurchaseActivity is opened through
                // the inherited context.
                if (ANDROID_STORE == PAYPRO_STORE) {
                    finish();
                    Intent purchaseIntent = new Intent(context, PurchaseActivity.class);
                    context.startActivity(purchaseIntent);
                } else if (ANDROID_STORE == GOOGLE_STORE) {
                    logEvent("BillingPurchaseClicked");

                    purchase(v);
                }
            }

        });
    }

    /**
     * MainActivity is started with an empty FILTER and PROGRAM_PURCHASED set to PURCHASE_OK.
     */
    private void reloadMainActivityPurchased() {
        finish();
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("FILTER", "");
        intent.putExtra("PROGRAM_PURCHASED", "PURCHASE_OK");
        startActivity(intent);
    }

    /**
     * No new MainActivity is started. The existing instance from getInstance is only refreshed.
     */
    private void reloadMainActivityAlreadyOwned() {
        finish();
        MainActivity.getInstance().refreshAdapterView();
    }

    public void purchase(View view) {

        // billingClient must already exist. Only the Google store path of onCreate creates it, and
        // the buy button calls this only on that same path.
        if (billingClient.isReady()) {
            initiatePurchase();
        } else {

            // A new client replaces the field, and the purchase starts only once setup reports OK.
            // Any other code shows the library's debug message in a toast.
            billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                        initiatePurchase();
                    } else {
                        Toast.makeText(getApplicationContext(), "Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
                @Override
                public void onBillingServiceDisconnected() {}
            });
        }
    }

    private void initiatePurchase() {
        List<String> skuList = new ArrayList<>();
        // Only this one product id is queried, as an in-app item.
        skuList.add("audiotagger_buypro");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        switch (billingResult.getResponseCode()) {
                            case BillingResponseCode.OK:
                                // Only the first returned detail is used. An empty or null list
                                // does nothing and shows no message.
                                if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                    BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0)).build();
                                    billingClient.launchBillingFlow(activity, flowParams);
                                }
                                break;
                            default:
                                // Any non-OK response code shows the debug message in a toast.
                                Toast.makeText(getApplicationContext(), " Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );
    }

    @Override
    protected void onDestroy() {
        // Null in non-Google builds, which never create a client.
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

        if (ANDROID_STORE == GOOGLE_STORE) {
            timber.log.Timber.d("ztagger5: onPurchasesUpdated CALLED");

            // An OK code with a null list falls to the else branch. Since the code is neither
            // ITEM_ALREADY_OWNED nor USER_CANCELED, it is logged as BillingUserError.
            if (billingResult.getResponseCode() == BillingResponseCode.OK && purchases != null) {

                if (hasCompletedProPurchase(purchases)) {
                    // commit writes synchronously, so the flag is stored before MainActivity is
                    // reopened.
                    mSharedPreferences.edit().putBoolean("pref_Registered", true).commit();
                    setAppRegistered(true);
                    loadPreferences();
                    logEvent("BillingUserPurchasedApp");
                    reloadMainActivityPurchased();

                    // Finish this activity, go to main.
                    finish();
                }

                // Runs for every OK update, including ones whose purchases are still pending.
                // handlePurchases only acts on those in the PURCHASED state.
                handlePurchases(purchases);
            } else {
                if (billingResult.getResponseCode() == BillingResponseCode.ITEM_ALREADY_OWNED) {

                    mSharedPreferences.edit().putBoolean("pref_Registered", true).commit();
                    setAppRegistered(true);
                    loadPreferences();
                    logEvent("BillingUserAlreadyPurchasedApp");
                    // For an already-owned item, the existing MainActivity is refreshed instead of
                    // restarted.
                    reloadMainActivityAlreadyOwned();

                    // Finish this activity, go to main.
                    finish();
                } else if (billingResult.getResponseCode() == BillingResponseCode.USER_CANCELED) {
                    logEvent("BillingUserCanceledPurchase");
                } else {
                    logEvent("BillingUserError");
                }
            }
        }
    }

    /**
     * Returns true at the first non-null entry that is PURCHASED and whose SKU list contains the
     * pro product id. A pending purchase, or an empty list, gives false.
     */
    private boolean hasCompletedProPurchase(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            if (purchase != null
                    && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                    && purchase.getSkus() != null
                    && purchase.getSkus().contains("audiotagger_buypro")) {
                return true;
            }
        }
        return false;
    }

    void consumePurchase(Purchase purchase) {
        Toast.makeText(getApplicationContext(), "Starting consume purchase.", Toast.LENGTH_SHORT).show();
        List<Purchase> purchases = null;
        // no purchases are loaded here, so skip instead of crashing
        if (purchases != null) {
            for (Purchase item : purchases) {
                ConsumeParams params = ConsumeParams.newBuilder()
                        .setPurchaseToken(item.getPurchaseToken())
                        .build();
                billingClient.consumeAsync(params, new PurchaseConsumeListener(this));
            }
        }
    }

    void handlePurchases(List<Purchase> purchases) {
        try {
            for (Purchase purchase : purchases) {
                // Extract order details from purchase object
                String packageName = purchase.getPackageName();
                String orderId = purchase.getOrderId();
                String token = purchase.getPurchaseToken();

                // This is the array handed to the server post once acknowledgement succeeds.
                orderDetails = new String[]{"PackageName", packageName, "OrderId", orderId, "SKU", "Token", token};

                // Check if purchase is acknowledged
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // Already acknowledged purchases are skipped, so a repeated update neither
                    // re-acknowledges nor re-posts them.
                    if (!purchase.isAcknowledged()) {
                        // Acknowledge the purchase
                        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                // The post happens only after an OK acknowledgement. Any other
                                // result is dropped without a message.
                                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                                    // Purchase acknowledged successfully, post the order details to the server
                                    UtilBasic basic = new UtilBasic(activity);
                                    basic.webPostRequestAsync("http://music.vendor.example/z_scripts/googleplay_purchase.php", orderDetails);
                                }
                            }
                        });
                    }
                }
            }
        } catch (Exception ex) {
            // An exception, for example from a null list, ends the loop, so later purchases in the
            // list are not processed.
            ex.printStackTrace();
        }
    }
}

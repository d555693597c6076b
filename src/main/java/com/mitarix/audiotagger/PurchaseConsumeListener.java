/*
 * Receives the result of a consume request started by BillingActivity and shows a short toast when
 * the billing library reports OK. Any other response code is ignored, and the purchase token is
 * not used.
 */
package com.mitarix.audiotagger;

import android.widget.Toast;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;

class PurchaseConsumeListener implements ConsumeResponseListener {

    final BillingActivity billingActivity;

    PurchaseConsumeListener(BillingActivity billingActivity) {
        this.billingActivity = billingActivity;
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
            Toast.makeText(billingActivity.getApplicationContext(), "Purchase consumed.", Toast.LENGTH_SHORT).show();
        }
    }
}

/*
 * Shows a checkout page in a WebView and marks the app as registered once the purchase completes.
 * Each onCreate makes a new random device id and appends it to the checkout address. When a loaded
 * page's title contains the thank-you text, that id and a registered flag are written to the
 * default shared preferences. A progress bar follows page loading, and Back walks the web history
 * before leaving the screen.
 */
package com.mitarix.audiotagger;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import java.util.UUID;

import timber.log.Timber;

public class PurchaseActivity extends BaseActivity {
    static View view;
    private WebView webView;
    private ProgressBar progressBar;
    private SharedPreferences mSharedPreferences;
    private static String deviceId;
    /**
     * Checkout address whose last query parameter is completed with the device id.
     */
    private static String PAYPRO_URL = "https://store.payproglobal.com/checkout?products[1][id]=YOUR_PRODUCT_ID&payment-method=14&x-devid=";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        view = getWindow().getDecorView().findViewById(android.R.id.content);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Pro Version");

        logEvent("BillingActivityShown");

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);

        // A new random id is made on every creation and kept in a static field, so the id saved on
        // success comes from the most recently created screen.
        deviceId = UUID.randomUUID().toString();

        WebSettings webSettings = webView.getSettings();
        // JavaScript and DOM storage are enabled for the checkout page, and the wide-viewport
        // settings fit it to the screen width.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                String title = webView.getTitle();
                try {
                    // Success is detected only from the page title; no response data is read.
                    if (title.contains("Thank you | MITARIX")) {
                        saveLicenseToSharedPreferences();

                        Timber.d("ztagger11: APP PURCHASED");
                        Toast.makeText(getApplicationContext(), "Your app is registered.", Toast.LENGTH_LONG).show();

                    }
                } catch (Exception e) {
                    // A null title makes contains throw. The bar is hidden first and the error is
                    // rethrown unchecked.
                    progressBar.setVisibility(View.GONE);
                    throw new RuntimeException(e);

                }
                progressBar.setVisibility(View.GONE);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                progressBar.setProgress(newProgress);
                // Reshows the bar if a load is in progress while it is hidden, and hides it at 100
                // percent, alongside the hide in onPageFinished.
                if (newProgress < 100 && progressBar.getVisibility() == View.GONE)
                    progressBar.setVisibility(View.VISIBLE);

                if (newProgress == 100)
                    progressBar.setVisibility(View.GONE);
            }
        });

        String MY_URL = PAYPRO_URL + deviceId;

        Timber.d("ztagger11: URL: %s", MY_URL);

        webView.loadUrl(MY_URL);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history first and leaves the screen only when there is none.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void saveLicenseToSharedPreferences() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        SharedPreferences.Editor editor = settings.edit();
        editor = settings.edit();
        // Each apply writes the editor's pending changes asynchronously: the first stores the
        // device id and the second the registered flag.
        editor.putString("pref_device_id", deviceId).apply();
        editor.putBoolean("pref_Registered", true).apply();
    }
}

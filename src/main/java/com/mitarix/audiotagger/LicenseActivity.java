/*
 * Shows the registration web page in a WebView and records the app as registered once a loaded
 * page carries the license-information title. onCreate sets up the toolbar, reads the device id,
 * enables JavaScript and DOM storage, and attaches two clients that share one progress bar. The
 * page client shows the bar when a page starts and checks the title when it finishes, and the
 * chrome client follows the load percentage. Back presses walk the WebView history before the
 * activity closes.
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

import timber.log.Timber;

public class LicenseActivity extends BaseActivity {
    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Start page, loaded once at the end of onCreate; any later pages come from navigation inside
     * the WebView.
     */
    private static String LICENSE_URL="https://www.tagworks.example/license/";
    /**
     * Static, so it holds the content view of whichever instance ran onCreate last.
     */
    static View view;
    /**
     * Static device id read in onCreate and written by saveLicenseToSharedPreferences; onCreate
     * reads it before calling loadUrl, so it is set before any page can finish.
     */
    private static String deviceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super. onCreate(savedInstanceState);


        setContentView(R.layout. activity_license);
        view=getWindow().getDecorView().findViewById(android.R.id.content) ;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled( true );
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        getSupportActionBar().setTitle("License");
        logEvent("BillingActivityShown");
        // BaseActivity.mSharedPreferences is static, and ListTrackAdapter.resetChecks reads it, so
        // this also refreshes the handle other screens use.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);

        DeviceIdUtil deviceIdUtil = new DeviceIdUtil(getApplicationContext());
        deviceId = deviceIdUtil.getAndroidDeviceId();


        WebSettings webSettings = webView.getSettings();


        webSettings. setJavaScriptEnabled( true );
        webSettings.setDomStorageEnabled( true );
        // Overview mode together with a wide viewport scales the page to fit the screen width.
        webSettings. setLoadWithOverviewMode( true );
        webSettings. setUseWideViewPort( true );

        webView. setWebViewClient( new WebViewClient() {
               @Override
               public void onPageStarted(WebView view, String url, Bitmap favicon) {
                   progressBar.setVisibility(View.VISIBLE);
               }

               @Override
               public void onPageFinished(WebView view, String url) {
                   // Reads the title from the activity's WebView field rather than the callback
                   // parameter; this activity has only the one WebView.
                   String webPageTitle = webView.getTitle();

                   // Any exception from the title check or the save hides the progress bar first
                   // and is then rethrown wrapped in a RuntimeException.
                   try {
                       // the license page title confirms a completed registration
                       if(webPageTitle.contains("License information | TAGWORKS")){
                           // Runs on every finished page with this title, so visiting it again
                           // rewrites the same two preferences.
                           saveLicenseToSharedPreferences();
                           Timber.d("ztagger11: APP REGISTERED");
                           Toast.makeText(getApplicationContext(), "Your app is registered.", Toast.LENGTH_LONG).show();
                       }
                   } catch (Exception e){
                       progressBar.setVisibility(View.GONE);
                       throw new RuntimeException(e);
                   }
                   progressBar.setVisibility(View.GONE);
               }
           }
        );

        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);

                // Shows the bar again when a new load reports progress after an earlier load hid
                // it, and hides it at exactly 100.
                if (newProgress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
                    progressBar.setVisibility(ProgressBar.VISIBLE);
                }
                if (newProgress == 100) {
                    progressBar.setVisibility(ProgressBar.GONE);
                }
            }
        });
        Timber.d("ztagger11: URL: %s", LICENSE_URL);
        webView.loadUrl(LICENSE_URL);
    }

    @Override
    public void onBackPressed() {
        // Steps back through the WebView history and only leaves the activity once there is
        // nothing left to go back to.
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

    /**
     * Stores the device id and a true pref_Registered flag in the default preferences; apply
     * writes to disk asynchronously.
     */
    private void saveLicenseToSharedPreferences(){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
        editor.putString("pref_device_id", deviceId).apply();
        editor.putBoolean("pref_Registered", true).apply();
    }

}

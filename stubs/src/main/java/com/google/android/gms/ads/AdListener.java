// Stand-in for AdMob's AdListener: the callbacks BaseActivity overrides.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdOpened() {}
    public void onAdClosed() {}
    public void onAdLoaded() {}
    public void onAdFailedToLoad(LoadAdError loadAdError) {}
}

// Stand-in for the Mobile Ads SDK's interstitial (see MobileAds): it never loads, so it is
// never shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
    }

    public void loadAd(AdRequest request) {
        Log.i("Ads", "interstitial requested");
    }

    public boolean isLoaded() {
        Log.i("Ads", "interstitial wanted, none loaded");
        return false;
    }

    public void show() {
    }
}

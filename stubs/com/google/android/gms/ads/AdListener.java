// Stand-in for the Mobile Ads SDK's listener (see MobileAds).
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}

// Stand-in for the Mobile Ads SDK, which no registry serves: there is no ad network here, so no
// ad ever loads; requests are written to the log.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
        Log.i("Ads", "initialize " + applicationCode);
    }
}

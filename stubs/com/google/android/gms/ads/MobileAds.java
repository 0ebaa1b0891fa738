// Stand-in for Google Mobile Ads (not served by any registry): there is no ad service here,
// so initialising only logs.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context) {
        Log.i("MobileAds", "Stand-in Mobile Ads initialized");
    }
}

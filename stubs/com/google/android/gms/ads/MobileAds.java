// Stand-in for Google Mobile Ads (com.google.android.gms.ads), an ad service that is not rebuilt:
// it keeps the request configuration it is given and logs its test device ids.
package com.google.android.gms.ads;

import android.util.Log;

public class MobileAds {
    private static RequestConfiguration requestConfiguration;

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
        Log.d("MobileAds", "setRequestConfiguration: testDeviceIds=" + configuration.testDeviceIds);
    }
}

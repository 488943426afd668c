// Stand-in for Fyber's ad manager (com.fyber.inneractive.sdk), an ad service that is not rebuilt:
// it keeps the app id, context and GDPR consent it is given and logs them.
package com.fyber.inneractive.sdk.external;

import android.content.Context;
import android.util.Log;

public class InneractiveAdManager {
    private static final String TAG = "InneractiveAdManager";

    private static Context context;
    private static String appId;
    private static Boolean gdprConsent;

    public static void initialize(Context context, String appId) {
        InneractiveAdManager.context = context;
        InneractiveAdManager.appId = appId;
        Log.d(TAG, "initialize: appId=" + appId + ", context=" + (context == null ? null : context.getClass().getName()));
    }

    public static void setGdprConsent(boolean consent) {
        gdprConsent = consent;
        Log.d(TAG, "setGdprConsent: " + consent);
    }
}

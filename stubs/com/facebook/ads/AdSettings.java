// Stand-in for Facebook Audience Network's settings (com.facebook.ads), an ad service that is not
// rebuilt: it keeps the test devices added, logs each, and is in test mode once there is one.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashSet;
import java.util.Set;

public class AdSettings {
    private static final Set<String> testDevices = new LinkedHashSet<>();

    public static boolean isTestMode(Context context) {
        return !testDevices.isEmpty();
    }

    public static void addTestDevice(String deviceIdHash) {
        testDevices.add(deviceIdHash);
        Log.d("AdSettings", "addTestDevice: " + deviceIdHash);
    }
}

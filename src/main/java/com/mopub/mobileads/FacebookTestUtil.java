/*
 * Adds Facebook ad test devices, named in the server extras' comma-separated "test_devices" value,
 * through AdSettings, and logs whether test mode is now on. Only the first call does this work;
 * later calls do nothing.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.util.Log;

import com.facebook.ads.AdSettings;

import java.util.Map;

public class FacebookTestUtil {
    /**
     * Set after the first call even when no devices were found, so later calls skip the extras.
     */
    private static boolean mIsTestDevicesInjected = false;
    private static String TAG = "MOPUB";

    public static void setTestDevices(Map<String, String> serverExtras, Context context) {
        if(!mIsTestDevicesInjected) {
            boolean previousMode = AdSettings.isTestMode(context);
            boolean test_devices_found = false;
            if (serverExtras.containsKey("test_devices")) {
                String test_devices_str = serverExtras.get("test_devices");
                if (test_devices_str != null && test_devices_str.length() > 0) {
                    Log.d(TAG, "Setting test devices: " + test_devices_str);
                    test_devices_found = true;

                    // Comma-separated device ids, surrounding whitespace ignored
                    String[] test_devices = test_devices_str.split("[\\s\\n\\r]*,[\\s\\n\\r]*");
                    // For example, "abc , def" splits into "abc" and "def".
                    for (String test_device: test_devices) {
                        AdSettings.addTestDevice(test_device);
                    }
                    // Re-read after the devices are added; only this value decides the log line.
                    previousMode = AdSettings.isTestMode(context);
                    if(previousMode) {
                        Log.d(TAG, "Facebook in test mode now.");
                    }
                }
            }
            if(!test_devices_found) {
                Log.d(TAG, "No test device found.");
            }
            mIsTestDevicesInjected = true;
        }
    }
}

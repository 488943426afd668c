// Stand-in for SafeDK's start-time statistics (com.safedk.android.analytics), which are not
// rebuilt: it times each measured call and logs how long it took.
package com.safedk.android.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class StartTimeStats {
    private static final StartTimeStats instance = new StartTimeStats();

    private final Map<String, Long> started = new HashMap<>();

    public static StartTimeStats getInstance() {
        return instance;
    }

    public synchronized void startMeasure(String sdkPackage, String signature) {
        started.put(signature, System.nanoTime());
    }

    public synchronized void stopMeasure(String signature) {
        Long start = started.remove(signature);
        if (start != null) {
            Log.d("SafeDK", signature + " took " + (System.nanoTime() - start) / 1000 + " us");
        }
    }
}

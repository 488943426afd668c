// Stand-in for the game's ad manager (net.thdl), which is not part of this project: it keeps the
// activity it is given and logs each call, so a run can see what reached it.
package net.thdl;

import android.app.Activity;
import android.util.Log;

public class THAdsManager {
    private static final String TAG = "THAdsManager";

    private static Activity activity;

    public static void a(Activity activity) {
        THAdsManager.activity = activity;
        Log.d(TAG, "a: " + activity.getClass().getName());
    }

    public static void b(String placement) {
        Log.d(TAG, "b: " + placement + " (activity " + (activity == null ? "none" : activity.getClass().getName()) + ")");
    }
}

// Stand-in for the Unity engine's view (com.unity3d.player.UnityPlayer), which is not rebuilt: an
// empty view that makes the activity it is created in the engine's current activity.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
        Log.d("Unity", "UnityPlayer created in " + context.getClass().getName());
    }
}

/*
 * Checks the launcher with no archive bundled. It goes straight to the game screen with no dialog
 * and no stored flag, and it logs two messages under THAdsManager. Its getPath resolves the $$Da,
 * $$pack and $$Sd placeholders. The game screen is started from the intent that the launcher
 * produced, then checked for the engine view as the content's first child and as the engine's
 * current activity.
 */
package com.beldevo.farmest.j9.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;

import com.beldevo.farmest.UnityPlayerNativeActivity;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The app as it ships, with no archive bundled. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void launchWithoutArchiveTellsAdManagerAndOpensGame() {
        StartActivity activity = Launches.launch().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnityPlayerNativeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
        // contains rather than getBoolean, so that even a stored false would fail the check.
        assertFalse(activity.getSharedPreferences("ccdata", 0).contains("state"));
        List<ShadowLog.LogItem> ads = ShadowLog.getLogsForTag("THAdsManager");
        // The first message carries the launcher's class name after "a: "; the second only has to
        // start with "b: reward".
        assertEquals("a: " + StartActivity.class.getName(), ads.get(0).msg);
        assertTrue(ads.get(1).msg.startsWith("b: reward"));
    }

    @Test
    public void gameScreenShowsEngineViewAndIsEngineActivity() {
        Intent next = shadowOf(Launches.launch().get()).getNextStartedActivity();

        Activity game = Robolectric.buildActivity(UnityPlayerNativeActivity.class, next).setup().get();

        ViewGroup content = game.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        assertSame(game, UnityPlayer.currentActivity);
    }

    @Test
    public void getPathMapsDataAndStoragePlaceholders() {
        StartActivity activity = Launches.launch().get();

        assertEquals("com.beldevo.farmest", activity.getPackageName());
        // Example: with package com.beldevo.farmest, "$$Da/$$pack/" becomes
        // "/data/data/com.beldevo.farmest/", keeping the trailing slash.
        assertEquals("/data/data/com.beldevo.farmest/", activity.getPath("$$Da/$$pack/"));
        assertEquals(Environment.getExternalStorageDirectory() + "/", activity.getPath("$$Sd/"));
    }
}

package com.beldevo.farmest.j9.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;


import com.beldevo.farmest.UnityPlayerNativeActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The app as it ships: no archive bundled (job 1). */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void launchWithoutArchiveTellsAdManagerAndOpensGame() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(launch, 0);
        assertEquals(StartActivity.class.getName(), launchers.get(0).activityInfo.name);

        StartActivity activity = Robolectric.buildActivity(StartActivity.class, launch).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnityPlayerNativeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertFalse(activity.getSharedPreferences("ccdata", 0).contains("state"));
        List<ShadowLog.LogItem> ads = ShadowLog.getLogsForTag("THAdsManager");
        assertEquals("a: " + StartActivity.class.getName(), ads.get(0).msg);
        assertTrue(ads.get(1).msg.startsWith("b: reward"));
    }

    @Test
    public void getPathMapsPlaceholders() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals("com.beldevo.farmest", activity.getPackageName());
        assertEquals("/data/data/com.beldevo.farmest/", activity.getPath("$$Da/$$pack/"));
        assertEquals(Environment.getExternalStorageDirectory() + "/", activity.getPath("$$Sd/"));
    }
}

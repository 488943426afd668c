package com.beldevo.farmest.j9.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import java.io.File;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Launches the app's launcher activity as Android does, and lets a launch's unzipping end. */
final class Launches {

    private Launches() {
    }

    /** The launch intent of the activity that the manifest names as launcher, found as Android finds it. */
    static Intent launcherIntent() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ActivityInfo launcher = app.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo;
        return intent.setClassName(launcher.packageName, launcher.name);
    }

    static ActivityController<StartActivity> launch() {
        Intent intent = launcherIntent();
        assertEquals(StartActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(StartActivity.class, intent).setup();
    }

    /** Runs the main looper until the activity finishes: the unzipping thread's end reaches it as a message. */
    static void awaitFinish(Activity activity) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30_000; !activity.isFinishing() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * A launch with an archive bundled creates /data/data/&lt;package&gt;/ on this machine before it
     * looks for data.cfbe; this removes the empty folders that it made.
     */
    static TestRule removesCreatedDataDir() {
        return new ExternalResource() {
            private final File data = new File("/data");
            private boolean existed;

            @Override
            protected void before() {
                existed = data.exists();
            }

            @Override
            protected void after() {
                if (!existed) {
                    new File("/data/data/com.beldevo.farmest").delete();
                    new File("/data/data").delete();
                    data.delete();
                }
            }
        };
    }
}

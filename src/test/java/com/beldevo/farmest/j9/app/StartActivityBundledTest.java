/*
 * Runs the launcher activity with the archive bundled and checks three paths. A first launch shows
 * a non-cancelable progress dialog, unzips the main and patch files under Android/obb, stores the
 * ccdata state flag and opens the game. A launch with that flag already stored skips the dialog
 * and the unzip. A launch where the main file already exists keeps it and still writes patch. Each
 * test builds the activity through Launches.launch and, where the unzip runs, waits with
 * Launches.awaitFinish.
 */
package com.beldevo.farmest.j9.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;

import com.beldevo.farmest.UnityPlayerNativeActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The app with obb.cfbe bundled, made from src/test/archive. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityBundledTest {

    @ClassRule
    public static final TestRule DATA_DIR = Launches.removesCreatedDataDir();

    /**
     * Paths relative to external storage; each file name must match exactly what the unzip writes,
     * or the reads below fail.
     */
    private static final String OBB_DIR = "Android/obb/com.beldevo.farmest/";
    private static final String MAIN = OBB_DIR + "main.350.com.beldevo.farmest.obb";
    private static final String PATCH = OBB_DIR + "patch.350.com.beldevo.farmest.obb";

    @Test
    public void firstLaunchShowsDialogUnzipsStoresFlagAndOpensGame() throws Exception {
        ActivityController<StartActivity> controller = Launches.launch();
        StartActivity activity = controller.get();
        // Read right after setup and before the unzip ends, because the dialog is expected to be
        // on screen from the start.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("游戏提示", shadowOf(dialog).getTitle().toString());
        assertEquals("第一次进入需要解压数据，请稍后...", shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());

        Launches.awaitFinish(activity);

        File root = Environment.getExternalStorageDirectory();
        assertEquals("main expansion data\n", Files.readString(new File(root, MAIN).toPath()));
        assertEquals("patch expansion data\n", Files.readString(new File(root, PATCH).toPath()));
        assertTrue(activity.getSharedPreferences("ccdata", 0).getBoolean("state", false));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnityPlayerNativeActivity.class.getName(), next.getComponent().getClassName());
        // Tearing the activity down must close the dialog; the reference taken before finishing is
        // what gets checked.
        controller.pause().stop().destroy();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void laterLaunchWithFlagStoredGoesStraightToGame() throws Exception {
        // commit writes synchronously, so the flag is stored before the launch reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("ccdata", 0).edit().putBoolean("state", true).commit();

        StartActivity activity = Launches.launch().get();
        // No looper wait here: the short sleep only gives any unzip started by mistake time to
        // write, so that a stray main file would show up below.
        Thread.sleep(100);

        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(activity.isFinishing());
        assertEquals(UnityPlayerNativeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(new File(Environment.getExternalStorageDirectory(), MAIN).exists());
    }

    @Test
    public void fileAlreadyThereIsKept() throws Exception {
        File main = new File(Environment.getExternalStorageDirectory(), MAIN);
        // Creates the obb folder so that the existing file can be written before the launch.
        main.getParentFile().mkdirs();
        Files.writeString(main.toPath(), "already there");

        Launches.awaitFinish(Launches.launch().get());

        assertEquals("already there", Files.readString(main.toPath()));
        assertEquals("patch expansion data\n", Files.readString(new File(Environment.getExternalStorageDirectory(), PATCH).toPath()));
    }
}

/*
 * Launches the app with a truncated bundled archive and checks that a failed unzip is reported but
 * does not block the game. The launch runs with System.err captured and waits on the main looper
 * until the activity finishes. It then checks the printed stack trace, the next started activity,
 * the unset ccdata state flag and the absent main expansion file.
 */
package com.beldevo.farmest.j9.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import com.beldevo.farmest.UnityPlayerNativeActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app with a broken obb.cfbe bundled: src/test/broken/obb.cfbe ends inside its first entry. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityBrokenArchiveTest {

    /**
     * A class rule, so the /data folders that a bundled launch creates are removed once after the
     * whole class, and only when /data did not exist before it.
     */
    @ClassRule
    public static final TestRule DATA_DIR = Launches.removesCreatedDataDir();

    @Test
    public void brokenArchiveIsPrintedGameStillOpensAndNextLaunchRetries() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes each printed line reach the buffer as it is written, so the unzipping
        // thread's trace is there once the activity finishes.
        System.setErr(new PrintStream(printed, true));
        StartActivity activity;
        try {
            activity = Launches.launch().get();
            Launches.awaitFinish(activity);
        } finally {
            // Restored in finally so that a timeout or failure during the launch does not leave
            // later tests printing into this buffer.
            System.setErr(err);
        }

        assertTrue(printed.toString(), printed.toString().contains("java.io.EOFException"));
        assertEquals(UnityPlayerNativeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(activity.getSharedPreferences("ccdata", 0).getBoolean("state", false));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Android/obb/com.beldevo.farmest/main.350.com.beldevo.farmest.obb").exists());
    }
}

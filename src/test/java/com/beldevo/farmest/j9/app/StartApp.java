/*
 * Runs the launcher as a command rather than a check: it asserts nothing and only prints. For each
 * of the -Dlaunches runs, it records the files under the app's data folder and external storage
 * and notes how many logs and dialogs exist. It then builds the launcher activity and waits for it
 * to finish. Afterwards it prints the new logs, the newly written files, the ccdata preferences,
 * the next activity and the game screen built from that intent. The counts taken before each
 * launch let every run print only its own output, since those lists keep growing across launches.
 */
package com.beldevo.farmest.j9.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command, not a unit test (README): starts the launcher activity that the manifest
 * names, as Android does, -Dlaunches times in one run, with the assets folder -Dassets bundled,
 * and prints what happened: what was logged (the ad manager stand-in among them), the progress
 * dialog, each file written and where, the activity started next and the game screen it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = Launches.launcherIntent();
        String launcher = launch.getComponent().getClassName();
        // The package comes from the intent's setPackage, so the data root follows the app id;
        // both roots are listed before and after each launch to find new files.
        File[] roots = {new File("/data/data/" + launch.getPackage()), Environment.getExternalStorageDirectory()};
        // Defaults to one launch; a non-numeric value throws NumberFormatException before any
        // launch runs.
        int launches = Integer.parseInt(System.getProperty("launches", "1"));

        for (int i = 1; i <= launches; i++) {
            System.out.println("== launch " + i + " of " + launches + ": " + launcher);
            Map<String, Long> before = new HashMap<>();
            for (File root : roots) {
                list(root, before);
            }
            int logs = ShadowLog.getLogs().size();
            int dialogs = ShadowDialog.getShownDialogs().size();

            // The class is loaded by the name found through the manifest lookup, so the command
            // follows whichever activity the manifest names as launcher.
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), launch).setup();
            Activity activity = controller.get();
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            // Only a dialog shown during this launch counts; when no new entry was added, dialogs
            // from earlier launches are ignored.
            Dialog dialog = shown.size() > dialogs ? shown.get(shown.size() - 1) : null;
            if (dialog instanceof ProgressDialog) {
                System.out.println("dialog: title \"" + shadowOf((ProgressDialog) dialog).getTitle()
                        + "\", message \"" + shadowOf((ProgressDialog) dialog).getMessage() + "\"");
            } else {
                System.out.println("dialog: none");
            }
            Launches.awaitFinish(activity);

            for (ShadowLog.LogItem item : ShadowLog.getLogs().subList(logs, ShadowLog.getLogs().size())) {
                System.out.println("log " + item.tag + ": " + item.msg);
            }
            Map<String, Long> after = new HashMap<>();
            for (File root : roots) {
                list(root, after);
            }
            // Only paths missing before the launch are printed, so a file that existed and was
            // overwritten or resized is not reported.
            after.forEach((path, size) -> {
                if (!before.containsKey(path)) {
                    System.out.println("written: " + path + " (" + size + " bytes)");
                }
            });
            System.out.println("preferences ccdata: " + activity.getSharedPreferences("ccdata", 0).getAll());

            Intent next = shadowOf(activity).getNextStartedActivity();
            System.out.println("finishing: " + activity.isFinishing() + ", started next: "
                    + (next == null ? "nothing" : next.getComponent().getClassName()));
            // Tearing the activity down before reading the dialog's state shows whether destroy
            // dismissed it.
            controller.pause().stop().destroy();
            if (dialog != null) {
                System.out.println("dialog showing after the activity went: " + dialog.isShowing());
            }
            if (next != null) {
                Activity game = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .setup().get();
                ViewGroup content = game.findViewById(android.R.id.content);
                System.out.println("game screen: " + game.getClass().getName() + " shows "
                        + content.getChildAt(0).getClass().getName() + ", UnityPlayer.currentActivity is it: "
                        + (UnityPlayer.currentActivity == game));
            }
        }
    }

    /**
     * Recursively records each regular file's path and length. listFiles returns null for a plain
     * file or a missing or unreadable path, which ends the recursion there, so a root that does
     * not exist adds nothing.
     */
    private static void list(File file, Map<String, Long> files) {
        File[] children = file.listFiles();
        if (children == null) {
            if (file.isFile()) {
                files.put(file.getPath(), file.length());
            }
            return;
        }
        for (File child : children) {
            list(child, files);
        }
    }
}

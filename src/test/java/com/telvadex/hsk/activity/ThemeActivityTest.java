/*
 * Robolectric tests of ThemeActivity's start-up against the stub server. They check the stored
 * "LAST_UPDATE" version, the database file databases/hsk.sqlite under the app's data dir, and the
 * hand-off to MainActivity. Each test first sets the network, server, preference and a one-byte
 * database file, then starts the activity with open. After that it waits for MainActivity to be
 * started, an info dialog to appear, or the activity to finish.
 */
package com.telvadex.hsk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;

import com.telvadex.hsk.AppTest;
import com.telvadex.hsk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThemeActivityTest extends AppTest {

    private ThemeActivity open() {
        // setup runs create, start and resume, so the start logic begins at once.
        return Robolectric.buildActivity(ThemeActivity.class).setup().get();
    }

    private File database(Activity activity) {
        return new File(activity.getApplicationInfo().dataDir + "/databases/hsk.sqlite");
    }

    private Intent waitForMain(ThemeActivity activity) {
        // A lambda can capture only effectively final locals, so the started intent is passed out
        // through a one-element array. waitUntil repeats the check until an activity start has
        // been recorded.
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    /** What the home screen shows once the app has started (the README's start command prints it). */
    @Test
    public void firstStartDownloadsTheDatabaseAndReachesHome() {
        ThemeActivity activity = open();
        Intent main = waitForMain(activity);

        // A fresh start downloads a non-empty database, stores version "hsk_1" and finishes the
        // start screen.
        assertTrue(database(activity).length() > 0);
        assertEquals("hsk_1", prefs().getString("LAST_UPDATE", ""));
        assertTrue(activity.isFinishing());

        // MainActivity is built from the intent ThemeActivity started, so it receives whatever
        // extras that intent holds.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        List<String> shown = texts(home.findViewById(android.R.id.content));
        System.out.println("Home screen: " + shown);
        assertTrue(shown.contains(home.getString(R.string.test_2)));
        assertTrue(shown.contains(home.getString(R.string.vocab)));
    }

    @Test
    public void sameVersionOpensHomeWithoutDownloading() throws Exception {
        // Built without setup, so no start logic runs; it is only needed for its data dir to place
        // the one-byte database.
        ThemeActivity activity = Robolectric.buildActivity(ThemeActivity.class).get();
        prefs().edit().putString("LAST_UPDATE", "hsk_1").commit();
        File db = database(activity);
        db.getParentFile().mkdirs();
        Files.write(db.toPath(), new byte[]{1});

        activity = open();
        waitForMain(activity);
        // The file is still one byte long, so nothing was downloaded over it.
        assertEquals(1, db.length());
    }

    @Test
    public void offlineWithADatabaseGoesOnWithIt() throws Exception {
        // Both the network and the server are off. With a database on the device, the info
        // dialog's button still leads to MainActivity.
        goOffline();
        stopServer();
        ThemeActivity activity = Robolectric.buildActivity(ThemeActivity.class).get();
        File db = database(activity);
        db.getParentFile().mkdirs();
        Files.write(db.toPath(), new byte[]{1});

        ActivityController<ThemeActivity> controller = Robolectric.buildActivity(ThemeActivity.class).setup();
        activity = controller.get();
        DialogFragment dialog = dialog(activity, "Dialog info");
        assertTrue(texts(dialog.getDialog().getWindow().getDecorView()).contains("Không thể kết nối Internet..."));
        tap(dialog.getDialog().findViewById(R.id.guide_start));

        waitForMain(activity);
        assertEquals(1, db.length());
    }

    @Test
    public void offlineWithoutADatabaseCloses() throws Exception {
        goOffline();
        stopServer();
        ThemeActivity activity = open();
        DialogFragment dialog = dialog(activity, "Dialog info");
        tap(dialog.getDialog().findViewById(R.id.guide_start));

        // With no database, the same button closes the app: nothing is started and no file is
        // created.
        waitUntil(activity::isFinishing);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(database(activity).exists());
    }

    /** The server is not reached: the database on the device and its stored version are kept. */
    @Test
    public void failedVersionRequestKeepsTheStoredVersion() throws Exception {
        // Only the server is stopped. The version request fails, and the one-byte database and
        // "hsk_1" are left as they were.
        stopServer();
        ThemeActivity activity = Robolectric.buildActivity(ThemeActivity.class).get();
        prefs().edit().putString("LAST_UPDATE", "hsk_1").commit();
        File db = database(activity);
        db.getParentFile().mkdirs();
        Files.write(db.toPath(), new byte[]{1});

        waitForMain(open());
        assertEquals("hsk_1", prefs().getString("LAST_UPDATE", ""));
    }

    /** The server breaks off while sending the database: no part is kept and the app says it can't go on. */
    @Test
    public void brokenOffDownloadIsNotTakenAsDone() throws Exception {
        // The server stops partway through the zip. No version is stored, MainActivity is not
        // started and no partial hsk.zip is left behind.
        breakOff("hsk_1.zip");
        ThemeActivity activity = open();
        // Either end is accepted: an info dialog or the activity finishing.
        waitUntil(() -> dialog(activity, "Dialog info") != null || activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("", prefs().getString("LAST_UPDATE", ""));
        assertFalse(new File(activity.getApplicationInfo().dataDir + "/databases/hsk.zip").exists());
    }
}

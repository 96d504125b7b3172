/*
 * Drives the settings screen of MainActivity: clearing saved test progress behind a confirmation,
 * the app info dialog, and the share, rate and feedback buttons. open() builds the activity, keeps
 * it in the main field and returns the SettingFragment shown after the home settings button;
 * dialog(tag) then finds dialogs on that activity. saveProgress seeds keys of three tests and two
 * keys that belong to no test, so the clear tests can check both what is reset and what is left.
 * The screen-turn test holds the background work in a paused executor, so the activity can be
 * recreated while the deletion is pending.
 */
package com.telvadex.hsk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import com.telvadex.hsk.AppTest;
import com.telvadex.hsk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingTest extends AppTest {
    private MainActivity main;

    /**
     * Also sets the main field that dialog(tag) reads, so it must run before any dialog lookup.
     */
    private SettingFragment open() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.home_setting).performClick();
        return (SettingFragment) screen(main);
    }

    private Dialog dialog(String tag) {
        // Idles first, so a dialog shown by a pending fragment transaction is already attached.
        idle();
        DialogFragment fragment = dialog(main, tag);
        return fragment == null ? null : fragment.getDialog();
    }

    /** Progress of a level-1 test, a level-3 writing test and a level-6 test, and two keys that are no test's. */
    private void saveProgress() {
        // Integer and String keys of tests 20, 24 and 31. LAST_UPDATE and INTRO_CURRENT_POS belong
        // to no test and must survive the clear.
        prefs().edit().putInt("TEST_20_FINISH", 1).putInt("TEST_20_SAVE", 1).putInt("TEST_20_CURRENT_PART", 3)
                .putInt("TEST_20_LISTEN_QUESTION_14_SELECT_19", 2).putString("TEST_20_READ_QUESTION_3_TEXTBOX_1", "好")
                .putInt("TEST_24_WRITE_QUESTION_1_ADDED_0", 1).putInt("TEST_24_WRITE_RIGHT_TOTAL_SCORE", 40)
                .putInt("TEST_31_TIME_REMAIN", 60000).putString("TEST_31_ANSWER_TEXTAREA_SPECIAL", "为别人种树")
                .putString("LAST_UPDATE", "hsk_1").putInt("INTRO_CURRENT_POS", 2).commit();
    }

    @Test
    public void clearDataAsksThenResetsEveryLevelsTests() {
        SettingFragment setting = open();
        saveProgress();
        tap(setting.getView().findViewById(R.id.clear_group));
        Dialog ask = dialog("Dialog Confirm");
        assertTrue(texts(ask.getWindow().getDecorView()).contains("Bạn có chắc chắn muốn xóa hết dữ liệu không?"));
        ask.findViewById(R.id.confirm_accept).performClick();

        // The deletion ends asynchronously, so the test waits for the result dialog rather than
        // idling for a fixed time.
        waitUntil(() -> dialog("Dialog result") != null);
        assertTrue(texts(dialog("Dialog result").getWindow().getDecorView()).contains("Xóa dữ liệu hoàn tất!!!"));
        SharedPreferences p = prefs();
        // The reset keeps the keys but zeroes them: integer progress becomes 0 and texts become
        // empty, whereas a missing key would read as -1 or null.
        assertEquals(0, p.getInt("TEST_20_FINISH", -1) + p.getInt("TEST_20_SAVE", -1));
        // The current part is reset to 1, the first part, not to 0.
        assertEquals(1, p.getInt("TEST_20_CURRENT_PART", -1));
        assertEquals(0, p.getInt("TEST_20_LISTEN_QUESTION_14_SELECT_19", -1));
        assertEquals("", p.getString("TEST_20_READ_QUESTION_3_TEXTBOX_1", null));
        assertEquals(0, p.getInt("TEST_24_WRITE_QUESTION_1_ADDED_0", -1) + p.getInt("TEST_24_WRITE_RIGHT_TOTAL_SCORE", -1));
        assertEquals(0, p.getInt("TEST_31_TIME_REMAIN", -1));
        assertEquals("", p.getString("TEST_31_ANSWER_TEXTAREA_SPECIAL", null));
        // The keys that belong to no test keep their values.
        assertEquals("hsk_1", p.getString("LAST_UPDATE", null));
        assertEquals(2, p.getInt("INTRO_CURRENT_POS", -1));

        main.onBackPressed();
        assertTrue(screen(main) instanceof HomeFragment);
        // events() holds the screen and action names in the order they were recorded. Clearing
        // adds only Clear data between the settings screen and Back.
        assertEquals(List.of("Home Screen", "Home Screen/Setting", "Setting Screen", "Setting Screen/Clear data",
                "Setting Screen/Back", "Home Screen"), events());
    }

    /** The screen turns while the data is being deleted: the deletion still ends, and the old screen lets go. */
    @Test
    public void clearDataEndsWhenTheScreenTurnsMeanwhile() {
        // Tasks given to this executor wait until runAll. Routing AsyncTask work to it holds the
        // deletion while the screen is recreated.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
        main.findViewById(R.id.home_setting).performClick();
        saveProgress();
        tap(screen(main).getView().findViewById(R.id.clear_group));
        dialog("Dialog Confirm").findViewById(R.id.confirm_accept).performClick();
        idleFor(500);
        // The latest dialog is the progress dialog shown while the deletion runs.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // Recreating destroys the old activity, and with it the progress dialog it showed.
        screen.recreate();
        assertFalse(progress.isShowing());
        // The held deletion runs now, after the screen that started it is gone.
        background.runAll();
        idleFor(3000);
        assertEquals(0, prefs().getInt("TEST_20_FINISH", -1));
        assertEquals("", prefs().getString("TEST_31_ANSWER_TEXTAREA_SPECIAL", null));
        // No task is left scheduled on the main looper, so nothing still waits to update the old
        // screen.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void answeringNoKeepsTheData() {
        SettingFragment setting = open();
        saveProgress();
        tap(setting.getView().findViewById(R.id.clear_group));
        // Cancel closes the confirmation. The 3000 ms idle leaves time for any deletion to show
        // its result, and none does.
        dialog("Dialog Confirm").findViewById(R.id.confirm_cancel).performClick();
        idleFor(3000);
        assertNull(dialog("Dialog Confirm"));
        assertNull(dialog("Dialog result"));
        assertEquals(1, prefs().getInt("TEST_20_FINISH", -1));
        assertEquals("为别人种树", prefs().getString("TEST_31_ANSWER_TEXTAREA_SPECIAL", null));
    }

    @Test
    public void appInfoShareRateAndFeedbackLeaveTheApp() {
        SettingFragment setting = open();
        tap(setting.getView().findViewById(R.id.app_info_group));
        Dialog info = dialog("Dialog App Info");
        info.findViewById(R.id.email).performClick();
        // Each click starts an activity; getNextStartedActivity takes them in order and consumes
        // each one.
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@examplesoft.example", mail.getDataString());
        info.findViewById(R.id.company).performClick();
        Intent site = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://www.examplesoft.example", site.getDataString());
        tap(info.findViewById(R.id.info_start));
        assertFalse(info.isShowing());

        tap(setting.getView().findViewById(R.id.share_app_group));
        Intent share = shadowOf(main).getNextStartedActivity();
        // Share starts a chooser, whose wrapped intent in EXTRA_INTENT carries ACTION_SEND.
        assertEquals(Intent.ACTION_SEND, share.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getAction());
        tap(setting.getView().findViewById(R.id.rate_app_group));
        // Rate opens a market details URI for the app's package id.
        assertEquals("market://details?id=com.telvadex.hsk", shadowOf(main).getNextStartedActivity().getDataString());
        tap(setting.getView().findViewById(R.id.feedback_group));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(main).getNextStartedActivity().getAction());

        // The toolbar's back arrow, like the back key, returns home and records Back.
        toolbarBack(main);
        assertTrue(screen(main) instanceof HomeFragment);
        // The app info dialog records its taps under its own screen name.
        assertEquals(List.of("Home Screen", "Home Screen/Setting", "Setting Screen", "Setting Screen/App Info",
                "Thông Tin Ứng Dụng Screen/support@examplesoft.example", "Thông Tin Ứng Dụng Screen/www.examplesoft.example",
                "Setting Screen/Share App", "Setting Screen/Rate App", "Setting Screen/Feedback", "Setting Screen/Back",
                "Home Screen"), events());
    }
}

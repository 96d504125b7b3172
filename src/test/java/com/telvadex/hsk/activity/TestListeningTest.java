/*
 * Drives the listening part of a test through MainActivity under Robolectric, with every sound and
 * image copied into media() beforehand. openTest builds the activity and keeps its controller for
 * pause, resume and destroy. It then goes home, presses the test button, picks level 1 and taps a
 * row. The private helpers act on the TestListeningFragment on screen, finding answers by the tags
 * the fragment gives its views. Results are checked through the drawn dots, the player's data
 * source and the LISTEN keys in the preferences. The part waits 3000 ms before its audio and Next
 * button, so most steps idle that long first.
 */
package com.telvadex.hsk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telvadex.hsk.AppTest;
import com.telvadex.hsk.R;
import com.telvadex.hsk.database.DataAdapter;
import com.telvadex.hsk.ulti.AnalyticsApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import stub.AppServer;

/**
 * Taking the listening part of a test (TestListeningFragment): the audio, the answers and their
 * grading, the countdown held by MainActivity, and leaving through the save dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class TestListeningTest extends AppTest {
    /**
     * Length given to every registered sound: 60 seconds, so 6000 ms of play moves a 0 to 100 seek
     * bar to 10.
     */
    private static final int AUDIO_MS = 60000;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /** Every audio and image on the device (HSKPractice), storage allowed, the audio known to the player. */
    @Before
    public void mediaOnTheDevice() throws Exception {
        media().mkdirs();
        for (String folder : new String[]{"audio", "images"}) {
            for (File file : new File(AppServer.ROOT, folder).listFiles()) {
                File local = new File(media(), file.getName());
                Files.copy(file.toPath(), local.toPath());
                // Registers both sources a question's sound may play from, the local file and the
                // server URL, as 60-second media.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local.getPath()), new ShadowMediaPlayer.MediaInfo(AUDIO_MS, 0));
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AnalyticsApplication.SERVER_URL + "audio/" + file.getName()),
                        new ShadowMediaPlayer.MediaInfo(AUDIO_MS, 0));
            }
        }
        // Granted ahead, so no permission request interrupts the start of a test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The listening part on screen, or null (the looper left as it is). */
    private TestListeningFragment screen() {
        Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.container);
        // null when another fragment fills the container.
        return fragment instanceof TestListeningFragment ? (TestListeningFragment) fragment : null;
    }

    /** From the home screen: the test button, level 1, then the test in that row. */
    private void openTest(int row) {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        main.findViewById(R.id.home_test).performClick();
        idle();
        tap(main.findViewById(R.id.test_level_1_card));
        tapRow(main.findViewById(R.id.test_recycleview), row);
    }

    private View child(int child, int id) {
        // Each child question's views sit under the tag Answer_tag_<child>; a missing child throws
        // NullPointerException.
        return screen().mainContent.findViewWithTag("Answer_tag_" + child).findViewById(id);
    }

    /** Chooses a dot (an id) or types a text (a String) for one child question. */
    private void answer(int child, Object value) {
        if (value instanceof Integer) {
            tap(child(child, (Integer) value));
        } else {
            // Typed answers are looked up under Textbox_<child> first, then TextArea_<child>; if
            // neither exists, setText throws NullPointerException.
            EditText box = screen().mainContent.findViewWithTag("Textbox_" + child);
            if (box == null) {
                box = screen().mainContent.findViewWithTag("TextArea_" + child);
            }
            box.setText((String) value);
        }
    }

    private void next() {
        tap(screen().mainContent.findViewWithTag("NEXT_BUTTON"));
    }

    private static boolean filled(View dot) {
        // A dot counts as chosen when it was drawn with dot_fill.
        return drawn(dot) == R.drawable.dot_fill;
    }

    private String time() {
        return ((TextView) main.findViewById(R.id.music_time)).getText().toString();
    }

    @Test
    public void aListeningPartPlaysEachQuestionKeepsItsAnswersAndGoesOnToReading() {
        openTest(0);
        View nextButton = screen().mainContent.findViewWithTag("NEXT_BUTTON");
        // Next stays hidden until the 3000 ms before the audio have passed.
        assertEquals(View.GONE, nextButton.getVisibility());
        idleFor(3000);
        assertEquals(View.VISIBLE, nextButton.getVisibility());
        assertTrue(screen().mp.isPlaying());
        // The first question plays its sound from the device, not from the server.
        assertEquals(DataSource.toDataSource(new File(media(), "h1d1_l1.mp3").getPath()), shadowOf(screen().mp).getDataSource());

        // true / false
        answer(0, R.id.true_dot_image);
        answer(1, R.id.false_dot_image);
        assertTrue(filled(child(0, R.id.true_dot_image)));
        assertFalse(filled(child(0, R.id.false_dot_image)));
        next();
        // three pictures; Previous first: the answers of the question before are still there
        assertEquals(View.VISIBLE, screen().mainContent.findViewWithTag("PREVIOUS_BUTTON").getVisibility());
        tap(screen().mainContent.findViewWithTag("PREVIOUS_BUTTON"));
        assertTrue(filled(child(0, R.id.true_dot_image)));
        assertTrue(filled(child(1, R.id.false_dot_image)));
        next();
        String picture = shadowOf((WebView) child(0, R.id.answer_A)).getLastLoadDataWithBaseURL().data;
        assertTrue(picture, picture.contains("<img src='content://com.telvadex.hsk" + media().getPath() + "/h1_apple.jpg'/>"));
        answer(0, R.id.answer_C_dot_image);
        answer(1, R.id.answer_A_dot_image);
        next();
        // three texts
        assertEquals("A. 中国人", ((TextView) child(0, R.id.answer_A)).getText().toString());
        answer(0, R.id.answer_A_dot_image);
        answer(1, R.id.answer_B_dot_image);
        next();
        // four texts
        assertEquals("D. 电脑旁边", ((TextView) child(0, R.id.answer_D)).getText().toString());
        answer(0, R.id.answer_B_dot_image);
        next();
        // typed answers
        assertEquals(DataSource.toDataSource(new File(media(), "h1d1_l5.mp3").getPath()), shadowOf(screen().mp).getDataSource());
        answer(0, "谢谢");
        // Leading and trailing spaces and capitals; the grade below still counts this answer as
        // right.
        answer(1, " ni HAO ");
        next();

        Fragment reading = screen(main);
        assertTrue(reading instanceof TestReadingFragment);
        // 9 right: 2 + 2 + 2 + 1 + 2 over the five questions, each answered fully right.
        assertEquals(9, prefs().getInt("TEST_20_LISTEN_RIGHT_ANSWER", 0));
        assertEquals(2, prefs().getInt("TEST_20_CURRENT_PART", 0));
        for (int question = 0; question < 5; question++) {
            assertEquals(1, prefs().getInt("TEST_20_LISTEN_QUESTION_" + question, 0));
        }
        // The typed text is stored as typed, with its spaces and capitals kept.
        assertEquals(" ni HAO ", prefs().getString("TEST_20_LISTEN_QUESTION_4_TEXTBOX_1", ""));
    }

    /** SongUtilities.checkAudio picks the file on the device, else the server's; the seek bar follows and seeks on release. */
    @Test
    public void theAudioPlaysFromTheDeviceOrTheServerAndTheSeekBarFollowsAndSeeks() {
        openTest(0);
        idleFor(3000);
        SeekBar bar = main.findViewById(R.id.music_seekbar);
        idleFor(6000);
        // After 6000 of the 60000 ms the bar is at 10, give or take 1.
        assertEquals(10, bar.getProgress(), 1);
        assertTrue(bar.getWidth() > 0);
        // The middle of the track, between the paddings, should map to 50.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.5f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        idle();
        assertEquals(50, bar.getProgress());
        // The release seeks the player to half of 60000 ms.
        assertEquals(AUDIO_MS / 2, screen().mp.getCurrentPosition());
        idleFor(6000);
        assertEquals(60, bar.getProgress(), 1);

        // With the next question's sound gone from the device, the player falls back to the server
        // URL.
        new File(media(), "h1d1_l2.mp3").delete();
        next();
        assertEquals(DataSource.toDataSource(AnalyticsApplication.SERVER_URL + "audio/h1d1_l2.mp3"), shadowOf(screen().mp).getDataSource());
        assertTrue(screen().mp.isPlaying());
    }

    @Test
    public void theCountdownShowsPausesWithTheScreenAndAtZeroScoresTheTest() {
        openTest(0);
        assertEquals("40:00", time());
        // Of the 8500 ms idled, the clock shows only 5 seconds gone, so the 3000 ms before the
        // audio are not counted.
        idleFor(3000 + 5500);
        assertEquals("39:55", time());
        assertTrue(main.isCountTime);

        controller.pause();
        // Pausing the activity stops the sound, and the 10 s spent paused do not count.
        assertFalse(screen().mp.isPlaying());
        idleFor(10000);
        controller.resume();
        idle();
        assertEquals("39:55", time());
        assertTrue(screen().mp.isPlaying());
        idleFor(2000);
        assertEquals("39:53", time());

        answer(0, R.id.true_dot_image);
        answer(1, R.id.false_dot_image);
        next();
        idleFor(Duration.ofMinutes(40).toMillis());
        assertTrue(main.isFinishTest);
        assertEquals("00:00", time());
        View notice = shown(main, "Dialog Info");
        assertTrue(texts(notice).contains("Hết thời gian!"));
        tap(notice.findViewById(R.id.guide_start));
        View score = shown(main, "Dialog Score");
        // Only question 0 was answered, with 2 right at 5 points each at level 1: listening 10 and
        // total 10.
        assertEquals("10", ((TextView) score.findViewById(R.id.guide_total_score)).getText().toString());
        assertEquals("10", ((TextView) score.findViewById(R.id.score_listening)).getText().toString());
        assertEquals(1, prefs().getInt("TEST_20_FINISH", 0));
    }

    @Test
    public void backDuringATestSavesAndQuitsFinishesOrGoesOn() {
        openTest(0);
        idleFor(3000);
        answer(0, R.id.true_dot_image);
        answer(1, R.id.false_dot_image);
        next();
        idleFor(10000);

        main.onBackPressed();
        // test_time holds the milliseconds left; it must stay still while the save dialog is up.
        int held = main.test_time;
        assertFalse(main.isCountTime);
        assertFalse(screen().mp.isPlaying());
        idleFor(3000);
        assertEquals(held, main.test_time);
        click(shown(main, "Dialog Save"), R.id.save_continue);
        assertTrue(main.isCountTime);
        assertTrue(screen().mp.isPlaying());
        idleFor(2000);
        assertEquals(held - 2000, main.test_time);

        // The toolbar's home item also opens the save dialog.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        click(shown(main, "Dialog Save"), R.id.save_quit);
        assertTrue(screen(main) instanceof TestFragment);
        // Quitting zeroes the in-memory time, while the remainder is kept in TEST_20_TIME_REMAIN.
        assertEquals(0, main.test_time);
        assertEquals(1, prefs().getInt("TEST_20_SAVE", 0));
        assertEquals(1, prefs().getInt("TEST_20_CURRENT_PART", 0));
        // Question index 1 of part 1, the question on screen after Next.
        assertEquals(1, prefs().getInt("TEST_20_PART_1_CURRENT_QUES", 0));
        assertEquals(held - 2000, prefs().getInt("TEST_20_TIME_REMAIN", 0));

        // reopened and gone on with: the saved question, the saved time
        tapRow(main.findViewById(R.id.test_recycleview), 0);
        click(shown(main, "Dialog Confirm"), R.id.confirm_accept);
        // Going on restores question 1, whose sound is h1d1_l2, together with the saved time.
        assertEquals(DataSource.toDataSource(new File(media(), "h1d1_l2.mp3").getPath()), shadowOf(screen().mp).getDataSource());
        assertEquals(held - 2000, main.test_time);
        assertTrue(main.isCountTime);

        main.onBackPressed();
        click(shown(main, "Dialog Save"), R.id.save_finish);
        // Finish grades the test and shows the score: the two right answers of question 0 give 10.
        assertEquals("10", ((TextView) shown(main, "Dialog Score").findViewById(R.id.guide_total_score)).getText().toString());
        assertEquals(1, prefs().getInt("TEST_20_FINISH", 0));
    }

    @Test
    public void offlineATestGoesOnWithAllItsMediaElseItIsSavedAndLeft() {
        openTest(0);
        idleFor(3000);
        goOffline();
        idleFor(3000);
        // With every image on the device, losing the network leaves the test running.
        assertNull(shown(main, "Dialog Info"));

        MainActivity.test_full_image_resource = 0; // as when not all the test's images are on the device
        next();
        idleFor(3000);
        View notice = shown(main, "Dialog Info");
        assertTrue(texts(notice).contains("Vui lòng kiểm tra kết nối mạng..."));
        // The notice stops the countdown; closing it saves the test at question 1 and returns to
        // the list.
        assertFalse(main.isCountTime);
        tap(notice.findViewById(R.id.guide_start));
        assertTrue(screen(main) instanceof TestFragment);
        assertEquals(1, prefs().getInt("TEST_20_SAVE", 0));
        assertEquals(1, prefs().getInt("TEST_20_PART_1_CURRENT_QUES", 0));
    }

    private void open(String test, int question) {
        // Opens one question of a test directly, bypassing the list; the 3000 ms idle lets its
        // audio and Next button appear.
        main.showQuangCaoFull(TestListeningFragment.newInstance(test, question), 1);
        idle();
        idleFor(3000);
    }

    /**
     * The -1 defaults tell a missing key apart from a zero.
     */
    private void assertGrade(String test, int question, int total, int allRight) {
        assertEquals(total, prefs().getInt("TEST_" + test + "_LISTEN_RIGHT_ANSWER", -1));
        assertEquals(allRight, prefs().getInt("TEST_" + test + "_LISTEN_QUESTION_" + question, -1));
    }

    /** For each type: all right, then unchanged, then the first answer changed to a wrong one, then unchanged. */
    @Test
    public void eachListeningTypeIsGradedRightUnchangedAndChanged() {
        // test 21 gets a listening question of typed sentences (14), in this test's copy of the data
        DataAdapter.getInstance(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("hsk.sqlite").getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
        String insert = "INSERT INTO cauhoi (id, stt, dang_cau_hoi, danh_muc, cau_hoi, dap_an, audio, cau_hoi_cha) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
        // A parent row of type 14 for test 21 that carries the sound.
        db.execSQL(insert, new Object[]{900, 0, 14, 21, "<p>听录音，写句子。</p>", "", "h1d2_l1.mp3", ""});
        // Its child question, linked to row 900 through cau_hoi_cha, holds in dap_an the sentence
        // graded as right.
        db.execSQL(insert, new Object[]{901, 2, 14, 21, "他每天喝什么？", "他每天喝茶。", "", "900"});
        db.close();

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Questions are opened directly, not through a level card, so the level is set by hand.
        MainActivity.current_level = 1;
        // Each row gives the test, the question, the right answers per child, then a wrong answer
        // for child 0.
        Object[][] questions = {
                {"20", 0, new Object[]{R.id.true_dot_image, R.id.false_dot_image}, R.id.false_dot_image},
                {"20", 1, new Object[]{R.id.answer_C_dot_image, R.id.answer_A_dot_image}, R.id.answer_A_dot_image},
                {"20", 2, new Object[]{R.id.answer_A_dot_image, R.id.answer_B_dot_image}, R.id.answer_B_dot_image},
                {"20", 3, new Object[]{R.id.answer_B_dot_image}, R.id.answer_D_dot_image},
                {"20", 4, new Object[]{"谢谢", " ni HAO "}, "谢"},
                {"21", 1, new Object[]{" 他每天喝茶。"}, "他每天喝水。"},
        };
        for (Object[] q : questions) {
            String test = (String) q[0];
            int question = (Integer) q[1];
            Object[] right = (Object[]) q[2];
            // The stored total plus one per right child. Test 20 question 0 expects 0 + 2 and ends
            // at 1 after its wrong answer, so question 1 expects 1 + 2 = 3.
            int total = prefs().getInt("TEST_" + test + "_LISTEN_RIGHT_ANSWER", 0) + right.length;
            open(test, question);
            for (int child = 0; child < right.length; child++) {
                answer(child, right[child]);
            }
            next();
            assertGrade(test, question, total, 1);
            open(test, question);
            // Next again with the answers kept: the total must not count them twice.
            next();
            assertGrade(test, question, total, 1);
            open(test, question);
            // One wrong answer in child 0 takes one off the total and clears the question's
            // all-right flag.
            answer(0, q[3]);
            next();
            assertGrade(test, question, total - 1, 0);
            open(test, question);
            next();
            assertGrade(test, question, total - 1, 0);
        }
    }

    /** Answers left by Previous are graded on the later Next, and Finish in the save dialog grades the question on screen. */
    @Test
    public void answersLeftByPreviousAndAtFinishAreCounted() {
        openTest(0);
        idleFor(3000);
        // Question 0 is left unanswered.
        next();
        answer(0, R.id.answer_C_dot_image);
        answer(1, R.id.answer_A_dot_image);
        // Leaving through Previous after answering: these two right answers are counted on a later
        // Next, not lost.
        tap(screen().mainContent.findViewWithTag("PREVIOUS_BUTTON"));
        next();
        next();
        // Only the two from question 1 count; question 2 was passed unanswered.
        assertEquals(2, prefs().getInt("TEST_20_LISTEN_RIGHT_ANSWER", 0));

        answer(0, R.id.answer_A_dot_image);
        main.onBackPressed();
        click(shown(main, "Dialog Save"), R.id.save_finish);
        // Finish also grades question 2's one right answer on screen: 3 right x 5 = 15.
        assertEquals("15", ((TextView) shown(main, "Dialog Score").findViewById(R.id.score_listening)).getText().toString());
    }

    /** Save and quit keeps the answers on screen for when the test is gone on with. */
    @Test
    public void saveAndQuitKeepsTheAnswersOnScreen() {
        openTest(0);
        idleFor(3000);
        answer(0, R.id.true_dot_image);
        main.onBackPressed();
        click(shown(main, "Dialog Save"), R.id.save_quit);
        // Reopened straight at question 0 of test 20, where the saved answer is drawn again.
        open("20", 0);
        assertTrue(filled(child(0, R.id.true_dot_image)));
    }

    /** Audio that fails to load leaves a player that the screen only releases when it goes. */
    @Test
    public void aPartWhoseAudioFailsClosesCleanly() {
        // Setting this file as the player's source throws, so the player is never prepared.
        ShadowMediaPlayer.addException(DataSource.toDataSource(new File(media(), "h1d1_l1.mp3").getPath()), new IOException("unreadable"));
        openTest(0);
        idleFor(3000);
        MediaPlayer player = screen().mp;
        // ASSERT makes any call that is illegal in the player's current state fail the test.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        controller.pause().stop().destroy();
        // END is the state after release, so tearing the activity down released the broken player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
}

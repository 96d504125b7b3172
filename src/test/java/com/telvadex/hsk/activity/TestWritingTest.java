/*
 * Robolectric tests of the writing part, driven through MainActivity the way a user would use it.
 * Each test opens a part with openPart, giving the test id, level and time left in milliseconds.
 * It then types into text areas found by tags such as "TextArea_0" and moves with Previous, Next,
 * the save dialog or the clock. Finally it checks the stored preference counters and the four
 * numbers in the score dialog. Submitting goes through three dialogs in a fixed order: confirm,
 * info, then score. The helpers submit and scoreAfter walk that chain, so each lookup only runs
 * once the dialog before it has been answered.
 */
package com.telvadex.hsk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telvadex.hsk.AppTest;
import com.telvadex.hsk.R;
import com.telvadex.hsk.ulti.MySharePreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stub.AppServer;

@RunWith(RobolectricTestRunner.class)
public class TestWritingTest extends AppTest {
    private MainActivity main;

    private void type(String tag, String text) {
        ((EditText) find(main, tag)).setText(text);
    }

    /** Submit, "Có", then OK on the congratulations: the score dialog's four numbers. */
    private List<String> submit(View submit) {
        tap(submit);
        DialogFragment confirm = dialog(main, "Dialog confirm");
        assertTrue(texts(confirm.getDialog().getWindow().getDecorView()).contains("Bạn có chắc muốn nộp bài không?"));
        // The click is performed directly on the dialog's button. idle() then runs the queued
        // main-thread work, so the info dialog exists before scoreAfter looks it up.
        confirm.getDialog().findViewById(R.id.confirm_accept).performClick();
        idle();
        return scoreAfter("Bạn đã hoàn thành bài thi này!");
    }

    /**
     * Shared by submit and the time-up test. It checks that the info dialog shows the given
     * notice, then taps guide_start to open the score dialog. It returns that dialog's four
     * numbers as read by scores.
     */
    private List<String> scoreAfter(String notice) {
        DialogFragment info = dialog(main, "Dialog Info");
        assertTrue(texts(info.getDialog().getWindow().getDecorView()).contains(notice));
        tap(info.getDialog().findViewById(R.id.guide_start));
        return scores(dialog(main, "Dialog Score"));
    }

    /** Level 3 (test 24): reading hands on to writing; Previous and Next move between the parts and parents, answers are kept, the last one submits. */
    @Test
    public void writingFollowsReadingAtLevel3KeepsAnswersAndSubmits() {
        // Starts in reading at position 1 of test 24, so a single Next leaves reading and the part
        // counter becomes 3.
        main = openPart(TestReadingFragment.newInstance("24", 1), "24", 3, 3000000);
        tap(button(main, R.drawable.btn_next));
        assertEquals(3, prefs().getInt("TEST_24_CURRENT_PART", 0));
        tap(find(main, "PREVIOUS_BUTTON"));
        assertTrue(screen(main) instanceof TestReadingFragment);
        tap(button(main, R.drawable.btn_next));
        assertTrue(screen(main) instanceof TestWritingFragment);

        type("TextArea_0", "我买了一本书");
        type("TextArea_1", "今天很热");
        type("TextArea_2", "他非常喜欢踢足球。");
        type("TextArea_3", "妈妈在厨房里做饭");
        type("TextArea_4", " 我比哥哥高。 ");
        type("TextArea_5", "请把门关上。");
        // Next moves on to the next writing screen. Previous then returns, showing that the six
        // texts were kept. The second Next lands on the next screen again, where TextArea_0 and
        // TextArea_1 are that screen's areas.
        tap(button(main, R.drawable.btn_next));
        tap(find(main, "PREVIOUS_BUTTON"));
        assertEquals("我买了一本书", ((EditText) find(main, "TextArea_0")).getText().toString());
        tap(button(main, R.drawable.btn_next));
        type("TextArea_0", "热");
        type("TextArea_1", "猫");

        assertEquals(Arrays.asList("80", "0", "0", "80"), submit(button(main, R.drawable.submit)));
        assertEquals(1, prefs().getInt("TEST_24_FINISH", 0));
        assertEquals(7, prefs().getInt("TEST_24_WRITE_RIGHT_ANSWER", 0));
    }

    /** Level 6: the passage for 10 minutes, the read button switches early to 30 minutes of writing. */
    @Test
    public void essayReadsThenWritesKeepsTheTextAndSubmits() {
        // Level 6 begins with a 10-minute reading phase: the clock already shows 09:59, and the
        // text area and submit are hidden.
        main = openPart(TestWritingFragment.newInstance("31", 0), "31", 6, 3000000);
        View essay = screen(main).getView();
        assertEquals("09:59", ((TextView) essay.findViewById(R.id.time_text)).getText().toString());
        assertEquals(View.GONE, essay.findViewById(R.id.text_area).getVisibility());
        assertEquals(View.GONE, essay.findViewById(R.id.submit).getVisibility());
        // submit_read ends reading early and starts a separate 30-minute writing clock.
        tap(essay.findViewById(R.id.submit_read));
        assertEquals("29:59", ((TextView) essay.findViewById(R.id.time_text)).getText().toString());
        assertEquals(View.GONE, essay.findViewById(R.id.text_paragraph).getVisibility());
        ((EditText) essay.findViewById(R.id.text_area)).setText("一位老人种树。");

        tap(essay.findViewById(R.id.previous_btn));
        assertTrue(screen(main) instanceof TestReadingFragment);
        // Every tracker hit is scanned and each match overwrites pressed, so the last "Press
        // button" event wins. If none matched, pressed stays null and the next line throws.
        Map<String, String> pressed = null;
        for (Map<String, String> hit : MainActivity.mTracker.hits) {
            pressed = "Press button".equals(hit.get("&ea")) ? hit : pressed;
        }
        assertEquals("Previous", pressed.get("&el"));
        tap(button(main, R.drawable.btn_next));
        // Coming back builds the screen anew, so the view is fetched again and reading is ended
        // again before the text is checked.
        essay = screen(main).getView();
        tap(essay.findViewById(R.id.submit_read));
        assertEquals("一位老人种树。", ((EditText) essay.findViewById(R.id.text_area)).getText().toString());

        assertEquals(Arrays.asList("0", "0", "0", "0"), submit(essay.findViewById(R.id.submit)));
        assertEquals(1, prefs().getInt("TEST_31_FINISH", 0));
    }

    /** A saved essay is continued from the test list after the app restarted, and submitted. */
    @Test
    public void essayContinuedAfterARestartSubmits() throws Exception {
        // Copies the stub server's audio and image files into the media folder, so the test opened
        // from the list has its files on the device.
        media().mkdirs();
        for (String dir : new String[]{"audio", "images"}) {
            for (File f : new File(AppServer.ROOT, dir).listFiles()) {
                Files.copy(f.toPath(), new File(media(), f.getName()).toPath());
            }
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Stores a saved test 30: its part, time left and essay text. commit writes synchronously,
        // so the values are on disk before the activity starts.
        prefs().edit().putInt("TEST_30_SAVE", 1)
                .putInt("TEST_30_CURRENT_PART", 3).putInt("TEST_30_TIME_REMAIN", 3000000).putString("TEST_30_ANSWER_TEXTAREA_SPECIAL", "小明喜欢画画。").commit();
        // Resets the static preferences and editor held by MySharePreferences, as a fresh process
        // would have them.
        MySharePreferences.preferences = null;
        MySharePreferences.editor = null;

        // Opens the saved test the way a user would: home, test list, level 6 card, first row,
        // then accept the continue prompt.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.home_test).performClick();
        idle();
        tap(main.findViewById(R.id.test_level_6_card));
        tapRow(main.findViewById(R.id.test_recycleview), 0);
        click(shown(main, "Dialog Confirm"), R.id.confirm_accept);
        View essay = screen(main).getView();
        tap(essay.findViewById(R.id.submit_read));
        assertEquals("小明喜欢画画。", ((EditText) essay.findViewById(R.id.text_area)).getText().toString());

        assertEquals(Arrays.asList("0", "0", "0", "0"), submit(essay.findViewById(R.id.submit)));
        assertEquals(1, prefs().getInt("TEST_30_FINISH", 0));
    }

    /** The reading phase ends by itself after 10 minutes; at the test's time-up the countdowns stop and the test is scored. */
    @Test
    public void essaySwitchesAfterTenMinutesAndTimeUpScoresTheTest() {
        // 660000 ms is 11 minutes of test time. After the 10 reading minutes only one minute is
        // left, although the writing clock shows 29.
        main = openPart(TestWritingFragment.newInstance("30", 0), "30", 6, 660000);
        View essay = screen(main).getView();
        TextView time = essay.findViewById(R.id.time_text);
        idleFor(Duration.ofMinutes(10).toMillis());
        assertEquals(View.VISIBLE, essay.findViewById(R.id.text_area).getVisibility());
        assertEquals(View.VISIBLE, essay.findViewById(R.id.submit).getVisibility());
        assertTrue(time.getText().toString().startsWith("29:"));

        // 61 seconds passes the test's end. Two readings taken 5 seconds apart must then match,
        // which shows the countdown stopped.
        idleFor(61000);
        String stopped = time.getText().toString();
        idleFor(5000);
        assertEquals(stopped, time.getText().toString());
        assertEquals(Arrays.asList("0", "0", "0", "0"), scoreAfter("Hết thời gian!"));
        assertEquals(1, prefs().getInt("TEST_30_FINISH", 0));
    }

    /** Levels 3-5: a right type-14 child adds points by its index, once even when changed to another accepted answer; changed to wrong it takes them back. */
    @Test
    public void writingPointsFollowLevelAndIndex() {
        main = openPart(TestWritingFragment.newInstance("24", 0), "24", 3, 3000000);
        // Six accepted answers for level 3, one per text area. Some differ from the first test's
        // texts in punctuation or wording.
        String[] right = {"我买了一本书。", "今天天气很热", "他非常喜欢踢足球", "妈妈在厨房里做饭。", "哥哥比我高", "请把门关上"};
        for (int i = 0; i < 6; i++) {
            type("TextArea_" + i, right[i]);
        }
        tap(button(main, R.drawable.btn_next));
        // All six are right: five children give 12 points and one gives 8, so 5 × 12 + 8 = 68.
        assertEquals(5 * 12 + 8, prefs().getInt("TEST_24_WRITE_RIGHT_TOTAL_SCORE", 0));
        assertEquals(1, prefs().getInt("TEST_24_WRITE_QUESTION_0", 0));
        tap(find(main, "PREVIOUS_BUTTON"));
        // After these edits the total falls from 68 to 60 and the count to 5. Exactly the child
        // worth 8 was taken back, while the other changed child stays counted once.
        type("TextArea_4", "我比哥哥高。");
        type("TextArea_5", "门关上");
        tap(button(main, R.drawable.btn_next));
        assertEquals(60, prefs().getInt("TEST_24_WRITE_RIGHT_TOTAL_SCORE", 0));
        assertEquals(5, prefs().getInt("TEST_24_WRITE_RIGHT_ANSWER", 0));
        assertEquals(0, prefs().getInt("TEST_24_WRITE_QUESTION_0", 1));

        // Level 4 with one right child scores 6. In the level 5 case below, two right children
        // score 10.
        main = openPart(TestWritingFragment.newInstance("26", 0), "26", 4, 3000000);
        type("TextArea_0", "他们正在打乒乓球");
        assertEquals(Arrays.asList("6", "0", "0", "6"), submit(button(main, R.drawable.submit)));

        main = openPart(TestWritingFragment.newInstance("28", 0), "28", 5, 3000000);
        type("TextArea_0", "这个节目非常受欢迎。");
        type("TextArea_1", "他把资料整理好了");
        assertEquals(Arrays.asList("10", "0", "0", "10"), submit(button(main, R.drawable.submit)));
    }

    /** A text left by Previous is graded on the later Next, and Finish in the save dialog grades the screen. */
    @Test
    public void textsLeftByPreviousAndAtFinishAreCounted() {
        main = openPart(TestWritingFragment.newInstance("24", 0), "24", 3, 3000000);
        type("TextArea_0", "我买了一本书");
        // Previous leaves the typed text ungraded. Only the second Next, which passes that screen
        // again, adds its 12 points.
        tap(find(main, "PREVIOUS_BUTTON"));
        tap(button(main, R.drawable.btn_next));
        tap(button(main, R.drawable.btn_next));
        assertEquals(12, prefs().getInt("TEST_24_WRITE_RIGHT_TOTAL_SCORE", 0));

        // Finish in the save dialog grades the screen then shown, before the score dialog opens.
        // The first number goes from the 12 already counted to 24.
        type("TextArea_0", "热");
        main.onBackPressed();
        click(shown(main, "Dialog Save"), R.id.save_finish);
        assertEquals(Arrays.asList("24", "0", "0", "24"), scores(dialog(main, "Dialog Score")));
    }

    /** Save and quit keeps the texts on screen for when the test is gone on with. */
    @Test
    public void saveAndQuitKeepsTheTextsOnScreen() {
        main = openPart(TestWritingFragment.newInstance("24", 0), "24", 3, 3000000);
        type("TextArea_0", "我买了一本书");
        main.onBackPressed();
        // save_quit keeps the screen's text. Reopening the same part and position shows it in the
        // text area again.
        click(shown(main, "Dialog Save"), R.id.save_quit);
        main = openPart(TestWritingFragment.newInstance("24", 0), "24", 3, 3000000);
        assertEquals("我买了一本书", ((EditText) find(main, "TextArea_0")).getText().toString());
    }
}

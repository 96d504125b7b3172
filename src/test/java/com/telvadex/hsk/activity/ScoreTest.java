/*
 * Drives the score screens of MainActivity under Robolectric, with scores written straight into
 * the shared preferences under the keys the test screens use. Each test builds the activity with
 * open() and seeds a test's FINISH flag and part totals through finished() and save(). It then
 * walks from the home screen or a level list to the score dialog and reads its four numbers.
 * Dialogs are found by their fragment tags, so one is closed through guide_start before the next
 * one under the same tag is read. The first test of level L has the id 18 + 2L.
 */
package com.telvadex.hsk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.telvadex.hsk.AppTest;
import com.telvadex.hsk.R;
import com.telvadex.hsk.ulti.MySharePreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The scores list, a level's tests, the score report and the answer report behind it. */
@RunWith(RobolectricTestRunner.class)
public class ScoreTest extends AppTest {

    /** The home screen; ThemeActivity has set the shared preferences by then in the app. */
    static MainActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Set after the activity is built, so any code reading this static field from here on sees
        // the same preferences prefs() gives the tests.
        MySharePreferences.preferences = prefs();
        return main;
    }

    /** Saves keys as the test screens write them: an Integer with putInt, a String with putString. */
    static void save(Object... keysAndValues) {
        SharedPreferences.Editor editor = prefs().edit();
        // Walks key/value pairs two at a time. An odd count throws ArrayIndexOutOfBoundsException
        // on the last key, and a value that is neither Integer nor String throws
        // ClassCastException in the putString branch.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] instanceof Integer) {
                editor.putInt((String) keysAndValues[i], (Integer) keysAndValues[i + 1]);
            } else {
                editor.putString((String) keysAndValues[i], (String) keysAndValues[i + 1]);
            }
        }
        // commit writes synchronously, so screens opened right after read the new values.
        editor.commit();
    }

    /** What a finished test leaves: FINISH and the running totals of the three parts. */
    private static void finished(int test, int listenRight, int readRight, int writeScore) {
        save("TEST_" + test + "_FINISH", 1, "TEST_" + test + "_LISTEN_RIGHT_ANSWER", listenRight,
                "TEST_" + test + "_READ_RIGHT_ANSWER", readRight, "TEST_" + test + "_WRITE_RIGHT_TOTAL_SCORE", writeScore);
    }

    private static View view(DialogFragment dialog, int id) {
        // getDialog is null until the fragment has been shown, so this only works on a dialog
        // already on screen.
        return dialog.getDialog().findViewById(id);
    }

    private static RecyclerView levelTests(MainActivity main, int level) {
        // Shows the level's test list directly, without passing through the score screen. The idle
        // lets the fragment transaction finish before the RecyclerView is looked up.
        main.showQuangCaoFull(ScoreLevelFragment.newInstance(level), 1);
        idle();
        return main.findViewById(R.id.score_level_recycleview);
    }

    @Test
    public void aLevelsFinishedTestShowsItsScoresAndAnUnfinishedOneSaysSo() {
        MainActivity main = open();
        // Test 24 is the first test of level 3, so only row 0 of that level is finished.
        finished(24, 2, 3, 12);
        main.findViewById(R.id.home_score).performClick();
        idle();
        RecyclerView levels = main.findViewById(R.id.score_recycleview);
        // Two texts for each of the six levels: a duration and a level title.
        assertEquals(Arrays.asList("40 phút", "Cấp độ 1", "55 phút", "Cấp độ 2", "90 phút", "Cấp độ 3",
                "100 phút", "Cấp độ 4", "125 phút", "Cấp độ 5", "140 phút", "Cấp độ 6"), texts(levels));

        // Row 2 is level 3, and its title becomes the action bar title.
        tapRow(levels, 2);
        assertEquals(main.getString(R.string.level_3), main.actionBarTitle.getText().toString());
        RecyclerView tests = main.findViewById(R.id.score_level_recycleview);
        assertEquals(Arrays.asList("Đề 1", "Đề 2"), texts(tests));
        assertEquals(View.VISIBLE, tests.getLayoutManager().findViewByPosition(0).findViewById(R.id.test_finish).getVisibility());
        assertEquals(View.GONE, tests.getLayoutManager().findViewByPosition(1).findViewById(R.id.test_finish).getVisibility());

        // Row 1 (test 25) has no FINISH key, so it gets the notice and no score dialog.
        tapRow(tests, 1);
        DialogFragment notice = dialog(main, "Dialog Info");
        assertTrue(texts(notice.getDialog().getWindow().getDecorView()).contains("Bạn chưa hoàn thành bài thi này!"));
        assertNull(dialog(main, "Dialog Score"));
        // The notice is closed through its guide_start button before the finished row is tapped.
        tap(view(notice, R.id.guide_start));

        // The four numbers are total, listening, reading and writing; the total 27 is 5 + 10 + 12.
        tapRow(tests, 0);
        // Level 3: 2 x 2.5 = 5 and 3 x 3.334 = 10 (cut), plus the writing score.
        assertEquals(Arrays.asList("27", "5", "10", "12"), scores(dialog(main, "Dialog Score")));

        tap(view(dialog(main, "Dialog Score"), R.id.guide_start));
        // The first back leaves the level list for the score screen, and the second goes home.
        main.onBackPressed();
        assertTrue(screen(main) instanceof ScoreFragment);
        main.onBackPressed();
        assertTrue(screen(main) instanceof HomeFragment);
    }

    @Test
    public void aTestFinishedTwiceIsListedAndOpenedAsFinished() {
        MainActivity main = open();
        finished(24, 2, 3, 12);
        // A FINISH of 2 still counts as finished: the row is marked and the score dialog opens
        // without the notice.
        save("TEST_24_FINISH", 2);
        RecyclerView tests = levelTests(main, 3);
        assertEquals(View.VISIBLE, tests.getLayoutManager().findViewByPosition(0).findViewById(R.id.test_finish).getVisibility());
        tapRow(tests, 0);
        assertNull(dialog(main, "Dialog Info"));
        assertEquals(Arrays.asList("27", "5", "10", "12"), scores(dialog(main, "Dialog Score")));
    }

    @Test
    public void eachLevelWeighsRightAnswersByItsOwnRatesAndCutsTheFractions() {
        MainActivity main = open();
        List<String> shown = new ArrayList<>();
        for (int level = 1; level <= 6; level++) {
            // Level L's first test is 18 + 2L: 20, 22, 24, 26, 28 and 30.
            int test = 18 + 2 * level;
            // The same 7 listening and 9 reading right answers and no writing score at every
            // level, so only the rates differ.
            finished(test, 7, 9, 0);
            tapRow(levelTests(main, level), 0);
            // Joined in the order total, listening, reading, writing.
            shown.add(String.join(" ", scores(dialog(main, "Dialog Score"))));
            // Closed each time, so the next level's dialog is the one found under the tag.
            tap(view(dialog(main, "Dialog Score"), R.id.guide_start));
        }
        // 7 and 9 right: x5 x5; x2.86 x4; x2.5 x3.334; x2.223 x2.5; x2.223 x2.223; x2 x2.
        assertEquals(Arrays.asList("80 35 45 0", "56 20 36 0", "47 17 30 0", "37 15 22 0", "35 15 20 0", "32 14 18 0"), shown);
    }

    /** The right and wrong markers of AnswerKeyAdapter, one a row. */
    private static List<String> markers(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            ImageView result = list.getLayoutManager().findViewByPosition(i).findViewById(R.id.answer_key_result);
            // A marker is told apart by the drawable resource its background was created from,
            // read through the Robolectric shadow; any other resource is recorded as ?.
            int res = shadowOf(result.getBackground()).getCreatedFromResId();
            out.add(res == R.drawable.answer_fill_right ? "right" : res == R.drawable.answer_fill_red ? "wrong" : "?");
        }
        return out;
    }

    @Test
    public void theAnswerButtonListsEachPartWithItsMarkersAndOpensTheReviews() {
        MainActivity main = open();
        // One right answer in each of listening and reading. The per-question keys below decide
        // the markers: 1 for right and 0 for wrong.
        finished(24, 1, 1, 6);
        save("TEST_24_LISTEN_QUESTION_0", 1, "TEST_24_LISTEN_QUESTION_1", 0, "TEST_24_READ_QUESTION_0", 0,
                "TEST_24_READ_QUESTION_1", 1, "TEST_24_WRITE_QUESTION_0", 0, "TEST_24_WRITE_QUESTION_1", 1);
        tapRow(levelTests(main, 3), 0);
        tap(view(dialog(main, "Dialog Score"), R.id.answer_key));
        DialogFragment report = dialog(main, "Dialog_Answer");
        RecyclerView listening = (RecyclerView) view(report, R.id.listening_list);
        RecyclerView reading = (RecyclerView) view(report, R.id.reading_list);
        RecyclerView writing = (RecyclerView) view(report, R.id.writing_list);
        // Advances the clock so the report dialog has laid out its lists before rows are read.
        idleFor(500);
        assertEquals(View.VISIBLE, listening.getVisibility());
        assertEquals(Arrays.asList("Câu hỏi 1", "Câu hỏi 2"), texts(listening));
        // Listening question 0 was saved as 1 and question 1 as 0, hence right and then wrong.
        assertEquals(Arrays.asList("right", "wrong"), markers(listening));
        tapRow(listening, 1);
        assertTrue(dialog(main, "Dialog Listening") instanceof AnswerListeningDialogFragment);

        // Switching to the reading tab hides the listening list once the looper has run for 2000
        // ms.
        tap(view(report, R.id.reading));
        idleFor(2000);
        assertEquals(View.GONE, listening.getVisibility());
        assertEquals(Arrays.asList("wrong", "right"), markers(reading));
        tapRow(reading, 0);
        assertTrue(dialog(main, "Dialog Reading") instanceof AnswerReadingDialogFragment);

        tap(view(report, R.id.writing));
        idleFor(2000);
        assertEquals(View.GONE, reading.getVisibility());
        assertEquals(Arrays.asList("wrong", "right"), markers(writing));
        tapRow(writing, 1);
        assertTrue(dialog(main, "Dialog Writing") instanceof AnswerWritingDialogFragment);
    }

    @Test
    public void aTestWithoutWritingHidesTheWritingTab() {
        MainActivity main = open();
        // Opened directly for test 20 with a null second argument; in that case the test expects
        // no writing tab.
        AnswerReportDialogFragment.newInstance("20", null).show(main.getSupportFragmentManager(), "Dialog_Answer");
        idleFor(500);
        DialogFragment report = dialog(main, "Dialog_Answer");
        assertEquals(View.GONE, view(report, R.id.writing).getVisibility());
        // Test 20's report holds five listening rows and five reading rows.
        assertEquals(5, ((RecyclerView) view(report, R.id.listening_list)).getAdapter().getItemCount());
        assertEquals(5, ((RecyclerView) view(report, R.id.reading_list)).getAdapter().getItemCount());
    }
}

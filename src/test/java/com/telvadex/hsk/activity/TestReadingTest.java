package com.telvadex.hsk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.telvadex.hsk.AppTest;
import com.telvadex.hsk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TestReadingTest extends AppTest {
    private MainActivity main;

    /** Opens the reading part the way the listening part hands on to it: level, time left, preferences. */
    private void open(String test, int level, int pos) {
        main = openPart(TestReadingFragment.newInstance(test, pos), test, level, 2400000);
    }

    /** Taps the dot (or finds the view) with this id in child i's answer pattern. */
    private View answer(int i, int id) {
        return find(main, "Answer_tag_" + i).findViewById(id);
    }

    private void type(int i, String text) {
        ((EditText) find(main, "Textbox_" + i)).setText(text);
    }

    private int readRight() {
        return prefs().getInt("TEST_24_READ_RIGHT_ANSWER", 0);
    }

    /** Level 1 (test 20): every reading type shows its pattern, answers are kept, and the last question submits. */
    @Test
    public void readingShowsEachTypeKeepsAnswersAndSubmitsAtLevel1() {
        open("20", 1, 0);
        tap(answer(0, R.id.true_dot_image));
        tap(answer(1, R.id.true_dot_image));
        tap(button(main, R.drawable.btn_next));
        assertTrue(answer(0, R.id.answer_A) instanceof WebView);
        tap(answer(0, R.id.answer_B_dot_image));
        tap(button(main, R.drawable.btn_next));
        assertEquals("A. 三点", ((TextView) answer(0, R.id.answer_A)).getText().toString());
        tap(answer(0, R.id.answer_A_dot_image));
        tap(button(main, R.drawable.btn_next));
        tap(answer(0, R.id.answer_B_dot_image));
        assertEquals(View.VISIBLE, answer(0, R.id.answer_D_dot_image).getVisibility());
        tap(button(main, R.drawable.btn_next));
        assertTrue(texts(main.findViewById(R.id.main_content)).containsAll(Arrays.asList("A. 是", "B. 叫", "C. 喝", "D. 有")));
        tap(find(main, "PREVIOUS_BUTTON"));
        assertEquals(R.drawable.dot_fill, drawn(answer(0, R.id.answer_B_dot_image)));
        tap(button(main, R.drawable.btn_next));
        type(0, "a");
        type(1, " B ");
        type(2, "d");

        tap(button(main, R.drawable.submit));
        DialogFragment confirm = dialog(main, "Dialog confirm");
        assertTrue(texts(confirm.getDialog().getWindow().getDecorView()).contains("Bạn có chắc muốn nộp bài không?"));
        confirm.getDialog().findViewById(R.id.confirm_accept).performClick();
        idle();
        assertEquals(1, prefs().getInt("TEST_20_FINISH", 0));
        assertEquals(6, prefs().getInt("TEST_20_READ_RIGHT_ANSWER", 0));
        tap(dialog(main, "Dialog Info").getDialog().findViewById(R.id.guide_start));
        View score = dialog(main, "Dialog Score").getDialog().getWindow().getDecorView();
        assertEquals("30", ((TextView) score.findViewById(R.id.guide_total_score)).getText().toString());
        assertEquals("30", ((TextView) score.findViewById(R.id.score_reading)).getText().toString());
    }

    /** A right child counts once however often it is graded; changed to wrong it is taken back, for choices and typed answers. */
    @Test
    public void gradingCountsEachRightChildOnceAndTakesBackAChangedOne() {
        open("24", 3, 0);
        tap(answer(0, R.id.answer_B_dot_image));
        tap(button(main, R.drawable.btn_next));
        type(0, " b ");
        type(1, "C");
        tap(button(main, R.drawable.btn_next));
        assertTrue(screen(main) instanceof TestWritingFragment);
        assertEquals(3, readRight());
        assertEquals(1, prefs().getInt("TEST_24_READ_QUESTION_1", 0));

        tap(find(main, "PREVIOUS_BUTTON"));
        assertEquals(" b ", ((EditText) find(main, "Textbox_0")).getText().toString());
        tap(button(main, R.drawable.btn_next));
        assertEquals(3, readRight());

        tap(find(main, "PREVIOUS_BUTTON"));
        type(1, "a");
        tap(button(main, R.drawable.btn_next));
        assertEquals(2, readRight());
        assertEquals(0, prefs().getInt("TEST_24_READ_QUESTION_1", 1));

        tap(find(main, "PREVIOUS_BUTTON"));
        tap(find(main, "PREVIOUS_BUTTON"));
        assertEquals(R.drawable.dot_fill, drawn(answer(0, R.id.answer_B_dot_image)));
        tap(answer(0, R.id.answer_A_dot_image));
        tap(button(main, R.drawable.btn_next));
        assertEquals(1, readRight());
        assertEquals(0, prefs().getInt("TEST_24_READ_QUESTION_0", 1));
    }

    /** A choice left by Previous is graded on the later Next: counted once, and taken back once changed to wrong. */
    @Test
    public void aChoiceLeftByPreviousIsCountedOnceOnTheLaterNext() {
        open("20", 1, 1);
        for (int dot : new int[]{R.id.answer_B_dot_image, R.id.answer_A_dot_image, R.id.answer_B_dot_image}) {
            tap(answer(0, dot));
            tap(find(main, "PREVIOUS_BUTTON"));
            tap(button(main, R.drawable.btn_next));
            tap(button(main, R.drawable.btn_next));
            assertEquals(dot == R.id.answer_B_dot_image ? 1 : 0, prefs().getInt("TEST_20_READ_RIGHT_ANSWER", 0));
            tap(find(main, "PREVIOUS_BUTTON"));
        }
    }

    /** Finish in the save dialog, or the time running out, grades the item on screen. */
    @Test
    public void finishingGradesTheItemOnScreen() {
        open("20", 1, 1);
        tap(answer(0, R.id.answer_B_dot_image));
        main.onBackPressed();
        click(shown(main, "Dialog Save"), R.id.save_finish);
        assertEquals("5", scores(dialog(main, "Dialog Score")).get(2));

        main = openPart(TestReadingFragment.newInstance("24", 0), "24", 3, 5000);
        tap(answer(0, R.id.answer_B_dot_image));
        idleFor(6000);
        tap(shown(main, "Dialog Info").findViewById(R.id.guide_start));
        assertEquals(1, readRight());
    }

    /** Save and quit keeps the answers on screen for when the test is gone on with. */
    @Test
    public void saveAndQuitKeepsTheAnswersOnScreen() {
        open("24", 3, 1);
        type(0, " b ");
        main.onBackPressed();
        click(shown(main, "Dialog Save"), R.id.save_quit);
        open("24", 3, 1);
        assertEquals(" b ", ((EditText) find(main, "Textbox_0")).getText().toString());
    }
}

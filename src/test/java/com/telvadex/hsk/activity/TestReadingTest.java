package com.telvadex.hsk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvadex.hsk.AppTest;
import com.telvadex.hsk.R;
import com.telvadex.hsk.ulti.MySharePreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TestReadingTest extends AppTest {
    private MainActivity main;

    /** Opens the reading part the way the listening part hands on to it: level, time left, preferences. */
    private void open(String test, int level, int pos) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.current_level = level;
        MySharePreferences.preferences = prefs();
        MySharePreferences.editor = prefs().edit();
        MySharePreferences.editor.putInt("TEST_" + test + "_TIME_REMAIN", 2400000).commit();
        main.test_time = 2400000;
        main.showQuangCaoFull(TestReadingFragment.newInstance(test, pos), 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences prefs() {
        return main.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
    }

    private View find(String tag) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewWithTag(tag);
    }

    /** Taps the dot (or finds the view) with this id in child i's answer pattern. */
    private View answer(int i, int id) {
        return find("Answer_tag_" + i).findViewById(id);
    }

    private static int drawn(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    /** The visible navigation button drawn with the given picture (Next and Submit have no tag). */
    private View button(int drawable) {
        ViewGroup content = main.findViewById(R.id.main_content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View v = content.getChildAt(i);
            if (v instanceof ImageView && v.getVisibility() == View.VISIBLE && drawn(v) == drawable) {
                return v;
            }
        }
        throw new AssertionError("no button");
    }

    private void type(int i, String text) {
        ((EditText) find("Textbox_" + i)).setText(text);
    }

    private int readRight() {
        return prefs().getInt("TEST_24_READ_RIGHT_ANSWER", 0);
    }

    private DialogFragment dialog(String tag) {
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Level 1 (test 20): every reading type shows its pattern, answers are kept, and the last question submits. */
    @Test
    public void readingShowsEachTypeKeepsAnswersAndSubmitsAtLevel1() {
        open("20", 1, 0);
        tap(answer(0, R.id.true_dot_image));
        tap(answer(1, R.id.true_dot_image));
        tap(button(R.drawable.btn_next));
        assertTrue(answer(0, R.id.answer_A) instanceof WebView);
        tap(answer(0, R.id.answer_B_dot_image));
        tap(button(R.drawable.btn_next));
        assertEquals("A. 三点", ((TextView) answer(0, R.id.answer_A)).getText().toString());
        tap(answer(0, R.id.answer_A_dot_image));
        tap(button(R.drawable.btn_next));
        tap(answer(0, R.id.answer_B_dot_image));
        assertEquals(View.VISIBLE, answer(0, R.id.answer_D_dot_image).getVisibility());
        tap(button(R.drawable.btn_next));
        assertTrue(texts(main.findViewById(R.id.main_content)).containsAll(Arrays.asList("A. 是", "B. 叫", "C. 喝", "D. 有")));
        tap(find("PREVIOUS_BUTTON"));
        assertEquals(R.drawable.dot_fill, drawn(answer(0, R.id.answer_B_dot_image)));
        tap(button(R.drawable.btn_next));
        type(0, "a");
        type(1, " B ");
        type(2, "d");

        tap(button(R.drawable.submit));
        DialogFragment confirm = dialog("Dialog confirm");
        assertTrue(texts(confirm.getDialog().getWindow().getDecorView()).contains("Bạn có chắc muốn nộp bài không?"));
        confirm.getDialog().findViewById(R.id.confirm_accept).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, prefs().getInt("TEST_20_FINISH", 0));
        assertEquals(6, prefs().getInt("TEST_20_READ_RIGHT_ANSWER", 0));
        tap(dialog("Dialog Info").getDialog().findViewById(R.id.guide_start));
        View score = dialog("Dialog Score").getDialog().getWindow().getDecorView();
        assertEquals("30", ((TextView) score.findViewById(R.id.guide_total_score)).getText().toString());
        assertEquals("30", ((TextView) score.findViewById(R.id.score_reading)).getText().toString());
    }

    /** A right child counts once however often it is graded; changed to wrong it is taken back, for choices and typed answers. */
    @Test
    public void gradingCountsEachRightChildOnceAndTakesBackAChangedOne() {
        open("24", 3, 0);
        tap(answer(0, R.id.answer_B_dot_image));
        tap(button(R.drawable.btn_next));
        type(0, " b ");
        type(1, "C");
        tap(button(R.drawable.btn_next));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TestWritingFragment);
        assertEquals(3, readRight());
        assertEquals(1, prefs().getInt("TEST_24_READ_QUESTION_1", 0));

        tap(find("PREVIOUS_BUTTON"));
        assertEquals(" b ", ((EditText) find("Textbox_0")).getText().toString());
        tap(button(R.drawable.btn_next));
        assertEquals(3, readRight());

        tap(find("PREVIOUS_BUTTON"));
        type(1, "a");
        tap(button(R.drawable.btn_next));
        assertEquals(2, readRight());
        assertEquals(0, prefs().getInt("TEST_24_READ_QUESTION_1", 1));

        tap(find("PREVIOUS_BUTTON"));
        tap(find("PREVIOUS_BUTTON"));
        assertEquals(R.drawable.dot_fill, drawn(answer(0, R.id.answer_B_dot_image)));
        tap(answer(0, R.id.answer_A_dot_image));
        tap(button(R.drawable.btn_next));
        assertEquals(1, readRight());
        assertEquals(0, prefs().getInt("TEST_24_READ_QUESTION_0", 1));
    }
}

/*
 * Tests the answer-review dialogs for listening, reading and writing. Each test stores answers
 * with ScoreTest.save, opens a dialog through show, and reads back the coloured question and
 * option texts, the dots, the typed answers and the explanations. marks turns each "Answer_tag_i"
 * block into one short string, so a whole question group can be compared as a single list. The
 * listening tests configure ShadowMediaPlayer's media info and exceptions to check streaming,
 * seeking, slow loading and release on close. The other tests check where explanation images come
 * from and how the level-six essay tabs switch. AppTest gives every test a fresh DataAdapter and
 * server.
 */
package com.telvadex.hsk.activity;

import static com.telvadex.hsk.activity.ScoreTest.open;
import static com.telvadex.hsk.activity.ScoreTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telvadex.hsk.AppTest;
import com.telvadex.hsk.R;
import com.telvadex.hsk.database.DataAdapter;
import com.telvadex.hsk.ulti.AnalyticsApplication;
import com.telvadex.hsk.ulti.LocalFileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The review dialogs behind the answer report: each question rebuilt with the saved answer marked. */
@RunWith(RobolectricTestRunner.class)
public class AnswerReviewTest extends AppTest {
    /**
     * Expected text colours of a right and a wrong question or option, compared with
     * getCurrentTextColor.
     */
    private static final int GREEN = Color.rgb(76, 175, 80), RED = Color.rgb(244, 67, 54);
    /**
     * The order must match the letters "TFABCD" in marks, since index d of this array is printed
     * as charAt(d).
     */
    private static final int[] DOTS = {R.id.true_dot_image, R.id.false_dot_image, R.id.answer_A_dot_image,
            R.id.answer_B_dot_image, R.id.answer_C_dot_image, R.id.answer_D_dot_image};

    /**
     * The dialog is shown under tag "Review", and the main looper is run so its views exist before
     * the caller reads them.
     */
    private static DialogFragment show(MainActivity main, DialogFragment review) {
        review.show(main.getSupportFragmentManager(), "Review");
        idle();
        return review;
    }

    private static View content(DialogFragment review) {
        return review.getDialog().findViewById(R.id.main_content);
    }

    private static void close(DialogFragment review) {
        // Closing goes through touch events, not performClick, so the close view's touch handling
        // is what gets tested.
        tap(review.getDialog().findViewById(R.id.close));
    }

    /**
     * Each child's marking: a filled dot as "A+" (the right option), a red dot as "A-" (a wrong
     * choice, T/F for true/false), and a typed answer as its verdict and its text colours.
     */
    private static List<String> marks(View content) {
        List<String> out = new ArrayList<>();
        View block;
        // The loop stops at the first missing tag, so it only sees blocks tagged from 0 upward
        // with no gap.
        for (int i = 0; (block = content.findViewWithTag("Answer_tag_" + i)) != null; i++) {
            List<String> mark = new ArrayList<>();
            for (int d = 0; d < DOTS.length; d++) {
                ImageView dot = block.findViewById(DOTS[d]);
                // A dot this block's layout lacks counts as 0 and adds nothing; a true/false
                // block, for example, has no A to D dots.
                int res = dot == null ? 0 : drawn(dot);
                if (res == R.drawable.dot_fill || res == R.drawable.dot_fill_red) {
                    // For example, dot_fill at index 0 gives "T+", and dot_fill_red at index 4
                    // gives "C-"; plain dots add nothing.
                    mark.add("TFABCD".charAt(d) + (res == R.drawable.dot_fill ? "+" : "-"));
                }
            }
            // Short answers sit in text_box and long ones in text_area; both are checked the same
            // way.
            EditText typed = block.findViewById(R.id.text_box) != null ? block.findViewById(R.id.text_box) : block.findViewById(R.id.text_area);
            if (typed != null) {
                // A null key listener means the review field cannot be edited.
                assertNull(typed.getKeyListener());
                // The verdict comes only from the text's opening words; any other text counts as
                // "sai".
                mark.add(typed.getText().toString().startsWith("Bạn đã trả lời đúng") ? "đúng" : "sai");
                Spanned text = typed.getText();
                for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
                    // The mask drops the alpha byte, so each span prints as six hex digits, one
                    // entry per span in span order.
                    mark.add(String.format("#%06x", span.getForegroundColor() & 0xFFFFFF));
                }
            }
            // Marks are joined with spaces, so a question can read, for example, "T- F+".
            out.add(String.join(" ", mark));
        }
        return out;
    }

    /**
     * Depth-first search that returns the first TextView whose text starts with start, or null.
     * Matching a prefix lets a test name a question without its whole text.
     */
    private static TextView text(View root, String start) {
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(start)) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = text(((ViewGroup) root).getChildAt(i), start);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String page(View webView) {
        // The HTML last passed to loadDataWithBaseURL, as the Robolectric shadow recorded it.
        return shadowOf((WebView) webView).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void theListeningReviewMarksTheAnswersExplainsAndPlaysTheQuestionsAudio() {
        // Every source reports a 10000 ms duration and no preparation delay, so playback can begin
        // at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        MainActivity main = open();
        // Selections are 1-based: sub-question one is answered A (1) and is right; sub-question
        // two is answered C (3) where B is right, so question 6 turns red and its explanation says
        // C against B.
        save("TEST_20_LISTEN_QUESTION_2_SELECT_0", 1, "TEST_20_LISTEN_QUESTION_2_SELECT_1", 3);
        AnswerListeningDialogFragment review = (AnswerListeningDialogFragment) show(main, AnswerListeningDialogFragment.newInstance("20", 2, null));
        View content = content(review);

        assertEquals(GREEN, text(content, "5. 他是哪国人").getCurrentTextColor());
        assertEquals(GREEN, text(content, "A. 中国人").getCurrentTextColor());
        assertEquals(RED, text(content, "6. 现在几点").getCurrentTextColor());
        assertEquals(GREEN, text(content, "B. 九点").getCurrentTextColor());
        assertEquals(RED, text(content, "C. 十点").getCurrentTextColor());
        assertTrue(text(content, "Bạn đã chọn: C\nĐáp án đúng: B\nBạn đã trả lời sai.\nLời thoại: 现在九点").isShown());

        // With no downloaded copy, the audio is streamed from the server's audio folder.
        assertEquals(DataSource.toDataSource(AnalyticsApplication.SERVER_URL + "audio/h1d1_l3.mp3"), shadowOf(review.mp).getDataSource());
        assertEquals(R.drawable.sound_on, drawn(review.getDialog().findViewById(R.id.music_status)));
        SeekBar bar = review.getDialog().findViewById(R.id.music_seekbar);
        idleFor(2000);
        // After 2000 of 10000 ms the bar should stand near 20, with a tolerance of one for the
        // update timer's step.
        assertTrue(Math.abs(bar.getProgress() - 20) <= 1);

        // Dragging to 60% of the width must seek the player: its position equals progress × 100,
        // the percentage of the 10000 ms duration, for example 60 → 6000 ms.
        float x = bar.getWidth() * 0.6f, y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        assertTrue(bar.getProgress() > 40);
        assertEquals(bar.getProgress() * 100, review.mp.getCurrentPosition());

        // Kept before closing, so the player's state can still be checked once the dialog is gone.
        MediaPlayer player = review.mp;
        close(review);
        // END means the player was released when the dialog closed.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void theListeningReviewFetchesItsAudioWithoutHoldingUpTheScreen() {
        // A 3000 ms preparation delay, so the dialog has to show before the audio is ready.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 3000));
        MainActivity main = open();
        long start = SystemClock.uptimeMillis();
        AnswerListeningDialogFragment review = (AnswerListeningDialogFragment) show(main, AnswerListeningDialogFragment.newInstance("20", 2, null));
        // The dialog is up while the audio takes its 3 s to load.
        assertTrue(SystemClock.uptimeMillis() - start < 3000);
        // The status icon reads sound_off while preparing and switches to sound_on only after the
        // delay has passed and playback has started.
        assertEquals(R.drawable.sound_off, drawn(review.getDialog().findViewById(R.id.music_status)));
        idleFor(3000);
        assertEquals(R.drawable.sound_on, drawn(review.getDialog().findViewById(R.id.music_status)));
        assertTrue(review.mp.isPlaying());
    }

    @Test
    public void aListeningReviewThatPlaysNothingClosesCleanly() {
        MainActivity main = open();
        // Any attempt to load this question's audio URL fails with an IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(AnalyticsApplication.SERVER_URL + "audio/h1d1_l3.mp3"), new IOException("404"));
        // First the time has run out, so nothing plays; then the question's audio fails to load.
        for (boolean timeUp : new boolean[]{true, false}) {
            // With isFinishTest true the review plays nothing; with false it tries the failing
            // audio.
            main.isFinishTest = timeUp;
            AnswerListeningDialogFragment review = (AnswerListeningDialogFragment) show(main, AnswerListeningDialogFragment.newInstance("20", 2, null));
            MediaPlayer player = review.mp;
            // The player now refuses any call its state does not allow, as the framework's does.
            shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            close(review);
            // Both passes must end released, and with ASSERT set, any call that is not valid in
            // the player's state fails the test.
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }
    }

    @Test
    public void theListeningReviewMarksEachQuestionType() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        MainActivity main = open();
        // One key per sub-question: SELECT values pick an option (1 = A), and TEXTBOX values are
        // typed answers; the padded, mixed-case " ni HAO " is still expected to be marked right.
        save("TEST_20_LISTEN_QUESTION_0_SELECT_0", 1, "TEST_20_LISTEN_QUESTION_0_SELECT_1", 1,
                "TEST_20_LISTEN_QUESTION_1_SELECT_0", 3, "TEST_20_LISTEN_QUESTION_2_SELECT_0", 1,
                "TEST_20_LISTEN_QUESTION_2_SELECT_1", 3, "TEST_20_LISTEN_QUESTION_3_SELECT_0", 4,
                "TEST_20_LISTEN_QUESTION_4_TEXTBOX_0", "谢", "TEST_20_LISTEN_QUESTION_4_TEXTBOX_1", " ni HAO ");
        List<List<String>> marks = new ArrayList<>();
        // Positions 0 to 4 are the five question groups of part 20's listening section, each
        // opened in its own dialog and closed again.
        for (int pos = 0; pos < 5; pos++) {
            DialogFragment review = show(main, AnswerListeningDialogFragment.newInstance("20", pos, null));
            marks.add(marks(content(review)));
            close(review);
        }
        // One inner list per group, in order: true/false, picture choice, two-option choice,
        // single choice, and two typed answers.
        assertEquals(Arrays.asList(Arrays.asList("T+", "T- F+"), Arrays.asList("C+", "A+"), Arrays.asList("A+", "B+ C-"),
                Arrays.asList("B+ D-"), Arrays.asList("sai #ef413d #72bf4a", "đúng #72bf4a")), marks);
    }

    @Test
    public void theReadingReviewMarksEachQuestionType() {
        MainActivity main = open();
        save("TEST_20_READ_QUESTION_0_SELECT_0", 2, "TEST_20_READ_QUESTION_0_SELECT_1", 2,
                "TEST_20_READ_QUESTION_1_SELECT_0", 2, "TEST_20_READ_QUESTION_2_SELECT_0", 2,
                "TEST_20_READ_QUESTION_3_SELECT_0", 2, "TEST_20_READ_QUESTION_4_TEXTBOX_0", "a",
                "TEST_20_READ_QUESTION_4_TEXTBOX_1", "C");
        List<List<String>> marks = new ArrayList<>();
        for (int pos = 0; pos < 5; pos++) {
            DialogFragment review = show(main, AnswerReadingDialogFragment.newInstance("20", pos, null));
            marks.add(marks(content(review)));
            close(review);
        }
        // An answer marked "sai" with a single colour entry has no wrong text shown in red, only
        // the correct answer.
        assertEquals(Arrays.asList(Arrays.asList("T+ F-", "F+"), Arrays.asList("B+"), Arrays.asList("A+ B-"), Arrays.asList("B+"),
                Arrays.asList("đúng #72bf4a", "sai #ef413d #72bf4a", "sai #72bf4a")), marks);
    }

    @Test
    public void theWritingReviewAcceptsAnyListedAlternative() {
        MainActivity main = open();
        save("TEST_24_WRITE_QUESTION_0_TEXTAREA_0", "我买了一本书", "TEST_24_WRITE_QUESTION_0_TEXTAREA_1", "今天很热",
                "TEST_24_WRITE_QUESTION_0_TEXTAREA_4", " 我比哥哥高。");
        // Only textareas 0, 1 and 4 are answered, so entries 2, 3 and 5 of the expected marks are
        // empty answers.
        DialogFragment review = show(main, AnswerWritingDialogFragment.newInstance("24", 0, null));
        // An empty answer has no red text to colour.
        assertEquals(Arrays.asList("đúng #72bf4a", "sai #ef413d #72bf4a", "sai #72bf4a", "sai #72bf4a", "đúng #72bf4a", "sai #72bf4a"),
                marks(content(review)));
        assertEquals(GREEN, text(content(review), "7. 书").getCurrentTextColor());
        assertEquals(RED, text(content(review), "8. 很").getCurrentTextColor());
        // The correct answer lists its accepted alternatives separated by "|".
        assertTrue(text(content(review), "Bạn đã trả lời sai: 今天很热\nĐáp án đúng: 今天天气很热。|今天天气很热\n今天天气很热。 – Hôm nay").isShown());
    }

    @Test
    public void theWritingReviewMarksAThreePictureChoice() {
        // test 25 gets a writing question choosing among three pictures, in this test's copy of the data
        DataAdapter.getInstance(RuntimeEnvironment.getApplication());
        // getInstance has already copied the database file, so rows written here are what the app
        // reads for this test.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("hsk.sqlite").getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
        String insert = "INSERT INTO cauhoi (id, stt, dang_cau_hoi, danh_muc, cau_hoi, a, b, c, dap_an, cau_hoi_cha) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // Row 900 is a parent group with no parent of its own; row 901 points to it by "900", and
        // its three options are image file names with B as the answer.
        db.execSQL(insert, new Object[]{900, 0, 14, 25, "<p>看图，选择。</p>", "", "", "", "", ""});
        db.execSQL(insert, new Object[]{901, 4, 5, 25, "他坐什么去公司？", "h3_bike.jpg", "h3_bus.jpg", "h1_taxi.jpg", "B", "900"});
        db.close();
        MainActivity main = open();
        // Choosing option 3 (C) against answer B gives "B+ C-".
        save("TEST_25_WRITE_QUESTION_1_SELECT_0", 3);
        assertEquals(Arrays.asList("B+ C-"), marks(content(show(main, AnswerWritingDialogFragment.newInstance("25", 1, null)))));
    }

    private static String imageSource(String page) {
        // Captures the first single-quoted img src; the assertion prints the page when none is
        // found.
        Matcher m = Pattern.compile("<img src='([^']*)'").matcher(page);
        assertTrue(page, m.find());
        return m.group(1);
    }

    @Test
    public void explanationImagesComeFromTheServerOrTheDownloadedFile() throws Exception {
        MainActivity main = open();
        save("TEST_20_READ_QUESTION_1_SELECT_0", 2);
        DialogFragment review = show(main, AnswerReadingDialogFragment.newInstance("20", 1, null));
        // Without a downloaded file, the explanation image is loaded from the server URL.
        String page = page(content(review).findViewById(R.id.giai_thich_webview));
        assertTrue(page.contains("Bạn đã chọn: B<br/>Đáp án đúng: B<br/>Bạn đã trả lời đúng.<br/>我喜欢看书。"));
        assertEquals(AnalyticsApplication.SERVER_URL + "images/h1_book.jpg", imageSource(page));
        close(review);

        File image = new File(media(), "h1_book.jpg");
        image.getParentFile().mkdirs();
        // Once the file exists in the media folder, the image src becomes a content URI built from
        // the authority and the file's absolute path.
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        review = show(main, AnswerReadingDialogFragment.newInstance("20", 1, null));
        assertEquals("content://com.telvadex.hsk" + image.getPath(), imageSource(page(content(review).findViewById(R.id.giai_thich_webview))));
        // The authority must resolve to LocalFileProvider, or the WebView could not open that URI.
        assertEquals(LocalFileProvider.class.getName(), main.getPackageManager().resolveContentProvider("com.telvadex.hsk", 0).name);
    }

    @Test
    public void theLevelSixEssayShowsTheAnswerOrTheModelByTab() {
        MainActivity main = open();
        // The level-six essay is stored under one special key, not per question.
        save("TEST_30_ANSWER_TEXTAREA_SPECIAL", "小明喜欢画画，后来成了画家。");
        DialogFragment review = show(main, AnswerWritingDialogFragment.newInstance("30", 0, null));
        View paragraph = review.getDialog().findViewById(R.id.text_paragraph);
        assertTrue(page(paragraph).contains("小明喜欢画画，后来成了画家。"));

        TextView model = review.getDialog().findViewById(R.id.button_2);
        // button_2 loads the model essay and turns its own label white; button_1 brings back the
        // saved answer and turns that label black again.
        tap(model);
        assertTrue(page(paragraph).contains("兴趣是最好的老师"));
        assertEquals(Color.WHITE, model.getCurrentTextColor());

        tap(review.getDialog().findViewById(R.id.button_1));
        assertTrue(page(paragraph).contains("小明喜欢画画，后来成了画家。"));
        assertEquals(Color.BLACK, model.getCurrentTextColor());
    }
}

/*
 * Drives MainActivity's vocabulary screens under Robolectric. Each test builds the activity, opens
 * a level by tapping the home vocabulary entry and then a level card, and checks the action-bar
 * title, the page title, the word rows and the analytics trail. Paging is checked on level 1,
 * whose words run by stt from 1 to 38. That gives a first page of 1 to 25 and a second of 26 to
 * 38, and taps past either end must change nothing and add no tracker hits.
 */
package com.telvadex.hsk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.telvadex.hsk.AppTest;
import com.telvadex.hsk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VocabularyTest extends AppTest {
    /**
     * Indexed by level minus one, like TITLES, so index 0 is level 1 in both arrays and their
     * orders must stay matched.
     */
    private static final int[] CARDS = {R.id.vocab_level_1_card, R.id.vocab_level_2_card, R.id.vocab_level_3_card,
            R.id.vocab_level_4_card, R.id.vocab_level_5_card, R.id.vocab_level_6_card};
    private static final int[] TITLES = {R.string.level_1, R.string.level_2, R.string.level_3,
            R.string.level_4, R.string.level_5, R.string.level_6};

    /**
     * Assigned at the start of each test; every helper reads it, so none may run before the
     * activity is built.
     */
    private MainActivity main;

    /**
     * Assumes the home screen is showing. Level is 1-based, so level 1 taps CARDS[0], while 0 or 7
     * would throw ArrayIndexOutOfBoundsException.
     */
    private VocabularyLevelFragment openLevel(int level) {
        main.findViewById(R.id.home_vocab).performClick();
        tap(screen(main).getView().findViewById(CARDS[level - 1]));
        return (VocabularyLevelFragment) screen(main);
    }

    private String page(Fragment level) {
        return ((TextView) level.getView().findViewById(R.id.page_title)).getText().toString();
    }

    /** The stt of every word the page holds, first to last. */
    private List<String> words(Fragment level) {
        RecyclerView list = level.getView().findViewById(R.id.vocabulary_recycleview);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Binds every adapter position into a fresh holder of view type 0 rather than reading
            // laid-out children, so rows off screen are counted too; for 25 items it binds
            // positions 0 to 24.
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(row, i);
            out.add(((TextView) row.itemView.findViewById(R.id.word_stt)).getText().toString());
        }
        return out;
    }

    /**
     * Inclusive at both ends: stt(26, 38) gives the 13 strings "26" to "38", and from greater than
     * to gives an empty list.
     */
    private static List<String> stt(int from, int to) {
        List<String> out = new ArrayList<>();
        for (int i = from; i <= to; i++) {
            out.add(String.valueOf(i));
        }
        return out;
    }

    @Test
    public void levelOneShowsItsWordsAPageAtATime() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        VocabularyLevelFragment level = openLevel(1);
        assertEquals(main.getString(R.string.level_1), main.actionBarTitle.getText().toString());
        assertEquals("1 - 25", page(level));
        RecyclerView list = level.getView().findViewById(R.id.vocabulary_recycleview);
        // getChildAt(0) is the first laid-out row, so this only checks the top word of the page.
        assertEquals(List.of("1", "爱", "ài", "yêu", "Động từ"), texts(list.getChildAt(0)));

        tap(level.getView().findViewById(R.id.button_next));
        assertEquals("26 - 50", page(level));
        tap(level.getView().findViewById(R.id.button_back));
        assertEquals("1 - 25", page(level));

        // The toolbar back and the system back each step back one screen, from level to vocabulary
        // and then to home.
        toolbarBack(main);
        assertTrue(screen(main) instanceof VocabularyFragment);
        main.onBackPressed();
        assertTrue(screen(main) instanceof HomeFragment);
        // Every screen shown logs its name, and every tap logs screen/action, so coming back to a
        // screen logs its name again.
        assertEquals(List.of("Home Screen", "Home Screen/Vocabulary", "Vocabulary Screen", "Vocabulary Screen/Level 1",
                "Vocabulary Level Screen", "Vocabulary Level Screen/View Next Page", "Vocabulary Level Screen/View Pre Page",
                "Vocabulary Level Screen/Back", "Vocabulary Screen", "Vocabulary Screen/Back", "Home Screen"), events());
    }

    /** Pages are words pos+1 .. pos+25; back on the first page changes nothing and sends nothing. */
    @Test
    public void pagesStartAtWordOneAndBackStopsOnTheFirst() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        VocabularyLevelFragment level = openLevel(1);
        assertEquals(stt(1, 25), words(level));
        // Counting hits just before the tap keeps hits from setup and navigation out of the
        // comparison.
        int sent = MainActivity.mTracker.hits.size();
        tap(level.getView().findViewById(R.id.button_back));
        assertEquals("1 - 25", page(level));
        assertEquals(stt(1, 25), words(level));
        assertEquals(sent, MainActivity.mTracker.hits.size());

        tap(level.getView().findViewById(R.id.button_next));
        // The second page holds only 13 words, although its title still reads 26 - 50.
        assertEquals(stt(26, 38), words(level));
        tap(level.getView().findViewById(R.id.button_back));
        assertEquals(stt(1, 25), words(level));
    }

    /** Next on the last page changes nothing and sends nothing. */
    @Test
    public void nextStopsOnTheLastPage() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        VocabularyLevelFragment level = openLevel(1);
        tap(level.getView().findViewById(R.id.button_next));
        // Counted after the first next, so only the second tap, made on the last page, is
        // measured.
        int sent = MainActivity.mTracker.hits.size();
        tap(level.getView().findViewById(R.id.button_next));
        assertEquals("26 - 50", page(level));
        assertEquals(stt(26, 38), words(level));
        assertEquals(sent, MainActivity.mTracker.hits.size());
    }

    /** Each card opens its own level's words under its own title. */
    @Test
    public void eachCardOpensItsLevel() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Top word of each level's first page, indexed by level minus one.
        String[] first = {"爱", "帮助", "阿姨", "爱情", "爱护", "挨"};
        for (int i = 1; i <= 6; i++) {
            VocabularyLevelFragment level = openLevel(i);
            assertEquals(main.getString(TITLES[i - 1]), main.actionBarTitle.getText().toString());
            RecyclerView list = level.getView().findViewById(R.id.vocabulary_recycleview);
            assertEquals(first[i - 1], texts(list.getChildAt(0)).get(1));
            // Second to last because showing the level screen logs one more event after the card
            // tap, as the trail in the first test shows.
            assertEquals("Vocabulary Screen/Level " + i, events().get(events().size() - 2));
            // Two back presses lead from the level screen back to home, where the next openLevel
            // must start.
            main.onBackPressed();
            screen(main);
            main.onBackPressed();
            screen(main);
        }
    }
}

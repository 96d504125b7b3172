/*
 * Tests the intro article list opened from the home screen. It checks the list's titles, opening
 * an article in a WebView, sharing it through a chooser intent, returning with the tapped row
 * highlighted and the scroll restored, and the tracker hits recorded along the way.
 */
package com.telvadex.hsk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import com.telvadex.hsk.AppTest;
import com.telvadex.hsk.R;
import com.telvadex.hsk.ulti.AnalyticsApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IntroTest extends AppTest {
    /**
     * Background colour of the highlighted row; selected compares each row's ColorDrawable against
     * it.
     */
    private static final int SELECTED = Color.rgb(251, 190, 169);

    private MainActivity main;

    /**
     * The intro screen's root view is the RecyclerView itself.
     */
    private RecyclerView openList() {
        main.findViewById(R.id.home_intro).performClick();
        return (RecyclerView) ((IntroFragment) screen(main)).getView();
    }

    /**
     * Only attached children are scanned, so a highlighted row scrolled out of view is not
     * reported. Each row's background must be a ColorDrawable, or the cast fails.
     */
    private List<Integer> selected(RecyclerView list) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((ColorDrawable) row.getBackground()).getColor() == SELECTED) {
                out.add(list.getChildAdapterPosition(row));
            }
        }
        return out;
    }

    @Test
    public void readsAnArticleSharesItAndComesBackToItsRow() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = openList();
        assertEquals(List.of("Giới thiệu kỳ thi HSK", "Cấu trúc đề thi HSK các cấp", "Mẹo làm bài phần Nghe"), texts(list));

        tapRow(list, 0);
        IntroDetailFragment detail = (IntroDetailFragment) screen(main);
        assertEquals("Giới thiệu kỳ thi HSK", main.actionBarTitle.getText().toString());
        String page = shadowOf((WebView) detail.getView()).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("<img src='" + AnalyticsApplication.SERVER_URL + "images/news_hsk.jpg'"));
        assertTrue(page.contains("Kỳ thi có 6 cấp"));

        MenuItem share = main.mToolbar.getMenu().findItem(R.id.action_share);
        assertTrue(share.isVisible());
        // Sends the share item through the menu dispatch path, as a toolbar tap would.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, share);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text has the title on its own line and the body with its HTML tags stripped.
        assertTrue(text.contains("\nGiới thiệu kỳ thi HSK\n") && text.contains("Kỳ thi có 6 cấp") && !text.contains("<p>"));

        main.onBackPressed();
        list = (RecyclerView) ((IntroFragment) screen(main)).getView();
        // Going back builds a new list, and row 0 comes back highlighted.
        assertEquals(List.of(0), selected(list));

        toolbarBack(main);
        assertTrue(screen(main) instanceof HomeFragment);
        // Screen names and Category/Label events in the order the tracker received them.
        assertEquals(List.of("Home Screen", "Home Screen/Intro", "Intro Screen", "Intro Screen/Giới thiệu kỳ thi HSK",
                "Intro Detail Screen", "Intro Detail Screen/Share button", "Intro Detail Screen/Back", "Intro Screen",
                "Intro Screen/Back", "Home Screen"), events());
    }

    /** The list comes back scrolled as it was when a row was tapped, or to the tapped last row; leaving it forgets both. */
    @Test
    @Config(qualifiers = "h160dp")
    public void returnRestoresTheScrollUntilTheListIsLeft() {
        // The h160dp qualifier makes the screen short, so the list scrolls and the restored offset
        // can be checked.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = openList();
        // Scrolling by 80 px leaves row 1 first and partly above the top edge, so its top is
        // negative.
        list.scrollBy(0, 80);
        LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
        int top = rows.findViewByPosition(1).getTop();
        assertEquals(1, rows.findFirstVisibleItemPosition());
        assertTrue(top < 0);

        tapRow(list, 1);
        screen(main);
        main.onBackPressed();
        list = (RecyclerView) screen(main).getView();
        rows = (LinearLayoutManager) list.getLayoutManager();
        assertEquals(1, rows.findFirstVisibleItemPosition());
        // The exact pixel offset of row 1 is restored, not just the first visible row.
        assertEquals(top, rows.findViewByPosition(1).getTop());
        assertEquals(List.of(1), selected(list));

        list.scrollBy(0, 200);
        tapRow(list, 2);
        screen(main);
        main.onBackPressed();
        list = (RecyclerView) screen(main).getView();
        // Moves the clock on so that any posted scroll to the tapped last row has time to run.
        idleFor(1000);
        assertEquals(2, ((LinearLayoutManager) list.getLayoutManager()).findLastCompletelyVisibleItemPosition());
        assertEquals(List.of(2), selected(list));

        // Leaving the list for home and reopening it clears the highlight and starts again at the
        // top.
        main.onBackPressed();
        screen(main);
        list = openList();
        assertEquals(List.of(), selected(list));
        assertEquals(0, list.getLayoutManager().findViewByPosition(0).getTop());
    }
}

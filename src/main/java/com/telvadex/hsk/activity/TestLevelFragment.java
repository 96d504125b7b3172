/*
 * Shows six level cards that each open a TestFragment for levels 1 to 6, and sets up the host
 * activity's toolbar and menu for this screen. Each card's touch listener dims the card while it
 * is pressed. On release it records the level in the static MainActivity.current_level, hands a
 * new TestFragment to showQuangCaoFull and sends an analytics event. The toolbar's back icon leads
 * through onOptionsItemSelected to onBack, which hands a HomeFragment to the same showQuangCaoFull
 * call. Each call casts getActivity() to MainActivity, so this fragment must be hosted by
 * MainActivity.
 */
package com.telvadex.hsk.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.telvadex.hsk.R;
import com.telvadex.hsk.ulti.GoogleAnalytic;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link TestLevelFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TestLevelFragment extends Fragment {

    /**
     * Keys under which newInstance stores its two strings in the arguments Bundle; onCreate reads
     * them back under the same keys.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Filled from the arguments in onCreate; they stay null when the fragment was built through
     * the empty constructor instead of newInstance.
     */
    private String mParam1;
    private String mParam2;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them, for
     * example after a configuration change, which is why values travel through setArguments rather
     * than constructor parameters.
     */
    public TestLevelFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself; attaching it here as well would give the view two parents and fail.
        View view =  inflater.inflate(R.layout.fragment_test_level, container, false);
        // Each lookup is cast and used without a null check, so fragment_test_level must contain
        // all six card ids or the setOnTouchListener calls below throw.
        CardView testLevel1 = (CardView) view.findViewById(R.id.test_level_1_card);
        CardView testLevel2 = (CardView) view.findViewById(R.id.test_level_2_card);
        CardView testLevel3 = (CardView) view.findViewById(R.id.test_level_3_card);
        CardView testLevel4 = (CardView) view.findViewById(R.id.test_level_4_card);
        CardView testLevel5 = (CardView) view.findViewById(R.id.test_level_5_card);
        CardView testLevel6 = (CardView) view.findViewById(R.id.test_level_6_card);
        // The six listeners differ only in the level number. Returning true on ACTION_DOWN claims
        // the gesture, so this card keeps receiving its later events until UP or CANCEL.
        testLevel1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Half opacity is the pressed feedback; both the UP and CANCEL branches
                        // set it back to 1.
                        v.setAlpha(0.5f);
                        return true;
                    }
                    // UP is delivered here even when the finger slid off the card before lifting,
                    // because this view owns the gesture, so that release still opens the level.
                    case MotionEvent.ACTION_UP: {
                        v.setAlpha(1f);
                        TestFragment fragment = TestFragment.newInstance(1);
                        // Static field on MainActivity holding the level of the last card
                        // released, 1 in this branch.
                        MainActivity.current_level = 1;
                        ((MainActivity) getActivity()).showQuangCaoFull(fragment, 1);
                        //Google Analytic
                        GoogleAnalytic.sendActiontracker(MainActivity.mTracker,"Test Level Screen","Press button","Test Level 1");
                        return true;
                    }
                    // A parent such as a scrolling container took over the gesture; the alpha is
                    // restored and no level opens.
                    case MotionEvent.ACTION_CANCEL: {
                        v.setAlpha(1f);
                        return false;
                    }
                }
                // MOVE and any other actions are consumed without effect, which keeps this card
                // the gesture's target until it ends.
                return true;
            }
        });
        testLevel2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        v.setAlpha(0.5f);
                        return true;
                    }
                    case MotionEvent.ACTION_UP: {
                        v.setAlpha(1f);
                        TestFragment fragment = TestFragment.newInstance(2);
                        ((MainActivity) getActivity()).showQuangCaoFull(fragment, 1);
                        // Same flow as level 1 with level 2, except that current_level is written
                        // after showQuangCaoFull returns rather than before; levels 3 to 6 follow
                        // this order too.
                        MainActivity.current_level = 2;
                        //Google Analytic
                        GoogleAnalytic.sendActiontracker(MainActivity.mTracker,"Test Level Screen","Press button","Test Level 2");
                        return true;
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        v.setAlpha(1f);
                        return false;
                    }
                }
                return true;
            }
        });
        testLevel3.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        v.setAlpha(0.5f);
                        return true;
                    }
                    case MotionEvent.ACTION_UP: {
                        v.setAlpha(1f);
                        TestFragment fragment = TestFragment.newInstance(3);
                        ((MainActivity) getActivity()).showQuangCaoFull(fragment, 1);
                        MainActivity.current_level = 3;
                        //Google Analytic
                        GoogleAnalytic.sendActiontracker(MainActivity.mTracker,"Test Level Screen","Press button","Test Level 3");
                        return true;
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        v.setAlpha(1f);
                        return false;
                    }
                }
                return true;
            }
        });
        testLevel4.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        v.setAlpha(0.5f);
                        return true;
                    }
                    case MotionEvent.ACTION_UP: {
                        v.setAlpha(1f);
                        TestFragment fragment = TestFragment.newInstance(4);
                        ((MainActivity) getActivity()).showQuangCaoFull(fragment, 1);
                        MainActivity.current_level = 4;
                        //Google Analytic
                        GoogleAnalytic.sendActiontracker(MainActivity.mTracker,"Test Level Screen","Press button","Test Level 4");
                        return true;
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        v.setAlpha(1f);
                        return false;
                    }
                }
                return true;
            }
        });
        testLevel5.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        v.setAlpha(0.5f);
                        return true;
                    }
                    case MotionEvent.ACTION_UP: {
                        v.setAlpha(1f);
                        TestFragment fragment = TestFragment.newInstance(5);
                        ((MainActivity) getActivity()).showQuangCaoFull(fragment, 1);
                        MainActivity.current_level = 5;
                        //Google Analytic
                        GoogleAnalytic.sendActiontracker(MainActivity.mTracker,"Test Level Screen","Press button","Test Level 5");
                        return true;
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        v.setAlpha(1f);
                        return false;
                    }
                }
                return true;
            }
        });
        testLevel6.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        v.setAlpha(0.5f);
                        return true;
                    }
                    case MotionEvent.ACTION_UP: {
                        v.setAlpha(1f);
                        TestFragment fragment = TestFragment.newInstance(6);
                        ((MainActivity) getActivity()).showQuangCaoFull(fragment, 1);
                        MainActivity.current_level = 6;
                        //Google Analytic
                        GoogleAnalytic.sendActiontracker(MainActivity.mTracker,"Test Level Screen","Press button","Test Level 6");
                        return true;
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        v.setAlpha(1f);
                        return false;
                    }
                }
                return true;
            }
        });
        // setHasOptionsMenu(true) makes the host call onCreateOptionsMenu and onPrepareOptionsMenu
        // below. The toolbar calls that follow reach into MainActivity's public views. The
        // navigation icon set last is the button whose clicks arrive as android.R.id.home in
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
        ((MainActivity) getActivity()).getSupportActionBar().show();
        ((MainActivity) getActivity()).mToolbar.setBackgroundColor(Color.rgb(249, 166, 26));
        ((MainActivity) getActivity()).actionBarTitle.setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).actionBarTitle.setTextColor(Color.WHITE);
        ((MainActivity) getActivity()).actionBarTitle.setText(getString(R.string.test_2));
        ((MainActivity) getActivity()).actionBarTitleImage.setVisibility(View.INVISIBLE);
        ((MainActivity) getActivity()).actionBarIconImage.setVisibility(View.GONE);
        ((MainActivity) getActivity()).mToolbar.setNavigationIcon(R.drawable.ic_action_back);
        return view;
    }

    /**
     * Places both strings in the arguments Bundle, which the framework keeps and restores when it
     * recreates the fragment, unlike ordinary fields.
     */
    public static TestLevelFragment newInstance(String param1, String param2) {
        TestLevelFragment fragment = new TestLevelFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null when the fragment came from the constructor instead of
        // newInstance; both fields are then left null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Reuses the activity's main menu resource; onPrepareOptionsMenu then decides which of its
        // items this screen shows.
        inflater.inflate(R.menu.menu_main, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // findItem returns null for an id that is not in the menu, so all four ids must exist in
        // menu_main; only action_none stays visible here.
        menu.findItem(R.id.action_setup).setVisible(false);
        menu.findItem(R.id.action_list).setVisible(false);
        menu.findItem(R.id.action_share).setVisible(false);
        menu.findItem(R.id.action_none).setVisible(true);
    }

    /**
     * Hands a fresh HomeFragment to the same showQuangCaoFull call the cards use, here passing 2
     * as the second argument instead of 1.
     */
    public void onBack () {
        HomeFragment fragment = new HomeFragment();
        ((MainActivity) getActivity()).showQuangCaoFull(fragment, 2);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the navigation button given the back icon in onCreateView.
        // action_settings and action_setup are reported as handled but do nothing; returning true
        // ends dispatch, and any other item goes to the superclass.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }
        if (id == android.R.id.home) {
            onBack();
            return true;
        }
        if(id == R.id.action_setup) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

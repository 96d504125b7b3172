/*
 * Shows six level cards; when a tap on one is released, it builds a VocabularyLevelFragment for
 * that level, passes it to the hosting MainActivity through showQuangCaoFull and logs an analytics
 * event. Every card uses the same touch pattern: it dims on press and restores on release or
 * cancel. onCreateView also restyles the shared toolbar and title views owned by MainActivity, so
 * the host must be a MainActivity or the casts throw. The toolbar Home button leads to onBack,
 * which sends a new HomeFragment the same way, and onResume reports the screen name each time the
 * fragment resumes.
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

public class VocabularyFragment extends Fragment {

    /**
     * Bundle keys under which newInstance stores its two strings and onCreate reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;

    /**
     * An empty public constructor is required because the framework recreates fragments
     * reflectively, so any values must travel through the argument Bundle instead.
     */
    public VocabularyFragment() {

    }


    /**
     * Packs both strings into the argument Bundle, which the framework keeps when it recreates the
     * fragment, unlike constructor parameters.
     */
    public static VocabularyFragment newInstance(String param1, String param2) {
        VocabularyFragment fragment = new VocabularyFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment is built with the plain constructor, as
        // VocabularyLevelFragment.onBack does, and the two fields then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_vocabulary, container, false);
        // The findViewById results are used without null checks, so the inflated layout must
        // contain all six card ids or the setOnTouchListener calls below throw.
        CardView level_1_card = (CardView) view.findViewById(R.id.vocab_level_1_card);
        CardView level_2_card = (CardView) view.findViewById(R.id.vocab_level_2_card);
        CardView level_3_card = (CardView) view.findViewById(R.id.vocab_level_3_card);
        CardView level_4_card = (CardView) view.findViewById(R.id.vocab_level_4_card);
        CardView level_5_card = (CardView) view.findViewById(R.id.vocab_level_5_card);
        CardView level_6_card = (CardView) view.findViewById(R.id.vocab_level_6_card);

        // Returning true on ACTION_DOWN claims the gesture, so this listener also receives the
        // later ACTION_UP. The dimming to 0.5 is the only press feedback, since no click listener
        // is set. The other five cards repeat this listener and change only the level number and
        // the analytics label.
        level_1_card.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.5f);
                        return  true;
                    case MotionEvent.ACTION_UP:
                        v.setAlpha(1f);
                        // The level number goes into the new fragment's arguments. Showing it is
                        // left to the activity, and every level passes the same second argument,
                        // 1.
                        VocabularyLevelFragment levelFragment = VocabularyLevelFragment.newInstance(1);
                        ((MainActivity) getActivity()).showQuangCaoFull(levelFragment,1);
                        GoogleAnalytic.sendActiontracker(MainActivity.mTracker,"Vocabulary Screen","Press button","Level 1");
                        return true;
                    // A cancel, such as a parent taking over the gesture to scroll, only undoes
                    // the dimming and opens nothing.
                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(1f);
                        return false;
                }
                // Other actions such as ACTION_MOVE are consumed without change, so the card stays
                // dimmed until release or cancel.
                return true;
            }
        });

        // Same handler as level 1, except that it opens level 2 and logs "Level 2".
        level_2_card.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.5f);
                        return  true;
                    case MotionEvent.ACTION_UP:
                        v.setAlpha(1f);
                        VocabularyLevelFragment levelFragment = VocabularyLevelFragment.newInstance(2);
                        ((MainActivity) getActivity()).showQuangCaoFull(levelFragment,1);
                        GoogleAnalytic.sendActiontracker(MainActivity.mTracker,"Vocabulary Screen","Press button","Level 2");
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(1f);
                        return false;
                }
                return true;
            }
        });


        level_3_card.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.5f);
                        return  true;
                    case MotionEvent.ACTION_UP:
                        v.setAlpha(1f);
                        VocabularyLevelFragment levelFragment = VocabularyLevelFragment.newInstance(3);
                        ((MainActivity) getActivity()).showQuangCaoFull(levelFragment,1);
                        GoogleAnalytic.sendActiontracker(MainActivity.mTracker,"Vocabulary Screen","Press button","Level 3");
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(1f);
                        return false;
                }
                return true;
            }
        });


        level_4_card.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.5f);
                        return  true;
                    case MotionEvent.ACTION_UP:
                        v.setAlpha(1f);
                        VocabularyLevelFragment levelFragment = VocabularyLevelFragment.newInstance(4);
                        ((MainActivity) getActivity()).showQuangCaoFull(levelFragment,1);
                        GoogleAnalytic.sendActiontracker(MainActivity.mTracker,"Vocabulary Screen","Press button","Level 4");
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(1f);
                        return false;
                }
                return true;
            }
        });


        level_5_card.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.5f);
                        return  true;
                    case MotionEvent.ACTION_UP:
                        v.setAlpha(1f);
                        VocabularyLevelFragment levelFragment = VocabularyLevelFragment.newInstance(5);
                        ((MainActivity) getActivity()).showQuangCaoFull(levelFragment,1);
                        GoogleAnalytic.sendActiontracker(MainActivity.mTracker,"Vocabulary Screen","Press button","Level 5");
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(1f);
                        return false;
                }
                return true;
            }
        });


        level_6_card.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.5f);
                        return  true;
                    case MotionEvent.ACTION_UP:
                        v.setAlpha(1f);

                        // Level 6 follows the same path: it creates the fragment, hands it over
                        // with 1 and then logs the label.
                        VocabularyLevelFragment levelFragment = VocabularyLevelFragment.newInstance(6);
                        ((MainActivity) getActivity()).showQuangCaoFull(levelFragment,1);
                        GoogleAnalytic.sendActiontracker(MainActivity.mTracker,"Vocabulary Screen","Press button","Level 6");
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(1f);
                        return false;
                }
                return true;
            }
        });

        // setHasOptionsMenu makes the framework call onCreateOptionsMenu and onPrepareOptionsMenu
        // below. The toolbar changes that follow rewrite views shared by the activity each time
        // this view is created, replacing whatever the previous screen set.
        setHasOptionsMenu(true);
        ((MainActivity) getActivity()).getSupportActionBar().show();

        ((MainActivity) getActivity()).mToolbar.setBackgroundColor(Color.rgb(54, 163, 220));
        ((MainActivity) getActivity()).actionBarTitle.setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).actionBarTitle.setTextColor(Color.WHITE);
        ((MainActivity) getActivity()).actionBarTitle.setText(getString(R.string.vocab));
        ((MainActivity) getActivity()).actionBarTitleImage.setVisibility(View.INVISIBLE);
        ((MainActivity) getActivity()).actionBarIconImage.setVisibility(View.GONE);
        ((MainActivity) getActivity()).mToolbar.setNavigationIcon(R.drawable.ic_action_back);
        return view;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the shared main menu, and onPrepareOptionsMenu then decides which of its items
        // stay visible.
        inflater.inflate(R.menu.menu_main, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // The findItem results are used directly, so menu_main must define all four ids or
        // setVisible throws.
        final MenuItem setup_item = menu.findItem(R.id.action_setup);
        setup_item.setVisible(false);


        final MenuItem action_list_item = menu.findItem(R.id.action_list);
        action_list_item.setVisible(false);

        final MenuItem action_share = menu.findItem(R.id.action_share);
        action_share.setVisible(false);

        // Of these four items, only action_none is left visible.
        final MenuItem action_none = menu.findItem(R.id.action_none);
        action_none.setVisible(true);
    }

    /**
     * Reached from the toolbar Home button. It logs the press, then asks the activity to show a
     * new HomeFragment with 2 as the second argument, unlike the 1 passed when a level is opened.
     */
    public void onBack () {
        GoogleAnalytic.sendActiontracker(MainActivity.mTracker,"Vocabulary Screen","Press Button","Back");

        HomeFragment fragment = new HomeFragment();
        ((MainActivity) getActivity()).showQuangCaoFull(fragment,2);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        final int id = item.getItemId();
        // Settings and setup are consumed without any action, Home calls onBack, and any other id
        // goes to the superclass.
        if (id == R.id.action_settings) {
            return true;
        } else if (id == android.R.id.home) {
            onBack();
            return true;
        }else if (id == R.id.action_setup) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sent on every resume, so coming back to this screen logs it again.
        GoogleAnalytic.sendScreenName(MainActivity.mTracker,"Vocabulary Screen");
    }

}

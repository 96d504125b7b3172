/*
 * Builds the home screen, where five tiles each open another screen through MainActivity's
 * fragment swap, and resets the shared toolbar that other screens restyle. onCreateView inflates
 * the layout, wires each tile through open, then sets the activity's toolbar colour, title and
 * icons. It casts getActivity() to MainActivity, so it works only inside that activity. Each tap
 * also logs an analytics event with the static tracker that MainActivity fills in its onCreate.
 */
package com.telvadex.hsk.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvadex.hsk.R;
import com.telvadex.hsk.ulti.GoogleAnalytic;

/**
 * Trang chính: lối vào giới thiệu, thi thử, điểm, từ vựng và cài đặt.
 */
public class HomeFragment extends Fragment {

    public HomeFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        open(view, R.id.home_intro, new IntroFragment(), "Intro");
        open(view, R.id.home_test, new TestLevelFragment(), "Test");
        open(view, R.id.home_score, new ScoreFragment(), "Score");
        open(view, R.id.home_vocab, new VocabularyFragment(), "Vocabulary");
        open(view, R.id.home_setting, new SettingFragment(), "Setting");

        ((MainActivity) getActivity()).getSupportActionBar().show();
        ((MainActivity) getActivity()).mToolbar.setBackgroundColor(Color.rgb(54, 163, 220));
        ((MainActivity) getActivity()).mToolbar.setNavigationIcon(null);
        ((MainActivity) getActivity()).actionBarTitle.setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).actionBarTitle.setTextColor(Color.WHITE);
        ((MainActivity) getActivity()).actionBarTitle.setText(getString(R.string.app_name));
        ((MainActivity) getActivity()).actionBarTitleImage.setVisibility(View.INVISIBLE);
        ((MainActivity) getActivity()).actionBarIconImage.setVisibility(View.GONE);
        return view;
    }

    /**
     * The target fragment is created once in onCreateView, and every tap on that tile reuses the
     * same instance. The label only names the analytics event.
     */
    private void open(View view, int id, final Fragment fragment, final String label) {
        view.findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).showQuangCaoFull(fragment, 1);
                GoogleAnalytic.sendActiontracker(MainActivity.mTracker, "Home Screen", "Press button", label);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so coming back to home from another screen logs a new screen
        // view.
        GoogleAnalytic.sendScreenName(MainActivity.mTracker, "Home Screen");
    }
}

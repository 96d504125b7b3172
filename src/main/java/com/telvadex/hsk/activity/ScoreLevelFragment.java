/*
 * Lists the tests of one level, marked finished or not, and on a tap shows either that test's
 * score breakdown or a notice that it is unfinished. The level comes in through the arguments
 * bundle; getData loads the tests for it through MySharePreferences and flags each one from a
 * per-test "_FINISH" counter in shared preferences. For a finished test, the stored listening and
 * reading right-answer counts are scaled by a per-level factor, truncated and summed with the
 * stored writing score, and the results go to ScoreReportDialogFragment as strings. That dialog's
 * OK callback opens AnswerReportDialogFragment for the same test, and the Up button returns to a
 * new ScoreFragment.
 */
package com.telvadex.hsk.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.telvadex.hsk.R;
import com.telvadex.hsk.adapter.TestAdapter;
import com.telvadex.hsk.model.Test;
import com.telvadex.hsk.ulti.DialogCallBack;
import com.telvadex.hsk.ulti.DividerItemDecoration;
import com.telvadex.hsk.ulti.GoogleAnalytic;
import com.telvadex.hsk.ulti.GuideDialogFragment;
import com.telvadex.hsk.ulti.MySharePreferences;
import com.telvadex.hsk.ulti.RecyclerTouchListener;

import java.util.ArrayList;

public class ScoreLevelFragment extends Fragment {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";

    /**
     * Level number, 1 to 6 when opened from ScoreFragment; it stays 0 if no arguments were set, in
     * which case the title is left unchanged and getTestLevel is queried with 0.
     */
    private int level;

    private RecyclerView recyclerView;
    private TestAdapter mAdapter;
    /**
     * Filled in place by MySharePreferences.getTestLevel and shared by reference with TestAdapter;
     * click positions index into it.
     */
    private ArrayList<Test> tempEntries = new ArrayList<Test>();


    LinearLayoutManager linearLayoutManager;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @return A new instance of fragment ScoreLevelFragment.
     */
    public static ScoreLevelFragment newInstance(int param1) {
        ScoreLevelFragment fragment = new ScoreLevelFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    public ScoreLevelFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            level = getArguments().getInt(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_score_level, container, false);

        recyclerView = (RecyclerView) v.findViewById(R.id.score_level_recycleview);

        mAdapter = new TestAdapter(tempEntries, 1);

        linearLayoutManager = new LinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(mAdapter);

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                // t is final so the OK callback of the score dialog can still reach its id after
                // this method returns.
                final Test t = tempEntries.get(position);
                // The static preferences field is pointed at the "MyPref" store before any key is
                // read, so the reads below don't depend on what other code last assigned to it.
                MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                // Check if finish
                boolean isFinish = MySharePreferences.preferences.getInt("TEST_" + t.getId() + "_FINISH", 0) > 0;
                // A test counts as finished when its stored "TEST_<id>_FINISH" counter is above 0;
                // a missing key reads as 0, which means unfinished.
                if (isFinish) {

                    // Missing counts default to 0, so a finished test with no stored answers still
                    // opens the dialog, showing zeros.
                    int listen_right_answer = MySharePreferences.preferences.getInt("TEST_" + t.getId() + "_LISTEN_RIGHT_ANSWER", 0);
                    int read_right_answer = MySharePreferences.preferences.getInt("TEST_" + t.getId() + "_READ_RIGHT_ANSWER", 0);
                    int write_right_total_score = MySharePreferences.preferences.getInt("TEST_" + t.getId() + "_WRITE_RIGHT_TOTAL_SCORE", 0);

                    // Get level test
                    int levelOfTest = MySharePreferences.getLevelOfTest(getActivity(), t.getId());
                    // Both stay 0 when getLevelOfTest returns a level outside 1 to 6, which leaves
                    // only the writing score in the total.
                    float listen_hsk = 0;
                    float read_hsk = 0;
                    if (levelOfTest > 0) {
                        // Each level multiplies the right-answer counts by its own pair of
                        // factors. For example, at level 2 with 10 listening and 12 reading
                        // answers right, listen_hsk is 28.6 and read_hsk is 48.0.
                        switch(levelOfTest) {
                            case 1:
                                listen_hsk = listen_right_answer * 5;
                                read_hsk = read_right_answer * 5;
                                break;
                            case 2:
                                listen_hsk = listen_right_answer * 2.86f;
                                read_hsk = read_right_answer * 4;
                                break;
                            case 3:
                                listen_hsk = listen_right_answer * 2.5f;
                                read_hsk = read_right_answer * 3.334f;
                                break;
                            case 4:
                                listen_hsk = listen_right_answer * 2.223f;
                                read_hsk = read_right_answer * 2.5f;
                                break;
                            case 5:
                                listen_hsk = listen_right_answer * 2.223f;
                                read_hsk = read_right_answer * 2.223f;
                                break;
                            case 6:
                                listen_hsk = listen_right_answer * 2;
                                read_hsk = read_right_answer * 2;
                                break;
                        }
                    }
                    // The cast truncates toward zero rather than rounding: 28.6 becomes 28, and at
                    // level 3 nine reading answers give 30.006, which becomes 30.
                    int listen_hsk_i = (int)listen_hsk;
                    int read_hsk_i = (int)read_hsk;

                    // The total is summed as ints before the concatenation with "": listening 28,
                    // reading 48 and writing 15 give "91". The three sub-scores are also passed as
                    // strings.
                    DialogFragment dialog = ScoreReportDialogFragment.newInstance("" + (listen_hsk_i + read_hsk_i + write_right_total_score), "" + listen_hsk_i, "" + read_hsk_i, "" + write_right_total_score, new DialogCallBack() {
                        @Override
                        public void onOk() {
                            // OK opens the answer report for this same test; the score dialog
                            // itself is not dismissed on this path.
                            DialogFragment dialog = AnswerReportDialogFragment.newInstance(t.getId(), null);
                            dialog.show(getActivity().getSupportFragmentManager(), "Dialog_Answer");
                        }

                        @Override
                        public void onDismiss() {

                        }
                    });
                    // Show
                    dialog.show(getActivity().getSupportFragmentManager(), "Dialog Score");
                } else {
                    // Unfinished tests get only a notice dialog with fixed text and no callback.
                    DialogFragment dialog = GuideDialogFragment.newInstance("Thông báo", "Bạn chưa hoàn thành bài thi này!", "OK", null);
                    dialog.show(getActivity().getSupportFragmentManager(), "Dialog Info");
                }
                // Send Ga
                GoogleAnalytic.sendActiontracker(MainActivity.mTracker, "Score Level Screen", "Press Test", t.getName());
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // Runs after mAdapter exists because getData ends by notifying it.
        getData();

        // Add Toolbars
        setHasOptionsMenu(true);
        ((MainActivity) getActivity()).getSupportActionBar().show();
        ((MainActivity) getActivity()).mToolbar.setBackgroundColor(Color.rgb(20,178,83));
        ((MainActivity) getActivity()).actionBarTitle.setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).actionBarTitle.setTextColor(Color.WHITE);
        // Only levels 1 to 6 have title strings; any other value leaves whatever title text the
        // previous screen set on the shared toolbar.
        if (level == 1) {
            ((MainActivity) getActivity()).actionBarTitle.setText(getString(R.string.level_1));
        } else if (level == 2) {
            ((MainActivity) getActivity()).actionBarTitle.setText(getString(R.string.level_2));
        } else if (level == 3) {
            ((MainActivity) getActivity()).actionBarTitle.setText(getString(R.string.level_3));
        } else if (level == 4) {
            ((MainActivity) getActivity()).actionBarTitle.setText(getString(R.string.level_4));
        } else if (level == 5) {
            ((MainActivity) getActivity()).actionBarTitle.setText(getString(R.string.level_5));
        } else if (level == 6) {
            ((MainActivity) getActivity()).actionBarTitle.setText(getString(R.string.level_6));
        }
        ((MainActivity) getActivity()).actionBarTitleImage.setVisibility(View.INVISIBLE);
        ((MainActivity) getActivity()).actionBarIconImage.setVisibility(View.GONE);
        ((MainActivity) getActivity()).mToolbar.setNavigationIcon(R.drawable.ic_action_back);

        return v;
    }

    public void getData() {
        // getTestLevel fills tempEntries for this level; the loop below then reads the static
        // MySharePreferences.preferences field, which must already be non-null at this point or
        // the first getInt would throw.
        MySharePreferences.getTestLevel(getActivity(), tempEntries, level);

        // Each test's finished flag is recomputed from its _FINISH counter so the adapter can mark
        // it; with an empty list the loop is skipped and the adapter is simply notified.
        for (int i = 0; i < tempEntries.size(); i++) {
            // Check if finish
            int countFinish = MySharePreferences.preferences.getInt("TEST_" + tempEntries.get(i).getId() + "_FINISH", 0);
            if (countFinish > 0) {
                tempEntries.get(i).setFinish(true);
            } else {
                tempEntries.get(i).setFinish(false);
            }
        }

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_setup).setVisible(false);
        menu.findItem(R.id.action_list).setVisible(false);
        menu.findItem(R.id.action_share).setVisible(false);
        menu.findItem(R.id.action_none).setVisible(true);
    }

    public void onBack() {
        // Unlike ScoreFragment.onBack, this sends no analytics event; it returns to a fresh
        // ScoreFragment, which builds its six rows again.
        ScoreFragment fragment = new ScoreFragment();
        ((MainActivity)getActivity()).showQuangCaoFull(fragment, 2);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        } else if (id == android.R.id.home) {
            this.onBack();
            return true;
        } else if (id == R.id.action_setup) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}

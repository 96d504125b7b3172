/*
 * Shows a fixed list of six score rows in a RecyclerView and routes the user onward from it.
 * onCreateView wires the list to tempEntries through ScoreAdapter, fills it with getData, then
 * restyles the shared MainActivity toolbar for this screen. Tapping a row hands a
 * ScoreLevelFragment for level position + 1 to the host's showQuangCaoFull, and the Up button in
 * onOptionsItemSelected goes through onBack to a new HomeFragment. Analytics events are sent on
 * row taps and on back, and a screen-name hit is sent on each onResume.
 */
package com.telvadex.hsk.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.telvadex.hsk.R;
import com.telvadex.hsk.adapter.ScoreAdapter;
import com.telvadex.hsk.model.ScoreItem;
import com.telvadex.hsk.ulti.GoogleAnalytic;
import com.telvadex.hsk.ulti.RecyclerTouchListener;

import java.util.ArrayList;

public class ScoreFragment extends Fragment {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private RecyclerView recyclerView;
    private ScoreAdapter mAdapter;
    /**
     * Backing list shared by reference with ScoreAdapter, so getData appends here and then
     * notifies the adapter; the row-click handler also indexes into it by adapter position.
     */
    private ArrayList<ScoreItem> tempEntries = new ArrayList<ScoreItem>();
    private LinearLayoutManager linearLayoutManager;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ScoreFragment.
     */
    public static ScoreFragment newInstance(String param1, String param2) {
        ScoreFragment fragment = new ScoreFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public ScoreFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_score, container, false);

        recyclerView = (RecyclerView) v.findViewById(R.id.score_recycleview);

        // The adapter is built over the still-empty tempEntries; rows only appear after getData
        // fills the same list and calls notifyDataSetChanged.
        mAdapter = new ScoreAdapter(tempEntries);

        linearLayoutManager = new LinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(mAdapter);

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                // The adapter position doubles as the level index: row 0 opens ScoreLevelFragment
                // with level 1 and row 5 with level 6, matching the titles built in getData.
                ScoreItem item = tempEntries.get(position);
                Fragment fragment  = null;
                int type = 0;

                fragment = ScoreLevelFragment.newInstance(position + 1);
                type = 1;
                ((MainActivity)getActivity()).showQuangCaoFull(fragment, type);
                // Send Ga
                GoogleAnalytic.sendActiontracker(MainActivity.mTracker, "Score Screen", "View your score", item.getTitle());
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

        // getData must run after mAdapter is assigned above, since it ends by notifying that
        // adapter. The toolbar setup that follows writes MainActivity's public fields directly,
        // and ScoreLevelFragment sets the same fields differently (green background, white title,
        // hidden icon), so this screen sets every one it relies on instead of keeping what the
        // previous screen left.
        getData();

        // Add Toolbars
        setHasOptionsMenu(true);
        ((MainActivity) getActivity()).getSupportActionBar().show();
        ((MainActivity) getActivity()).mToolbar.setBackgroundColor(Color.rgb(255,255,255));
        ((MainActivity) getActivity()).actionBarTitle.setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).actionBarTitle.setText(getString(R.string.score));
        ((MainActivity) getActivity()).actionBarTitle.setTextColor(Color.rgb(239,65,61));
        ((MainActivity) getActivity()).actionBarTitleImage.setVisibility(View.GONE);
        ((MainActivity) getActivity()).actionBarIconImage.setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).actionBarIconImage.setImageResource(R.drawable.ic_action_score);
        ((MainActivity) getActivity()).mToolbar.setNavigationIcon(R.drawable.ic_action_back_grey);

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Each of these four ids must exist in menu_main, since findItem returns null for a
        // missing id and the setVisible call on it would throw; only action_none stays visible
        // here.
        menu.findItem(R.id.action_setup).setVisible(false);
        menu.findItem(R.id.action_list).setVisible(false);
        menu.findItem(R.id.action_share).setVisible(false);
        menu.findItem(R.id.action_none).setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Settings and setup are consumed without doing anything; only the home/Up button
            // triggers navigation, through onBack.
            return true;
        } else if (id == android.R.id.home) {
            this.onBack();
            return true;
        } else if (id == R.id.action_setup) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onBack() {
        // Back replaces this screen with a fresh HomeFragment through showQuangCaoFull with type
        // 2, whereas a row tap passes type 1.
        HomeFragment fragment = new HomeFragment();
        ((MainActivity)getActivity()).showQuangCaoFull(fragment, 2);
        // Send GA
        GoogleAnalytic.sendActiontracker(MainActivity.mTracker, "Score Screen", "Press button", "Back");
    }

    private void getData() {
        // Builds six rows, one per level, each time it runs; tempEntries is not cleared first, so
        // the rows are added to whatever the list already holds. For i = 2 the row gets the title
        // "Cấp độ 3" and the time "90 phút".
        for (int i = 0; i < 6; i++){
            ScoreItem scoreItem = new ScoreItem();
            scoreItem.setTitle("Cấp độ " + (i + 1));
            scoreItem.setQues_num("200 questions");
            // The time text is picked by index from a fixed ladder; the loop bound of 6 matches
            // the six branches, so every row gets a time.
            if (i == 0) scoreItem.setTime("40 phút");
            else if (i == 1) scoreItem.setTime("55 phút");
            else if (i == 2) scoreItem.setTime("90 phút");
            else if (i == 3) scoreItem.setTime("100 phút");
            else if (i == 4) scoreItem.setTime("125 phút");
            else if (i == 5) scoreItem.setTime("140 phút");

            tempEntries.add(scoreItem);
        }

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sent on every resume, including returns to this screen, not only on first creation.
        GoogleAnalytic.sendScreenName(MainActivity.mTracker, "Score Screen");
    }

}

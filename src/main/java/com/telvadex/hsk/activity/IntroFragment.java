/*
 * Lists News entries in a RecyclerView and opens the tapped one in IntroDetailFragment. On a tap,
 * the first visible index, that row's top offset and the tapped position are saved to the "MyPref"
 * preferences. Only the tapped entry is marked selected, and the detail fragment is handed to
 * MainActivity. getData reloads the entries each time the view is created and uses the saved
 * values to reselect and scroll. onBack writes -1, -1 and 0 so that the next visit starts
 * unselected. Preferences go through static fields on MySharePreferences, which are reassigned
 * before each use.
 */
package com.telvadex.hsk.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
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
import com.telvadex.hsk.adapter.NewsAdapter;
import com.telvadex.hsk.model.News;
import com.telvadex.hsk.ulti.DividerItemDecoration;
import com.telvadex.hsk.ulti.GoogleAnalytic;
import com.telvadex.hsk.ulti.MySharePreferences;
import com.telvadex.hsk.ulti.RecyclerTouchListener;

import java.util.ArrayList;

public class IntroFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * This is kept as a field because both the click handler and getData need the visible
     * positions and the scroll offsets.
     */
    LinearLayoutManager linearLayoutManager;
    private String mParam1;
    private String mParam2;
    private RecyclerView recyclerView;
    /**
     * This is the adapter's backing list; it is cleared and refilled in place, so the adapter
     * keeps the same reference.
     */
    private ArrayList<News> tempEntries = new ArrayList<>();
    private NewsAdapter mAdapter;

    public IntroFragment() {
        // Required empty public constructor
    }

    public static IntroFragment newInstance(String param1, String param2) {
        IntroFragment fragment = new IntroFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_intro, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.intro_recycleview);
        mAdapter = new NewsAdapter(tempEntries);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(mAdapter);
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // Remember the scroll position so the list can be restored on return
                int first = linearLayoutManager.findFirstVisibleItemPosition();
                float top = linearLayoutManager.findViewByPosition(first).getTop();

                MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                MySharePreferences.editor = MySharePreferences.preferences.edit();
                MySharePreferences.editor.putInt("INTRO_CURRENT_INDEX", first);
                MySharePreferences.editor.putInt("INTRO_CURRENT_POS", position);
                MySharePreferences.editor.putFloat("INTRO_CURRENT_TOP", top);
                // commit writes synchronously, so the values are stored before the detail fragment
                // is shown.
                MySharePreferences.editor.commit();
                News news = tempEntries.get(position);
                // After this loop exactly one entry, the tapped one, is selected.
                for(int i = 0; i < tempEntries.size(); i++){
                    if(i != position){
                        tempEntries.get(i).setSelected(false);
                    }
                    else{
                        tempEntries.get(i).setSelected(true);
                    }
                }
                mAdapter.notifyDataSetChanged();
                GoogleAnalytic.sendActiontracker(MainActivity.mTracker, "Intro Screen","View Intro",news.getTitle());
                IntroDetailFragment fragment = IntroDetailFragment.newInstance(news);
                ((MainActivity) getActivity()).showQuangCaoFull(fragment, 1);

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
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        break;
                    case RecyclerView.SCROLL_STATE_IDLE:
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

            }
        });

        // This must run after the adapter and layout manager are attached, because getData
        // notifies the adapter and scrolls through the layout manager.
        getData();
        setHasOptionsMenu(true);
        ((MainActivity) getActivity()).getSupportActionBar().show();
        ((MainActivity) getActivity()).mToolbar.setBackgroundColor(Color.rgb(242,103,74));


        (((MainActivity) getActivity())).actionBarTitle
                .setVisibility(View.VISIBLE);
        (((MainActivity) getActivity())).actionBarTitle
                .setTextColor(Color.WHITE);
        (((MainActivity) getActivity())).actionBarTitle
                .setText(getString(R.string.intro));
        (((MainActivity) getActivity())).actionBarTitleImage
                .setVisibility(View.INVISIBLE);
        (((MainActivity) getActivity())).actionBarIconImage
                .setVisibility(View.GONE);
        ((MainActivity)getActivity()).mToolbar.setNavigationIcon(R.drawable.ic_action_back);
        return view;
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
        // This screen shows only action_none; the detail screen shows share instead.
        menu.findItem(R.id.action_none).setVisible(true);
    }

    public void onBack() {
        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        MySharePreferences.editor = MySharePreferences.preferences.edit();
        // Resetting to -1 makes the pos > -1 check in getData fail, so no row is reselected on the
        // next visit.
        MySharePreferences.editor.putInt("INTRO_CURRENT_INDEX", -1);
        MySharePreferences.editor.putInt("INTRO_CURRENT_POS", -1);
        MySharePreferences.editor.putFloat("INTRO_CURRENT_TOP", 0);
        MySharePreferences.editor.commit();
        GoogleAnalytic.sendActiontracker(MainActivity.mTracker, "Intro Screen","Press Button","Back");
        HomeFragment fragment = new HomeFragment();
        ((MainActivity) getActivity()).showQuangCaoFull(fragment, 2);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_settings:
                return true;
            case android.R.id.home:
                // User chose the back arrow, return to the home screen
                   onBack();
                return true;
            case R.id.action_setup:

                return true;
            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);
        }
    }

    private void getData() {

        tempEntries.clear();
        // The cleared list is passed to MySharePreferences.getNews, and the adapter is notified
        // afterwards.
        MySharePreferences.getNews(getActivity(),tempEntries);

        mAdapter.notifyDataSetChanged();

        // Restore the selection and scroll position saved when an item was opened
        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        int first = MySharePreferences.preferences.getInt("INTRO_CURRENT_INDEX", -1);
        int pos = MySharePreferences.preferences.getInt("INTRO_CURRENT_POS", -1);
        float top = MySharePreferences.preferences.getFloat("INTRO_CURRENT_TOP", 0);
        // A saved position outside the current list, for example 12 when only 10 entries load,
        // skips the restore entirely.
        if( pos > -1 && pos < tempEntries.size()) {
            for (int i = 0; i < tempEntries.size(); i++) {
                if (i == pos) {
                    tempEntries.get(i).setSelected(true);
                } else {
                    tempEntries.get(i).setSelected(false);
                }
            }

            mAdapter.notifyDataSetChanged();
            // With 10 entries, a saved first of 3, pos 5 and top -20 jumps straight to row 3
            // shifted 20px up. A saved pos of 9, which is the last row, or a first of -1 falls
            // through to a smooth scroll to pos instead.
            if(first != -1 && pos != tempEntries.size() - 1) {
                linearLayoutManager.scrollToPositionWithOffset(first, (int) top);
            }
            else{
                recyclerView.smoothScrollToPosition(pos);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The screen name is sent on each resume, so returning to this screen is logged again.
        GoogleAnalytic.sendScreenName(MainActivity.mTracker, "Intro Screen");
    }

}

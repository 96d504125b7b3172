/*
 * Shows the words of one level in a RecyclerView, one page at a time, where the page offset pos
 * moves in steps of page_jump through back and next image buttons. Each page change asks
 * MySharePreferences.getWordsLevel to fill tempEntries, the list WordAdapter was built on, then
 * notifies the adapter and rewrites the range title. The level comes from the newInstance
 * arguments and also picks the toolbar title. The toolbar Home button returns to a new
 * VocabularyFragment through the host MainActivity, whose toolbar views this screen restyles.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvadex.hsk.R;
import com.telvadex.hsk.adapter.WordAdapter;
import com.telvadex.hsk.model.Word;
import com.telvadex.hsk.ulti.GoogleAnalytic;
import com.telvadex.hsk.ulti.MySharePreferences;
import com.telvadex.hsk.ulti.RecyclerTouchListener;

import java.util.ArrayList;

public class VocabularyLevelFragment extends Fragment {

    // the fragment initialization parameter
    private static final String ARG_PARAM1 = "param1";
    // number of words shown per page
    public final static int page_jump = 25;

    /**
     * Level number read from the arguments. It stays 0 without arguments, and 0 matches no case in
     * the title switch, so the title text is then left unchanged.
     */
    private int level;

    private RecyclerView recyclerView;

    /**
     * The backing list handed once to WordAdapter. Pages are loaded by refilling this same
     * instance, so replacing it with a new list would leave the adapter showing the old one.
     */
    private ArrayList<Word> tempEntries = new ArrayList<>();
    private WordAdapter mAdapter;
    LinearLayoutManager linearLayoutManager;
    TextView page_title ;

    /**
     * Zero-based offset of the first word on the current page. It is always a multiple of
     * page_jump, because only the two buttons change it and each changes it by exactly page_jump.
     * As a field, it keeps its value if the view is recreated while the fragment survives.
     */
    int pos = 0;

    public VocabularyLevelFragment() {

    }


    public static VocabularyLevelFragment newInstance(int level) {
        VocabularyLevelFragment fragment = new VocabularyLevelFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, level);
        fragment.setArguments(args);
        return fragment;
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
        final View view = inflater.inflate(R.layout.fragment_vocabulary_level, container, false);
        TextView nghia_tieng_viet_tv = (TextView) view.findViewById(R.id.word_nghia_tieng_viet);
        // A TextView must be selected for marquee scrolling to run, in case the layout sets it to
        // marquee.
        nghia_tieng_viet_tv.setSelected(true);

        recyclerView = (RecyclerView) view.findViewById(R.id.vocabulary_recycleview);
        mAdapter = new WordAdapter(tempEntries);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(mAdapter);

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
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

                }

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

            }
        });
        page_title = (TextView) view.findViewById(R.id.page_title);
        // The list is cleared before loading so that a recreated view does not keep entries from
        // earlier, and then the page at pos is loaded.
        tempEntries.clear();
        getData(pos);
        ImageView button_back = (ImageView) view.findViewById(R.id.button_back);
        ImageView button_next = (ImageView) view.findViewById(R.id.button_next);
        button_back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){

                    // Same press pattern as the vocabulary cards: returning true on down means the
                    // up event arrives here.
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.5f);
                        return true;
                    case MotionEvent.ACTION_UP:
                        v.setAlpha(1f);

                        // On the first page (pos below 25) the release is ignored and returns
                        // false. Otherwise pos steps back one page, for example from 50 to 25, and
                        // the title becomes "26 - 50".
                        if(pos < page_jump){
                            return false;
                        }else{
                            pos = pos - page_jump;
                        }
                        // Refills the adapter's own list in place and notifies it. The upper bound
                        // in the title is always pos + page_jump, whatever number of words came
                        // back.
                        MySharePreferences.getWordsLevel(getActivity(),tempEntries,level,pos);
                        mAdapter.notifyDataSetChanged();
                        page_title.setText((pos + 1) + " - " + (pos+page_jump) );
                        GoogleAnalytic.sendActiontracker(MainActivity.mTracker,"Vocabulary Level Screen","Press button","View Pre Page");
                        return true;


                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(1f);
                        return false;
                }
                return true;
            }
        });
        button_next.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){

                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.5f);
                        return true;
                    case MotionEvent.ACTION_UP:
                        v.setAlpha(1f);

                        // On the last page (no word after it) the tap is ignored. Otherwise it
                        // advances one page: pos 0 becomes 25 and the title reads "26 - 50".
                        ArrayList<Word> nextEntries = new ArrayList<>();
                        // A separate list probes the next offset, so pos and the shown page stay
                        // unchanged when that list comes back empty.
                        MySharePreferences.getWordsLevel(getActivity(),nextEntries,level,pos + page_jump);
                        if(nextEntries.isEmpty()){
                            return false;
                        }else{
                            pos = pos + page_jump;
                        }

                        // The next page is then loaded a second time, this time into tempEntries,
                        // the list the adapter displays.
                        MySharePreferences.getWordsLevel(getActivity(),tempEntries,level,pos);
                        mAdapter.notifyDataSetChanged();
                        page_title.setText((pos + 1) + " - " + (pos+page_jump) );
                        GoogleAnalytic.sendActiontracker(MainActivity.mTracker,"Vocabulary Level Screen","Press button","View Next Page");
                        return true;

                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(1f);
                        return false;
                }
                return true;
            }
        });

        setHasOptionsMenu(true);
        ((MainActivity) getActivity()).getSupportActionBar().show();

        ((MainActivity) getActivity()).mToolbar.setBackgroundColor(Color.rgb(54, 163, 220));
        ((MainActivity) getActivity()).actionBarTitle.setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).actionBarTitle.setTextColor(Color.WHITE);
        // Levels 1 to 6 map to their title strings, and any other value keeps the title text set
        // by the previous screen.
        switch (level){
            case 1:
                ((MainActivity) getActivity()).actionBarTitle.setText(getString(R.string.level_1));
                break;
            case 2:
                ((MainActivity) getActivity()).actionBarTitle.setText(getString(R.string.level_2));
                break;
            case 3:
                ((MainActivity) getActivity()).actionBarTitle.setText(getString(R.string.level_3));
                break;
            case 4:
                ((MainActivity) getActivity()).actionBarTitle.setText(getString(R.string.level_4));
                break;
            case 5:
                ((MainActivity) getActivity()).actionBarTitle.setText(getString(R.string.level_5));
                break;
            case 6:
                ((MainActivity) getActivity()).actionBarTitle.setText(getString(R.string.level_6));
                break;
            default:
                break;
        }
        ((MainActivity) getActivity()).actionBarTitleImage.setVisibility(View.INVISIBLE);
        ((MainActivity) getActivity()).actionBarIconImage.setVisibility(View.GONE);
        ((MainActivity) getActivity()).mToolbar.setNavigationIcon(R.drawable.ic_action_back);
        return view;
    }

    /**
     * Loads the page starting at pos into tempEntries, refreshes the adapter and sets the title,
     * so pos 0 gives "1 - 25". page_title must already be looked up, which is why onCreateView
     * calls this after findViewById.
     */
    private void getData(int position) {
        MySharePreferences.getWordsLevel(getActivity(),tempEntries,level,pos);
        mAdapter.notifyDataSetChanged();
        page_title.setText((pos + 1) + " - " + (pos+page_jump) );
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Same visibility as on the vocabulary screen: only action_none stays shown, and each
        // findItem result is used without a null check.
        final MenuItem setup_item = menu.findItem(R.id.action_setup);
        setup_item.setVisible(false);


        final MenuItem action_list_item = menu.findItem(R.id.action_list);
        action_list_item.setVisible(false);

        final MenuItem action_share = menu.findItem(R.id.action_share);
        action_share.setVisible(false);

        final MenuItem action_none = menu.findItem(R.id.action_none);
        action_none.setVisible(true);
    }

    /**
     * Logs the press and asks the activity to show a VocabularyFragment built with its plain
     * constructor, with 2 as the second argument. The current level and page offset are not
     * carried over.
     */
    public void onBack () {
        GoogleAnalytic.sendActiontracker(MainActivity.mTracker,"Vocabulary Level Screen","Press Button","Back");
        VocabularyFragment fragment = new VocabularyFragment();
        ((MainActivity) getActivity()).showQuangCaoFull(fragment,2);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        final int id = item.getItemId();
        // Home goes to onBack, settings and setup are consumed without any action, and other ids
        // go to the superclass.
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
        // Logged on every resume, including each return to this screen.
        GoogleAnalytic.sendScreenName(MainActivity.mTracker,"Vocabulary Level Screen");
    }

}

/*
 * Shows a settings screen whose five rows act on touch: one wipes saved test progress, and the
 * others open an app info dialog or call the host activity's share, rate and feedback actions,
 * each logged to analytics. Wiping runs through a confirm dialog, a 500 ms delay and then the
 * DeleteData task. That task resets per-test keys in the "MyPref" preferences for levels 1 to 6
 * through the static MySharePreferences editor and applies them in one batch. The result dialog
 * waits on the onPause field, which the lifecycle callbacks set, so it appears only while the
 * fragment is resumed. While its view exists, the fragment also restyles the host's toolbar and
 * trims the shared options menu.
 */
package com.telvadex.hsk.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.telvadex.hsk.R;
import com.telvadex.hsk.model.Test;
import com.telvadex.hsk.ulti.ConfirmDialogCallBack;
import com.telvadex.hsk.ulti.ConfirmDialogFragment2;
import com.telvadex.hsk.ulti.GoogleAnalytic;
import com.telvadex.hsk.ulti.GuideDialogFragment;
import com.telvadex.hsk.ulti.MySharePreferences;

import java.util.ArrayList;

/**
 * Every handler casts getActivity() to MainActivity and reads its static mTracker, so the fragment
 * must be hosted by MainActivity or a ClassCastException follows.
 */
public class SettingFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    public SettingFragment() {
        // Required empty public constructor
    }

    /**
     * Putting the values in the arguments Bundle lets them survive fragment recreation; onCreate
     * reads them back from the same two keys.
     */
    public static SettingFragment newInstance(String param1, String param2) {
        SettingFragment fragment = new SettingFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment is built through the empty constructor, and in
        // that case both fields stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_setting, container, false);

        final RelativeLayout clearGroup = (RelativeLayout) v.findViewById(R.id.clear_group);
        final RelativeLayout appInfoGroup = (RelativeLayout) v.findViewById(R.id.app_info_group);
        final RelativeLayout shareAppGroup = (RelativeLayout) v.findViewById(R.id.share_app_group);
        final RelativeLayout rateAppGroup = (RelativeLayout) v.findViewById(R.id.rate_app_group);
        final RelativeLayout feedbackGroup = (RelativeLayout) v.findViewById(R.id.feedback_group);

        // Xóa dữ liệu
        clearGroup.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // All five row listeners share this pattern: dim to half alpha on press, restore
                // on release or cancel, and act on ACTION_UP.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.5f);
                        // Returning true on ACTION_DOWN claims the gesture, so the later MOVE, UP
                        // and CANCEL events are delivered to this listener.
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        return true;
                    case MotionEvent.ACTION_UP:
                        // The action fires on any ACTION_UP this view receives, including one
                        // after the finger has slid off the row.
                        v.setAlpha(1.0f);

                        ConfirmDialogFragment2 dialogClearData = ConfirmDialogFragment2.newInstance(
                                "Bạn có chắc chắn muốn xóa hết dữ liệu không?",
                                "Có",
                                "Không", new ConfirmDialogCallBack() {
                                    @Override
                                    public void onAccept() {
                                        // The deletion starts 500 ms after the user accepts, and
                                        // it is posted through a Handler on the thread that runs
                                        // onAccept.
                                        final Handler handle = new Handler();
                                        handle.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                new DeleteData().execute();
                                            }
                                        }, 500);
                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                });
                        // Only the two buttons close the dialog; a back press or an outside touch
                        // does not dismiss it.
                        dialogClearData.setCancelable(false);
                        dialogClearData.show(getActivity().getSupportFragmentManager(), "Dialog Confirm");
                        GoogleAnalytic.sendActiontracker(MainActivity.mTracker, "Setting Screen", "Press button", "Clear data");
                        return true;
                    // On cancel, alpha is restored without running the action, and false is
                    // returned.
                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(1.0f);
                        return false;
                    default:
                        return true;
                }

            }
        });

        // Thông tin
        appInfoGroup.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.5f);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        return true;
                    case MotionEvent.ACTION_UP:
                        v.setAlpha(1.0f);

                        AppInfoDialogFragment appInfoDialogFragment = AppInfoDialogFragment.newInstance();
                        appInfoDialogFragment.show(getActivity().getSupportFragmentManager(), "Dialog App Info");
                        GoogleAnalytic.sendActiontracker(MainActivity.mTracker, "Setting Screen", "Press button", "App Info");
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(1.0f);
                        return false;
                    default:
                        return true;
                }

            }
        });

        // Chia sẽ ứng dụng
        shareAppGroup.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.5f);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        return true;
                    // Share, rate and feedback are carried out by MainActivity; this row only
                    // restores alpha, delegates and logs the press.
                    case MotionEvent.ACTION_UP:
                        v.setAlpha(1.0f);

                        ((MainActivity) getActivity()).shareApp();

                        GoogleAnalytic.sendActiontracker(MainActivity.mTracker, "Setting Screen", "Press button", "Share App");
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(1.0f);
                        return false;
                    default:
                        return true;
                }

            }
        });

        // Đánh giá ứng dụng
        rateAppGroup.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.5f);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        return true;
                    case MotionEvent.ACTION_UP:
                        v.setAlpha(1.0f);

                        ((MainActivity) getActivity()).rateApp();

                        GoogleAnalytic.sendActiontracker(MainActivity.mTracker, "Setting Screen", "Press button", "Rate App");
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(1.0f);
                        return false;
                    default:
                        return true;
                }

            }
        });

        // Gửi góp ý
        feedbackGroup.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.5f);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        return true;
                    case MotionEvent.ACTION_UP:
                        v.setAlpha(1.0f);

                        ((MainActivity) getActivity()).feedback();

                        GoogleAnalytic.sendActiontracker(MainActivity.mTracker, "Setting Screen", "Press button", "Feedback");
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(1.0f);
                        return false;
                    default:
                        return true;
                }

            }
        });

        // Set layout
        setHasOptionsMenu(true);

        ((MainActivity) getActivity()).getSupportActionBar().show();
        ((MainActivity)getActivity()).mToolbar.setBackgroundColor(Color.WHITE);
        ((MainActivity) getActivity()).actionBarTitle.setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).actionBarTitle.setText(getString(R.string.action_settings));
        ((MainActivity)getActivity()).actionBarTitle.setTextColor(Color.BLACK);
        ((MainActivity)getActivity()).actionBarTitleImage.setVisibility(View.GONE);
        ((MainActivity) getActivity()).actionBarIconImage.setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).actionBarIconImage.setImageResource(R.drawable.ic_action_setting);
        ((MainActivity)getActivity()).mToolbar.setNavigationIcon(R.drawable.ic_action_back_grey);

        // By this point setHasOptionsMenu(true) has been called, so onCreateOptionsMenu and
        // onPrepareOptionsMenu will run for this fragment.
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_main, menu);
    }

    /**
     * menu_main is shared with other screens, so the items that do not apply here are hidden. Each
     * id must exist in that menu, because findItem returns null for a missing id and setVisible
     * would then throw.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_setup).setVisible(false);
        menu.findItem(R.id.action_list).setVisible(false);
        menu.findItem(R.id.action_share).setVisible(false);
        menu.findItem(R.id.action_none).setVisible(true);
    }

    /**
     * Up navigation goes to onBack. action_settings and action_setup are consumed without doing
     * anything, and any other item falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        // Up
        if (id == android.R.id.home){
            onBack();
            return true;
        }

        // Cài đặt
        if(id == R.id.action_setup){
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker. The
     * progress dialog lives in the fragment field so that onDestroy can dismiss it.
     */
    class DeleteData extends AsyncTask<String, String, String> {

        private Context context;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The worker uses the application, which stays when the screen goes.
            context = getActivity().getApplicationContext();
            // This dialog is tied to the activity window and cannot be cancelled, so it stays up
            // until onPostExecute or onDestroy dismisses it.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Đang xóa dữ liệu. Vui lòng đợi...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            // The static preferences and editor are replaced before deleteLevel runs, because
            // deleteLevel writes through MySharePreferences.editor and never opens an editor of
            // its own.
            MySharePreferences.preferences = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
            MySharePreferences.editor = MySharePreferences.preferences.edit();

            // Levels 1 through 6 inclusive are processed, and all of their writes accumulate in
            // one editor.
            for(int i = 1; i <= 6; i++) {
                deleteLevel(context, i);
            }
            // apply() commits the whole batch to memory at once and writes it to disk
            // asynchronously. Nothing reaches the preferences until this call.
            MySharePreferences.editor.apply();

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Dismissing here ends the progress dialog before the result dialog is considered.
            progressDialog.dismiss();
            final Handler handle = new Handler();
            handle.post(new Runnable() {
                @Override
                public void run() {
                    // Wait until the fragment is resumed before showing the result dialog; once
                    // it is destroyed, stop waiting.
                    if(onPause == 1){
                        // While paused, the same runnable re-posts itself every second. When
                        // onPause reaches 2, neither branch matches, so nothing is re-posted and
                        // the loop ends.
                        handle.postDelayed(this, 1000);
                    }else if(onPause == 0){
                        GuideDialogFragment guideDialogFragment = GuideDialogFragment.newInstance(
                                "Kết quả",
                                "Xóa dữ liệu hoàn tất!!!",
                                "OK",
                                null);
                        // This runs only when onPause is 0, meaning the fragment is resumed, so
                        // getActivity() and its fragment manager are available.
                        guideDialogFragment.show(getActivity().getSupportFragmentManager(), "Dialog result");
                        handle.removeCallbacks(this);
                    }
                }
            });

        }
    }

    /**
     * Resets stored progress for every test that MySharePreferences.getTestLevel puts into the
     * empty list for this level. Each key is overwritten with a reset value rather than removed.
     * The caller must have set MySharePreferences.editor and must apply it afterwards. If the list
     * stays empty, nothing is written.
     */
    public void deleteLevel(Context context, int level){

        ArrayList<Test> arrTest = new ArrayList<Test>();
        MySharePreferences.getTestLevel(context, arrTest, level);

        for (int i = 0; i < arrTest.size(); i++) {
            // Keys follow the pattern "TEST_" + id + suffix, so a test whose id is 7 gets
            // "TEST_7_SAVE", "TEST_7_FINISH" and so on.
            MySharePreferences.editor.putInt("TEST_"+arrTest.get(i).getId()+"_SAVE", 0);
            MySharePreferences.editor.putInt("TEST_"+arrTest.get(i).getId()+"_FINISH", 0);
            MySharePreferences.editor.putInt("TEST_"+arrTest.get(i).getId()+"_UNLOCK", 0);

            MySharePreferences.editor.putInt("TEST_"+arrTest.get(i).getId()+"_LISTEN_RIGHT_ANSWER", 0);
            MySharePreferences.editor.putInt("TEST_"+arrTest.get(i).getId()+"_READ_RIGHT_ANSWER", 0);
            MySharePreferences.editor.putInt("TEST_"+arrTest.get(i).getId()+"_WRITE_RIGHT_ANSWER", 0);
            MySharePreferences.editor.putInt("TEST_"+arrTest.get(i).getId()+"_WRITE_RIGHT_TOTAL_SCORE", 0);

            // Unlike the other counters, the current part resets to 1 rather than 0.
            MySharePreferences.editor.putInt("TEST_" + arrTest.get(i).getId() + "_CURRENT_PART", 1);

            MySharePreferences.editor.putInt("TEST_"+arrTest.get(i).getId()+"_PART_1_CURRENT_QUES", 0);
            MySharePreferences.editor.putInt("TEST_"+arrTest.get(i).getId()+"_PART_2_CURRENT_QUES", 0);
            MySharePreferences.editor.putInt("TEST_" + arrTest.get(i).getId() + "_PART_3_CURRENT_QUES", 0);

            MySharePreferences.editor.putInt("TEST_" + arrTest.get(i).getId() + "_TIME_REMAIN", 0);

            // Listen
            for (int j = 0; j < 15; j++){
                // Each of the 15 question slots has 20 sub-slots, and each sub-slot holds four
                // values. That makes 15 × 20 × 4 = 1200 writes plus 15 per-question keys, or 1215
                // in all, for example "TEST_7_LISTEN_QUESTION_3_SELECT_12".
                for (int k = 0; k < 20; k++){
                    MySharePreferences.editor.putInt("TEST_"+arrTest.get(i).getId()+"_LISTEN_QUESTION_"+j+"_SELECT_"+k, 0);
                    MySharePreferences.editor.putString("TEST_"+arrTest.get(i).getId()+"_LISTEN_QUESTION_"+j+"_TEXTBOX_"+k, "");
                    MySharePreferences.editor.putString("TEST_"+arrTest.get(i).getId()+"_LISTEN_QUESTION_"+j+"_TEXTAREA_"+k, "");
                    MySharePreferences.editor.putInt("TEST_"+arrTest.get(i).getId()+"_LISTEN_QUESTION_"+j+"_ADDED_"+k, 0);
                }
                MySharePreferences.editor.putInt("TEST_"+arrTest.get(i).getId()+"_LISTEN_QUESTION_"+j, 0);
            }

            // Read
            MySharePreferences.editor.putInt("TEST_"+arrTest.get(i).getId()+"_PART_1_TOTAL_QUES", 0);
            // This section repeats the listening layout under READ keys, giving another 1215
            // writes plus one total key.
            for (int j = 0; j < 15; j++){
                for (int k = 0; k < 20; k++){
                    MySharePreferences.editor.putInt("TEST_"+arrTest.get(i).getId()+"_READ_QUESTION_"+j+"_SELECT_"+k, 0);
                    MySharePreferences.editor.putString("TEST_"+arrTest.get(i).getId()+"_READ_QUESTION_"+j+"_TEXTBOX_"+k, "");
                    MySharePreferences.editor.putString("TEST_"+arrTest.get(i).getId()+"_READ_QUESTION_"+j+"_TEXTAREA_"+k, "");
                    MySharePreferences.editor.putInt("TEST_"+arrTest.get(i).getId()+"_READ_QUESTION_"+j+"_ADDED_"+k, 0);
                }
                MySharePreferences.editor.putInt("TEST_"+arrTest.get(i).getId()+"_READ_QUESTION_"+j, 0);
            }

            // Write
            MySharePreferences.editor.putInt("TEST_"+arrTest.get(i).getId()+"_PART_2_TOTAL_QUES", 0);
            // Only 2 question slots are reset here: 2 × 81 = 162 writes plus one total key, 163 in
            // all.
            for (int j = 0; j < 2; j++){
                for (int k = 0; k < 20; k++){
                    MySharePreferences.editor.putInt("TEST_"+arrTest.get(i).getId()+"_WRITE_QUESTION_"+j+"_SELECT_"+k, 0);
                    MySharePreferences.editor.putString("TEST_"+arrTest.get(i).getId()+"_WRITE_QUESTION_"+j+"_TEXTBOX_"+k, "");
                    MySharePreferences.editor.putString("TEST_"+arrTest.get(i).getId()+"_WRITE_QUESTION_"+j+"_TEXTAREA_"+k, "");
                    MySharePreferences.editor.putInt("TEST_"+arrTest.get(i).getId()+"_WRITE_QUESTION_"+j+"_ADDED_"+k, 0);
                }
                MySharePreferences.editor.putInt("TEST_"+arrTest.get(i).getId()+"_WRITE_QUESTION_"+j, 0);
            }

            // Part 3
            MySharePreferences.editor.putString("TEST_"+arrTest.get(i).getId()+"_ANSWER_TEXTAREA_SPECIAL","");
            // Adding the 12 top-level keys, 1215 for listening, 1216 for reading, 163 for writing
            // and these 2 gives 2608 writes per test.
            MySharePreferences.editor.putInt("TEST_"+arrTest.get(i).getId()+"_PART_3_TOTAL_QUES", 0);
        }
    }

    /**
     * The next screen is a new HomeFragment, which is handed to MainActivity.showQuangCaoFull with
     * 2; what happens next is decided there.
     */
    public void onBack() {
        HomeFragment homeFragment = new HomeFragment();
        ((MainActivity)getActivity()).showQuangCaoFull(homeFragment, 2);
        GoogleAnalytic.sendActiontracker(MainActivity.mTracker, "Setting Screen", "Press button", "Back");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Setting 0 here is what lets a waiting result dialog appear within about one second of
        // returning.
        onPause = 0;
        GoogleAnalytic.sendScreenName(MainActivity.mTracker, "Setting Screen");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Setting 1 here makes a finished deletion hold its result dialog rather than showing it
        // while the fragment is not resumed.
        onPause = 1;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A pending result dialog is dropped, and the progress dialog goes with its window.
        onPause = 2;
        // The progress dialog exists only once a deletion has started, hence the null check.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Set to 1 in onPause, to 0 in onResume and to 2 in onDestroy. It starts at 0, so a task that
     * finishes before any pause shows its dialog at once.
     */
    private int onPause = 0;

    private ProgressDialog progressDialog;
}

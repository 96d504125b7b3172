/*
 * Lists the practice tests of one level and, when one is tapped, decides whether its audio and
 * image files must be downloaded before the test starts. A tap fills the audio and image link
 * lists by checking the device folder. If nothing is missing, it goes through the storage
 * permission check straight to onClickTest; otherwise it asks to download and chains
 * checkPermission, getAudios, getImages and finally onClickTest. onClickTest reads per-test
 * progress keys from the "MyPref" shared preferences to start fresh, resume at the saved part and
 * question, or wipe progress first. The selected test is kept in the test field so these
 * asynchronous callbacks can use it, and static flags on MainActivity record whether each kind of
 * resource is complete.
 */
package com.telvadex.hsk.activity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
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
import com.telvadex.hsk.ulti.AnalyticsApplication;
import com.telvadex.hsk.adapter.TestAdapter;
import com.telvadex.hsk.model.Test;
import com.telvadex.hsk.ulti.ConfirmDialogCallBack;
import com.telvadex.hsk.ulti.ConfirmDialogFragment2;
import com.telvadex.hsk.ulti.ConnectionDetector;
import com.telvadex.hsk.ulti.DialogCallBack;
import com.telvadex.hsk.ulti.DividerItemDecoration;
import com.telvadex.hsk.ulti.DownloadMultipleFiles;
import com.telvadex.hsk.ulti.GoogleAnalytic;
import com.telvadex.hsk.ulti.GuideDialogFragment;
import com.telvadex.hsk.ulti.MySharePreferences;
import com.telvadex.hsk.ulti.RecyclerTouchListener;
import com.telvadex.hsk.ulti.ServerCallback;

import java.io.File;
import java.util.ArrayList;

/**
 * Hosted by MainActivity: getActivity() is cast to MainActivity throughout, so attaching this
 * fragment to any other activity type fails with a ClassCastException.
 */
public class TestFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    /**
     * Request code whose grant continues into the download chain via getAudios. It must differ
     * from the code below, because onRequestPermissionsResult picks the follow-up step by this
     * value alone.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1234;
    /**
     * Request code whose grant skips downloading and goes straight to onClickTest; it is used when
     * all files of the tapped test are already present.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_2 = 4321;

    /**
     * Test chosen by the last tap. It is set before any dialog or download starts and is read
     * later by their callbacks, so a second tap in between changes which test they act on.
     */
    private Test test;
    /**
     * Level passed through newInstance; it stays 0 when the fragment has no arguments, and it
     * selects which tests getData loads.
     */
    private int level;

    private RecyclerView recyclerView;
    private TestAdapter mAdapter;
    /**
     * Backing list of the adapter. getData fills it and onClick indexes it by adapter position, so
     * both must see the same order.
     */
    private ArrayList<Test> tempEntries = new ArrayList<>();

    LinearLayoutManager linearLayoutManager;
    /**
     * Download URLs built by getDownloadLink for the tapped test; only the first
     * listAudioName.size() slots are filled, one per missing file.
     */
    String[] listAudioLink;
    /**
     * Names of the audio files missing from the device folder, in the same order as the filled
     * slots of listAudioLink; cleared and refilled on each tap.
     */
    ArrayList<String> listAudioName = new ArrayList<String>();

    /**
     * Image URLs built by getDownloadImageLink, laid out the same way as listAudioLink.
     */
    String[] listImageLink;
    /**
     * Names of the missing image files, kept aligned with the filled slots of listImageLink.
     */
    ArrayList<String> listImageName = new ArrayList<String>();

    public TestFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the level in the argument bundle so it survives fragment re-creation; onCreate reads
     * it back under the same key.
     */
    public static TestFragment newInstance(int level) {
        TestFragment fragment = new TestFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, level);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the level keeps its default of 0.
        if (getArguments() != null) {
            level = getArguments().getInt(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_test, container, false);

        // Both completeness flags are cleared on every view creation, so a value left by a
        // previously opened test does not carry over until the next tap sets them again.
        MainActivity.test_full_audio_resource = 0;
        MainActivity.test_full_image_resource = 0;
        recyclerView = (RecyclerView)rootView.findViewById(R.id.test_recycleview);
        // The adapter holds the same list instance that getData fills, which is why getData only
        // calls notifyDataSetChanged and never replaces the list.
        mAdapter = new TestAdapter(tempEntries,2);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(mAdapter);
        // Taps are detected by a RecyclerTouchListener on the list rather than inside the adapter;
        // the position it reports is used directly as the index into tempEntries.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getActivity(),
                recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // The tapped test is stored in the field first, because checkPermission, the
                // downloads and onClickTest all read it later, often from asynchronous callbacks.
                test = tempEntries.get(position);
                // Both checks run before branching, since each also fills the link and name lists
                // that getAudios and getImages later hand to the downloader. For example, a test
                // with three audio files, one of them missing, yields a three-slot link array with
                // one filled slot and one name, so audio_ok is false.
                boolean audio_ok = checkAudioExist(test.getId());
                boolean image_ok = checkImageExist(test.getId());
                // With every file present no download is needed: only the storage permission is
                // checked before onClickTest, using the second request code.
                if(audio_ok && image_ok){
                    MainActivity.test_full_audio_resource = 1;
                    MainActivity.test_full_image_resource = 1;
                    checkPermission2();
                }
                else {
                    // The flags are set to 0 here and become 1 only when the matching download in
                    // getAudios or getImages succeeds.
                    MainActivity.test_full_audio_resource = 0;
                    MainActivity.test_full_image_resource = 0;
                    // A missing file needs a network download, so an offline user gets an info
                    // dialog and the method returns early, which also skips the analytics event.
                    ConnectionDetector detector = new ConnectionDetector(getActivity());
                    if(detector.isConnectingToInternet()) {
                        // The confirm dialog starts the download only on accept and declining does
                        // nothing; setCancelable(false) keeps it from being dismissed without a
                        // choice.
                        ConfirmDialogFragment2 fragment = ConfirmDialogFragment2.newInstance("Bạn cần tải dữ liệu cho bài thi này trước. Bạn có muốn tải dữ liệu không?",
                                "Có", "Không", new ConfirmDialogCallBack() {
                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onAccept() {
                                // test was set by the tap above; the null check keeps the callback
                                // from acting when no test is selected.
                                if(test!=null)
                                    checkPermission();
                            }
                        });
                        fragment.setCancelable(false);
                        fragment.show(getActivity().getSupportFragmentManager(), "Dialog Confirm");
                    }
                    else {
                        GuideDialogFragment.newInstance("Thông báo", "Vui lòng kiểm tra kết nối mạng!", "OK", null)
                                .show(getActivity().getSupportFragmentManager(), "Dialog Info");
                        return;
                    }
                }

                // Reached when all files exist or when the confirm dialog has been shown; the
                // event is sent right away, not after the user answers the dialog.
                GoogleAnalytic.sendActiontracker(MainActivity.mTracker, "Test Screen", "Press Test", test.getName());
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState){
                    case RecyclerView.SCROLL_STATE_SETTLING: {
                        break;
                    }
                }
            }
        });

        //action bar
        getData();
        // Turns on options-menu participation so onCreateOptionsMenu and onPrepareOptionsMenu
        // below get called. The toolbar styling that follows writes directly to MainActivity's
        // public fields.
        setHasOptionsMenu(true);
        ((MainActivity) getActivity()).getSupportActionBar().show();
        ((MainActivity) getActivity()).mToolbar.setBackgroundColor(Color.rgb(249, 166, 26));
        ((MainActivity) getActivity()).actionBarTitle.setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).actionBarTitle.setTextColor(Color.WHITE);
        // The title follows the static MainActivity.current_level, not the level argument used by
        // getData. For any value outside 1 to 6 the title text is left as it was.
        if (MainActivity.current_level == 1)
            ((MainActivity) getActivity()).actionBarTitle.setText(getString(R.string.test_level_1));
        else if (MainActivity.current_level == 2)
            ((MainActivity) getActivity()).actionBarTitle.setText(getString(R.string.test_level_2));
        else if (MainActivity.current_level == 3)
            ((MainActivity) getActivity()).actionBarTitle.setText(getString(R.string.test_level_3));
        else if (MainActivity.current_level == 4)
            ((MainActivity) getActivity()).actionBarTitle.setText(getString(R.string.test_level_4));
        else if (MainActivity.current_level == 5)
            ((MainActivity) getActivity()).actionBarTitle.setText(getString(R.string.test_level_5));
        else if (MainActivity.current_level == 6)
            ((MainActivity) getActivity()).actionBarTitle.setText(getString(R.string.test_level_6));
        ((MainActivity) getActivity()).actionBarTitleImage.setVisibility(View.INVISIBLE);
        ((MainActivity) getActivity()).actionBarIconImage.setVisibility(View.GONE);
        ((MainActivity) getActivity()).mToolbar.setNavigationIcon(R.drawable.ic_action_back);

        return rootView;
    }

    /**
     * First step of the download path. With WRITE_EXTERNAL_STORAGE already granted it calls
     * getAudios directly; otherwise it requests the permission with the first request code, and
     * the chain resumes in onRequestPermissionsResult.
     */
    public void checkPermission(){
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, an explanation dialog comes first,
            // and the request is made whether the user taps OK or dismisses it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)){

                GuideDialogFragment fragment = GuideDialogFragment.newInstance("Cho phép HSK truy cập bộ nhớ của thiết bị",
                        "Ứng dụng cần lưu trữ cơ sở dữ liệu và các file bạn tải về ở trên bộ nhớ của thiết bị", "OK", new DialogCallBack() {
                    @Override
                    public void onDismiss() {
                        requestPermissions(
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                    }

                    @Override
                    public void onOk() {
                        requestPermissions(
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                    }
                });
                fragment.show(getActivity().getSupportFragmentManager(), "Dialog Info");
            } else {
                // Without a rationale the request is made directly. A refusal leads to no further
                // step, because onRequestPermissionsResult acts only on a grant.
                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        }
        else {
            // Permission already held, so the download chain starts at once using the lists filled
            // by checkAudioExist and checkImageExist during the tap.
            getAudios();
        }
    }

    /**
     * Same permission check as checkPermission, but for tests whose files are all present. It ends
     * in onClickTest instead of a download, either immediately or after a grant for the second
     * request code.
     */
    public void checkPermission2(){
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)){

                GuideDialogFragment fragment = GuideDialogFragment.newInstance("Cho phép HSK truy cập bộ nhớ của thiết bị",
                        "Dữ liệu bài test này được lưu ở trên bộ nhớ của thiết bị", "OK", new DialogCallBack() {
                    @Override
                    public void onDismiss() {
                        requestPermissions(
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_2);
                    }

                    @Override
                    public void onOk() {
                        requestPermissions(
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_2);
                    }
                });
                fragment.show(getActivity().getSupportFragmentManager(), "Dialog Info");
            } else {
                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_2);
            }
        }
        else {
            // No download step is needed here, so the permission path goes straight to choosing
            // how the test starts.
            onClickTest();
        }
    }

    /**
     * Decides how the selected test starts, based on its saved state in the "MyPref" preferences.
     * A finished test asks whether to redo it and wipes progress on accept. An unstarted test
     * (SAVE key 0) opens the listening part at question 0. A started test offers either resuming
     * at the saved part and question or wiping progress and restarting.
     */
    public void onClickTest() {
        // isFinish comes from the FINISH key read in getData when the list was built, so it
        // reflects the state at that moment, not any later write.
        if(test.isFinish()) {
            ConfirmDialogFragment2 fragment = ConfirmDialogFragment2.newInstance("Bạn đã hoàn thành bài test này. Bạn có muốn làm lại không?",
                    "Có", "Không", new ConfirmDialogCallBack() {
                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onAccept(){
                            // The static preferences and editor of MySharePreferences are
                            // reassigned here; any other code using them shares these same
                            // objects.
                            MySharePreferences.preferences = getActivity().
                                    getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                            MySharePreferences.editor = MySharePreferences.preferences.edit();
                            // Every key is built as "TEST_" + id + suffix; for a test with id 5
                            // this writes TEST_5_SAVE. Setting CURRENT_PART to 1 and the question
                            // indexes to 0 makes a later resume start at the first listening
                            // question.
                            MySharePreferences.editor.putInt("TEST_"+test.getId()+"_SAVE", 0);
                            MySharePreferences.editor.putInt("TEST_"+test.getId()+"_FINISH", 0);
                            MySharePreferences.editor.putInt("TEST_"+test.getId()+"_LISTEN_RIGHT_ANSWER", 0);
                            MySharePreferences.editor.putInt("TEST_"+test.getId()+"_READ_RIGHT_ANSWER", 0);
                            MySharePreferences.editor.putInt("TEST_"+test.getId()+"_WRITE_RIGHT_ANSWER", 0);
                            MySharePreferences.editor.putInt("TEST_"+test.getId()+"_WRITE_RIGHT_TOTAL_SCORE", 0);
                            MySharePreferences.editor.putInt("TEST_"+test.getId()+"_CURRENT_PART", 1);
                            MySharePreferences.editor.putInt("TEST_"+test.getId()+"_PART_1_CURRENT_QUES", 0);
                            MySharePreferences.editor.putInt("TEST_"+test.getId()+"_PART_2_CURRENT_QUES", 0);
                            MySharePreferences.editor.putInt("TEST_"+test.getId()+"_PART_3_CURRENT_QUES", 0);
                            MySharePreferences.editor.putInt("TEST_"+test.getId()+"_TIME_REMAIN", 0);
                            //listening
                            ArrayList<String> ques = new ArrayList<String>();
                            MySharePreferences.getTestListeningParentQues(getActivity(), ques, test.getId());
                            int size = ques.size();
                            // For each listening parent index i, the child count gives how many
                            // answer slots j to clear. For example, i=2 and j=1 clears
                            // TEST_5_LISTEN_QUESTION_2_SELECT_1 together with its TEXTBOX,
                            // TEXTAREA and ADDED keys.
                            for(int i =0; i < size; i++) {
                                int child_size = MySharePreferences.getTestListeningChildTotalQues(getActivity(), test.getId(), ques.get(i));
                                for (int j = 0; j < child_size; j++) {
                                    MySharePreferences.editor.putInt("TEST_" + test.getId()+"_LISTEN_QUESTION_"+i+"_SELECT_"+j, 0);
                                    MySharePreferences.editor.putString("TEST_" + test.getId()+"_LISTEN_QUESTION_"+i+"_TEXTBOX_"+j, "");
                                    MySharePreferences.editor.putString("TEST_" + test.getId()+"_LISTEN_QUESTION_"+i+"_TEXTAREA_"+j, "");
                                    MySharePreferences.editor.putInt("TEST_" + test.getId()+"_LISTEN_QUESTION_"+i+"_ADDED_"+j, 0);
                                }
                                MySharePreferences.editor.putInt("TEST_" + test.getId()+"_LISTEN_QUESTION_"+i, 0);
                            }
                            MySharePreferences.editor.putInt("TEST_" + test.getId()+ "_PART_1_TOTAL_QUES", 0);
                            //reading
                            MySharePreferences.getTestReadingParentQues(getActivity(), ques, test.getId());
                            size = ques.size();
                            // The same ques list object is passed on for the reading and writing
                            // parents. Keys use the loop index i, so the order the helper returns
                            // decides which stored answer belongs to which question.
                            for(int i =0; i < size; i++) {
                                int child_size = MySharePreferences.getTestReadingChildTotalQues(getActivity(), test.getId(), ques.get(i));
                                for (int j = 0; j < child_size; j++) {
                                    MySharePreferences.editor.putInt("TEST_" + test.getId()+"_READ_QUESTION_"+i+"_SELECT_"+j, 0);
                                    MySharePreferences.editor.putString("TEST_" + test.getId()+"_READ_QUESTION_"+i+"_TEXTBOX_"+j, "");
                                    MySharePreferences.editor.putString("TEST_" + test.getId()+"_READ_QUESTION_"+i+"_TEXTAREA_"+j, "");
                                    MySharePreferences.editor.putInt("TEST_" + test.getId()+"_READ_QUESTION_"+i+"_ADDED_"+j, 0);
                                }
                                MySharePreferences.editor.putInt("TEST_" + test.getId()+"_READ_QUESTION_"+i, 0);
                            }
                            MySharePreferences.editor.putInt("TEST_" + test.getId()+"_PART_2_TOTAL_QUES", 0);
                            //writing
                            MySharePreferences.getTestWritingParentQues(getActivity(), ques, test.getId());
                            size = ques.size();
                            for(int i =0; i < size; i++) {
                                int child_size = MySharePreferences.getTestWritingChildTotalQues(getActivity(), test.getId(), ques.get(i));
                                for (int j = 0; j < child_size; j++) {
                                    MySharePreferences.editor.putInt("TEST_" + test.getId()+"_WRITE_QUESTION_"+i+"_SELECT_"+j, 0);
                                    MySharePreferences.editor.putString("TEST_" + test.getId()+"_WRITE_QUESTION_"+i+"_TEXTBOX_"+j, "");
                                    MySharePreferences.editor.putString("TEST_" + test.getId()+"_WRITE_QUESTION_"+i+"_TEXTAREA_"+j, "");
                                    MySharePreferences.editor.putInt("TEST_" + test.getId()+"_WRITE_QUESTION_"+i+"_ADDED_"+j, 0);
                                }
                                MySharePreferences.editor.putInt("TEST_" + test.getId()+"_WRITE_QUESTION_"+i, 0);
                            }
                            MySharePreferences.editor.putString("TEST_" + test.getId()+"_ANSWER_TEXTAREA_SPECIAL", "");
                            MySharePreferences.editor.putInt("TEST_" + test.getId()+"_PART_3_TOTAL_QUES", 0);
                            // apply writes to disk asynchronously but updates the in-memory
                            // preferences at once, so the listening fragment opened next already
                            // sees the cleared values.
                            MySharePreferences.editor.apply();
                            //start test
                            TestListeningFragment fragment = TestListeningFragment.newInstance(test.getId(),0);
                            ((MainActivity) getActivity()).showQuangCaoFull(fragment,1);
                        }
                    });
            // The dialog is not cancelable, so the user must pick one of the two buttons;
            // declining leaves all saved progress untouched.
            fragment.setCancelable(false);
            fragment.show(getActivity().getSupportFragmentManager(), "Dialog Confirm");
        }
        else {
            MySharePreferences.preferences = getActivity().
                    getSharedPreferences("MyPref", Context.MODE_PRIVATE);
            // SAVE stays 0 until some test screen stores progress for this id, and both reset
            // blocks set it back to 0; a missing key also reads as 0.
            int save =MySharePreferences.preferences.getInt("TEST_"+test.getId()+"_SAVE", 0);
            if(save==0){//never started
                TestListeningFragment fragment = TestListeningFragment.newInstance(test.getId(),0);
                ((MainActivity) getActivity()).showQuangCaoFull(fragment,1);
            }
            else{
                // For a test with saved progress, onAccept resumes and onCancel (the second
                // button) wipes progress and restarts. The wipe repeats the finished-test reset
                // above, so any key added to one reset block must also be added to the other.
                ConfirmDialogFragment2 fragment = ConfirmDialogFragment2.newInstance("Bạn muốn làm tiếp hay làm lại từ đầu bài test này?",
                        "Làm tiếp", "Làm lại", new ConfirmDialogCallBack() {
                    @Override
                    public void onCancel() {
                        MySharePreferences.preferences = getActivity().
                                getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                        MySharePreferences.editor = MySharePreferences.preferences.edit();
                        MySharePreferences.editor.putInt("TEST_"+test.getId()+"_SAVE", 0);
                        MySharePreferences.editor.putInt("TEST_"+test.getId()+"_FINISH", 0);
                        MySharePreferences.editor.putInt("TEST_"+test.getId()+"_LISTEN_RIGHT_ANSWER", 0);
                        MySharePreferences.editor.putInt("TEST_"+test.getId()+"_READ_RIGHT_ANSWER", 0);
                        MySharePreferences.editor.putInt("TEST_"+test.getId()+"_WRITE_RIGHT_ANSWER", 0);
                        MySharePreferences.editor.putInt("TEST_"+test.getId()+"_WRITE_RIGHT_TOTAL_SCORE", 0);
                        MySharePreferences.editor.putInt("TEST_"+test.getId()+"_CURRENT_PART", 1);
                        MySharePreferences.editor.putInt("TEST_"+test.getId()+"_PART_1_CURRENT_QUES", 0);
                        MySharePreferences.editor.putInt("TEST_"+test.getId()+"_PART_2_CURRENT_QUES", 0);
                        MySharePreferences.editor.putInt("TEST_"+test.getId()+"_PART_3_CURRENT_QUES", 0);
                        MySharePreferences.editor.putInt("TEST_"+test.getId()+"_TIME_REMAIN", 0);
                        //listening
                        ArrayList<String> ques = new ArrayList<String>();
                        MySharePreferences.getTestListeningParentQues(getActivity(), ques, test.getId());
                        int size = ques.size();
                        for(int i =0; i < size; i++) {
                            int child_size = MySharePreferences.getTestListeningChildTotalQues(getActivity(), test.getId(), ques.get(i));
                            for (int j = 0; j < child_size; j++) {
                                MySharePreferences.editor.putInt("TEST_" + test.getId()+"_LISTEN_QUESTION_"+i+"_SELECT_"+j, 0);
                                MySharePreferences.editor.putString("TEST_" + test.getId()+"_LISTEN_QUESTION_"+i+"_TEXTBOX_"+j, "");
                                MySharePreferences.editor.putString("TEST_" + test.getId()+"_LISTEN_QUESTION_"+i+"_TEXTAREA_"+j, "");
                                MySharePreferences.editor.putInt("TEST_" + test.getId()+"_LISTEN_QUESTION_"+i+"_ADDED_"+j, 0);
                            }
                            MySharePreferences.editor.putInt("TEST_" + test.getId()+"_LISTEN_QUESTION_"+i, 0);
                        }
                        MySharePreferences.editor.putInt("TEST_" + test.getId()+ "_PART_1_TOTAL_QUES", 0);
                        //reading
                        MySharePreferences.getTestReadingParentQues(getActivity(), ques, test.getId());
                        size = ques.size();
                        for(int i =0; i < size; i++) {
                            int child_size = MySharePreferences.getTestReadingChildTotalQues(getActivity(), test.getId(), ques.get(i));
                            for (int j = 0; j < child_size; j++) {
                                MySharePreferences.editor.putInt("TEST_" + test.getId()+"_READ_QUESTION_"+i+"_SELECT_"+j, 0);
                                MySharePreferences.editor.putString("TEST_" + test.getId()+"_READ_QUESTION_"+i+"_TEXTBOX_"+j, "");
                                MySharePreferences.editor.putString("TEST_" + test.getId()+"_READ_QUESTION_"+i+"_TEXTAREA_"+j, "");
                                MySharePreferences.editor.putInt("TEST_" + test.getId()+"_READ_QUESTION_"+i+"_ADDED_"+j, 0);
                            }
                            MySharePreferences.editor.putInt("TEST_" + test.getId()+"_READ_QUESTION_"+i, 0);
                        }
                        MySharePreferences.editor.putInt("TEST_" + test.getId()+"_PART_2_TOTAL_QUES", 0);
                        //writing
                        MySharePreferences.getTestWritingParentQues(getActivity(), ques, test.getId());
                        size = ques.size();
                        for(int i =0; i < size; i++) {
                            int child_size = MySharePreferences.getTestWritingChildTotalQues(getActivity(), test.getId(), ques.get(i));
                            for (int j = 0; j < child_size; j++) {
                                MySharePreferences.editor.putInt("TEST_" + test.getId()+"_WRITE_QUESTION_"+i+"_SELECT_"+j, 0);
                                MySharePreferences.editor.putString("TEST_" + test.getId()+"_WRITE_QUESTION_"+i+"_TEXTBOX_"+j, "");
                                MySharePreferences.editor.putString("TEST_" + test.getId()+"_WRITE_QUESTION_"+i+"_TEXTAREA_"+j, "");
                                MySharePreferences.editor.putInt("TEST_" + test.getId()+"_WRITE_QUESTION_"+i+"_ADDED_"+j, 0);
                            }
                            MySharePreferences.editor.putInt("TEST_" + test.getId()+"_WRITE_QUESTION_"+i, 0);
                        }
                        MySharePreferences.editor.putString("TEST_" + test.getId()+"_ANSWER_TEXTAREA_SPECIAL", "");
                        MySharePreferences.editor.putInt("TEST_" + test.getId()+"_PART_3_TOTAL_QUES", 0);
                        // Same asynchronous apply as in the finished-test reset; the restart then
                        // opens the listening part at question 0.
                        MySharePreferences.editor.apply();
                        //start test
                        TestListeningFragment fragment = TestListeningFragment.newInstance(test.getId(),0);
                        ((MainActivity) getActivity()).showQuangCaoFull(fragment,1);
                    }

                    @Override
                    public void onAccept() {
                            //check part
                            int part = MySharePreferences.preferences.getInt("TEST_"+test.getId()+"_CURRENT_PART", 1);
                            // CURRENT_PART picks the fragment to resume: 1 for listening, 2 for
                            // reading, 3 for writing, each at its own saved question index. For
                            // example, part 2 with PART_2_CURRENT_QUES of 4 opens
                            // TestReadingFragment at 4. Any other stored value opens nothing.
                            // These reads use the static preferences assigned before the dialog
                            // was shown.
                            if(part==1){
                                int current_ques = MySharePreferences.preferences.getInt("TEST_"+test.getId()+"_PART_1_CURRENT_QUES", 0);
                                //start test
                                TestListeningFragment fragment = TestListeningFragment.newInstance(test.getId(),current_ques);
                                ((MainActivity) getActivity()).showQuangCaoFull(fragment,1);
                            }
                            else if(part==2){
                                int current_ques = MySharePreferences.preferences.getInt("TEST_"+test.getId()+"_PART_2_CURRENT_QUES", 0);
                                //start test
                                TestReadingFragment fragment = TestReadingFragment.newInstance(test.getId(),current_ques);
                                ((MainActivity) getActivity()).showQuangCaoFull(fragment,1);
                            }
                            else if(part==3){
                                int current_ques = MySharePreferences.preferences.getInt("TEST_"+test.getId()+"_PART_3_CURRENT_QUES", 0);
                                //start test
                                TestWritingFragment fragment = TestWritingFragment.newInstance(test.getId(),current_ques);
                                ((MainActivity) getActivity()).showQuangCaoFull(fragment,1);
                            }
                    }
                });
                fragment.setCancelable(false);
                fragment.show(getActivity().getSupportFragmentManager(), "Dialog Confirm");
            }
        }
    }

    /**
     * Loads the tests of this fragment's level into tempEntries and marks each one finished when
     * its TEST_<id>_FINISH key is above 0. It must run after mAdapter is created, since it ends
     * with notifyDataSetChanged on that adapter.
     */
    public void getData(){
        MySharePreferences.preferences = getActivity().
                getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        MySharePreferences.getTestLevel(getActivity(), tempEntries,level);
        for (int i=0; i<tempEntries.size(); i++){
            int finish = MySharePreferences.preferences.getInt("TEST_"+tempEntries.get(i).getId()+"_FINISH", 0);
            if(finish>0)
                tempEntries.get(i).setFinish(true);
            else
                tempEntries.get(i).setFinish(false);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Downloads the missing audio files recorded by the last checkAudioExist call, then continues
     * to getImages: directly on success, or after the user closes the failure dialog. On failure
     * the audio flag stays 0 while the chain still goes on.
     */
    public void getAudios() {
        DownloadMultipleFiles task = new DownloadMultipleFiles(1, listAudioName, getActivity(),new ServerCallback() {
            @Override
            public void onSuccess() {
                // Set only on a successful download; the failure path below leaves it at 0.
                MainActivity.test_full_audio_resource = 1;
                getImages();
            }

            @Override
            public void onFail() {
                MainActivity.test_full_audio_resource = 0;
                GuideDialogFragment fragment = GuideDialogFragment.newInstance("Rất tiếc!", "Không thể lấy về dữ liệu. Vui lòng thử lại sau...", "OK", new DialogCallBack() {
                    @Override
                    public void onDismiss() {
                        getImages();
                    }

                    @Override
                    public void onOk() {
                        getImages();
                    }
                });
                fragment.show(getActivity().getSupportFragmentManager(), "Dialog Info");
            }
        });
        // The follow-up steps run only from the callback above, never from code placed after this
        // call.
        task.execute(listAudioLink);
    }

    /**
     * Returns true when no audio file of the test is missing. A test whose audio list is empty
     * yields a zero-length array and also counts as complete; otherwise the result is false as
     * soon as at least one name was added for download.
     */
    public boolean checkAudioExist(String testId) {
        listAudioLink = getDownloadLink(listAudioName, testId);
        if (listAudioLink.length > 0 && listAudioName.size() > 0)
            return false;
        else
            return true;
    }

    /**
     * Clears file_name, collects the audio files of test id, and keeps those not found in the
     * HSKPractice folder on external storage. The returned array is sized to all files but filled
     * from index 0 only for missing ones: with 4 files of which 1 is missing, slot 0 holds its URL
     * and slots 1 to 3 stay null.
     */
    public String[] getDownloadLink(ArrayList<String> file_name,String id) {
        file_name.clear();
        ArrayList<String> list_sound_files = new ArrayList<String>();
        MySharePreferences.getAudioOfTest(getActivity(), list_sound_files, id);
        int cpt = 0;
        String[] reLink = new String[list_sound_files.size()];

        File folder = new File(Environment.getExternalStorageDirectory().getPath(),
                "HSKPractice");
        boolean doSave = false;
        // The folder is created when absent so that it exists before each file is looked up in it.
        if (!folder.exists())
            doSave = folder.mkdir();
        if (doSave) {
            folder.mkdirs();
        }
        for (int i = 0; i < list_sound_files.size(); i++) {
            String file_st = list_sound_files.get(i);
            File file = new File(folder + File.separator + file_st);

            // only files not yet on the device are downloaded
            if (!file.exists()) {
                // The URL is the server base plus the audio/ path and the stored file name. cpt
                // and file_name grow together, which keeps each URL aligned with its name.
                reLink[cpt] = AnalyticsApplication.SERVER_URL + "audio/" + file_st;
                cpt++;
                file_name.add(file_st);
            }

        }
        return reLink;
    }

    /**
     * Last download step: fetches the missing images, then continues to onClickTest on success or
     * after the failure dialog, so the test still opens when some images could not be fetched.
     */
    public void getImages() {
        DownloadMultipleFiles task = new DownloadMultipleFiles(2, listImageName, getActivity(),new ServerCallback() {
            @Override
            public void onSuccess() {
                // Set only on success; the failure path leaves the image flag at 0 and still calls
                // onClickTest.
                MainActivity.test_full_image_resource = 1;
                onClickTest();
            }

            @Override
            public void onFail() {
                MainActivity.test_full_image_resource = 0;
                GuideDialogFragment fragment = GuideDialogFragment.newInstance("Rất tiếc!", "Không thể lấy về dữ liệu. Vui lòng thử lại sau...", "OK", new DialogCallBack() {
                    @Override
                    public void onDismiss() {
                        onClickTest();
                    }

                    @Override
                    public void onOk() {
                        onClickTest();
                    }
                });
                fragment.show(getActivity().getSupportFragmentManager(), "Dialog Info");
            }
        });
        task.execute(listImageLink);
    }

    /**
     * Same completeness rule as checkAudioExist, applied to the image lists.
     */
    public boolean checkImageExist(String testId) {
        listImageLink = getDownloadImageLink(listImageName, testId);
        if (listImageLink.length > 0 && listImageName.size() > 0)
            return false;
        else
            return true;
    }

    /**
     * Calls getImageOfTest with 1, 2 and 3 in turn, collecting into one list, then keeps only
     * files absent from the HSKPractice folder. The returned array uses the same front-filled
     * layout as getDownloadLink.
     */
    public String[] getDownloadImageLink(ArrayList<String> file_name,String id) {
        file_name.clear();
        ArrayList<String> list_image_files = new ArrayList<String>();
        MySharePreferences.getImageOfTest(getActivity(), list_image_files, id,1);
        MySharePreferences.getImageOfTest(getActivity(), list_image_files, id,2);
        MySharePreferences.getImageOfTest(getActivity(), list_image_files, id,3);
        int cpt = 0;
        String[] reLink = new String[list_image_files.size()];

        File folder = new File(Environment.getExternalStorageDirectory().getPath(),
                "HSKPractice");
        boolean doSave = false;
        if (!folder.exists())
            doSave = folder.mkdir();
        if (doSave) {
            folder.mkdirs();
        }
        for (int i = 0; i < list_image_files.size(); i++) {
            String file_st = list_image_files.get(i);
            File file = new File(folder + File.separator + file_st);

            if (!file.exists()) {
                // Images use the images/ path under the same server base as the audio files.
                reLink[cpt] = AnalyticsApplication.SERVER_URL + "images/" + file_st;
                cpt++;
                file_name.add(file_st);
            }

        }
        return reLink;
    }




    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
    }

    /**
     * Hides the three regular toolbar actions inflated from menu_main and shows action_none; this
     * runs each time the menu is prepared.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu){
        menu.findItem(R.id.action_setup).setVisible(false);
        menu.findItem(R.id.action_list).setVisible(false);
        menu.findItem(R.id.action_share).setVisible(false);
        menu.findItem(R.id.action_none).setVisible(true);
    }

    /**
     * Returns to TestLevelFragment through MainActivity.showQuangCaoFull, passing 2 where starting
     * a test passes 1.
     */
    public void onBack(){
        TestLevelFragment fragment_level = new TestLevelFragment();
        ((MainActivity) getActivity()).showQuangCaoFull(fragment_level,2);
    }

    /**
     * action_settings and action_setup are consumed without doing anything; the home button goes
     * back to the level list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        } else if(id==android.R.id.home){
            onBack();
            return true;
        } else if(id==R.id.action_setup){
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Routes the permission result by request code: a grant for the first code continues the
     * download chain, and a grant for the second opens the test directly. A denial, or the empty
     * result array Android delivers when a request is interrupted, ends the flow with no message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                   getAudios();
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onClickTest();
                }
                break;
            }
        }
    }
}

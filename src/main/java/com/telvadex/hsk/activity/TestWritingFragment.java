/*
 * Runs one screen of the writing part of a timed test: it loads the parent question at index pos
 * and that parent's child questions through MySharePreferences, builds their question and answer
 * views into mainContent at run time, and grades and stores the answers in shared preferences when
 * the user moves on. Next, Previous and Submit replace this fragment through MainActivity.
 * Progress passes between screens only through preference keys built from testID, such as
 * TIME_REMAIN, the per-child SELECT, TEXTBOX and TEXTAREA entries, and the ADDED flags that stop a
 * child being counted twice. A Handler drives several runnables: displayTime mirrors
 * MainActivity.test_time and ends the test when the activity flags it finished,
 * checkInternetConnection polls connectivity, and two countdowns time the reading and writing
 * phases of the level 6 essay. The pause and onPause fields decide whether lifecycle callbacks and
 * the connectivity poll may restart the shared isCountTime clock.
 */
package com.telvadex.hsk.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvadex.hsk.R;
import com.telvadex.hsk.ulti.AnalyticsApplication;
import com.telvadex.hsk.model.Question;
import com.telvadex.hsk.ulti.ConfirmDialogCallBack;
import com.telvadex.hsk.ulti.ConfirmDialogFragment2;
import com.telvadex.hsk.ulti.ConnectionDetector;
import com.telvadex.hsk.ulti.DialogCallBack;
import com.telvadex.hsk.ulti.GoogleAnalytic;
import com.telvadex.hsk.ulti.GuideDialogFragment;
import com.telvadex.hsk.ulti.MySharePreferences;
import com.telvadex.hsk.ulti.MyWebview;
import com.telvadex.hsk.ulti.SaveDialogCallBack;
import com.telvadex.hsk.ulti.SaveDialogFragment;
import com.telvadex.hsk.ulti.ScreenUlti;
import com.telvadex.hsk.ulti.SoftKeyboardStateWatcher;
import com.telvadex.hsk.ulti.SongUtilities;
import com.telvadex.hsk.ulti.TimeUlti;
import com.telvadex.hsk.ulti.ViewUlti;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.select.Elements;

public class TestWritingFragment extends Fragment {
    /**
     * Bundle key for the test id. newInstance writes it and onCreate reads it back, so the two
     * sides must use the same constant.
     */
    private static final String ARG_PARAM1 = "param1";
    /**
     * Bundle key for the parent question index within listQuestions, written by newInstance and
     * read by onCreate into pos.
     */
    private static final String ARG_PARAM2 = "param2";

    /**
     * Set to 1 by saveTestAndQuit and finishAndShowScore once the test is left or scored.
     */
    int finish = 0;
    /**
     * Lifecycle flag: 1 after onPause stopped the clock, cleared by onResume when it restarts it.
     * While it is 1 the connectivity poll only reschedules itself every three seconds and shows no
     * notice.
     */
    int onPause = 0;
    /**
     * Hold flag: 1 while a dialog or a finished submit owns the clock. onPause and onResume return
     * early when it is 1, so they neither stop nor restart isCountTime. onBackPress sets it, and
     * only the save dialog's Cancel clears it again.
     */
    int pause = 0;

    /**
     * Created lazily in onCreateView, so a view rebuilt for the same fragment keeps the existing
     * detector; polled by checkInternetConnection.
     */
    ConnectionDetector connectionDetector;

    /**
     * Test id from the arguments; null when no arguments were set. Every preference key this class
     * reads or writes begins with TEST_ followed by this id.
     */
    private String testID;
    /**
     * Index of the parent question in listQuestions shown on this screen. The Next and Previous
     * handlers change it just before building the replacement fragment, and it is part of the
     * per-screen preference keys, so answers are saved and restored under the same index only
     * while it matches the screen shown.
     */
    private int pos;
    /**
     * Parent questions of the writing part, filled by MySharePreferences.getTestWriting in
     * onCreateView; its size decides whether this screen shows Next or Submit and whether Next may
     * advance.
     */
    ArrayList<Question> listQuestions = new ArrayList<Question>();
    /**
     * Children of the current parent. The loops in onCreateView, addAnswerLayout and checkAnswer
     * all walk this list with the same index, and that index is part of the view tags and of the
     * preference keys, so the list order must be the same on every visit.
     */
    ArrayList<Question> listChildQuestions = new ArrayList<Question>();
    /**
     * The parent at pos. Its getCau_hoi string picks the layout branch in onCreateView, and its
     * getDang_cau_hoi decides whether savePressBack stores text areas.
     */
    Question question;

    /**
     * Root layout handed to each SoftKeyboardStateWatcher created in onCreateView.
     */
    RelativeLayout rootView;

    /**
     * Container that receives every dynamically built question, answer and button view.
     * findViewWithTag on it locates the previous child's answer block for layout and the edit
     * boxes that checkAnswer and savePressBack read.
     */
    RelativeLayout mainContent;
    /**
     * Second container, made visible and filled only for the level 6 essay that has no children.
     */
    RelativeLayout mainContent_2;

    /**
     * Shows the overall test clock; displayTime rewrites it every 100 ms from
     * MainActivity.test_time, and initQuestion sets it once right away.
     */
    TextView timeTitle;
    RelativeLayout musicBar;

    /**
     * Phase clock of the level 6 essay, written by countTimeReading and countTimeWriting. This
     * view and the text area, buttons and paragraph after it are bound only in the essay branch,
     * so on other screens they stay null.
     */
    TextView textTime;
    EditText textAreaTime;
    MyWebview textParagraph;
    ImageView btnSubmit;
    ImageView btnSubmit_read;
    ImageView btnPrevious;

    /**
     * Milliseconds left in the essay reading phase. Each counted tick subtracts 1000 once a
     * second, so the 600000 set in onCreateView lasts 600 ticks, ten minutes of counted time.
     */
    private int time_reading;
    /**
     * Milliseconds left in the essay writing phase; the 1800000 set when reading ends gives 1800
     * one-second ticks, thirty minutes of counted time.
     */
    private int time_writing;
    /**
     * Set true when the reading phase ends, either by its countdown reaching zero or by the read
     * button.
     */
    private boolean finish_reading = false;
    /**
     * Set true by countTimeWriting on the tick that reaches zero, false on every earlier counted
     * tick.
     */
    private boolean finish_writing = false;

    /**
     * Handler used to post runnables to update the UI.
     */
    private Handler mHandler = new Handler();
    /**
     * Simple Runnable that updates the UI.
     */
    private final Runnable countTimeReading = new Runnable() {
        // Ticks once a second. A tick only counts while MainActivity.isCountTime is true; when it
        // is false the runnable reposts itself without subtracting, so pausing the test also
        // pauses this phase. Once time_reading reaches zero the screen switches to writing and the
        // writing countdown starts, and the following run falls into the else branch and ends the
        // loop.
        public void run() {
            if (time_reading > 0) {
                // The cast assumes the fragment is attached to a MainActivity; every cast to
                // MainActivity in this class makes the same assumption.
                if (((MainActivity) getActivity()).isCountTime == true) {
                    time_reading = time_reading - 1000;
                    textTime.setText(TimeUlti.convertTime(time_reading));

                    // Reading time is over, and the screen makes the same switch the read button
                    // performs. Example: with 1000 ms left the tick brings it to 0, the paragraph
                    // and read button hide, the text area and essay Submit button show, the text
                    // area takes focus, and countTimeWriting starts from 1800000.
                    if (time_reading <=0) {
                        finish_reading = true;
                        textParagraph.setVisibility(View.GONE);
                        btnSubmit_read.setVisibility(View.GONE);
                        btnSubmit.setVisibility(View.VISIBLE);
                        textAreaTime.setVisibility(View.VISIBLE);
                        textAreaTime.requestFocus();
                        time_writing = 1800000;
                        // Removing before posting keeps at most one writing countdown queued, even
                        // if the read button had already started one.
                        mHandler.removeCallbacks(countTimeWriting);
                        mHandler.post(countTimeWriting);
                    } else {
                        finish_reading = false;
                    }
                }

                // Rescheduled even on the tick that reached zero; that last run sees time_reading
                // at 0 and ends the loop through the else branch.
                mHandler.postDelayed(this, 1000);

            } else {
                // Clears any queued copy of this runnable, so the reading countdown stops until
                // onCreateView or the read button posts it again.
                mHandler.removeCallbacks(this);
            }
        }
    };

    private final Runnable countTimeWriting = new Runnable() {
        // Same pattern as the reading countdown: a tick counts only while isCountTime is true.
        // Reaching zero only sets finish_writing; the text area stays open and nothing is
        // submitted from here, and the next run ends the loop.
        public void run() {
            if (time_writing > 0) {
                if (((MainActivity) getActivity()).isCountTime == true) {
                    time_writing = time_writing - 1000;
                    textTime.setText(TimeUlti.convertTime(time_writing));

                    if (time_writing <=0) {
                        finish_writing = true;
                    } else {
                        finish_writing = false;
                    }
                }

                mHandler.postDelayed(this, 1000);

            } else {
                mHandler.removeCallbacks(this);
            }
        }
    };

    private final Runnable displayTime = new Runnable() {
        // Polls every 100 ms, copying MainActivity.test_time into timeTitle. When
        // MainActivity.isFinishTest becomes true it hides the keyboard, stops both essay
        // countdowns, shows the time-up notice and stops rescheduling itself.
        public void run() {
            timeTitle.setText(TimeUlti.convertTime(((MainActivity) getActivity()).test_time));
            if (((MainActivity) getActivity()).isFinishTest == false) {
                mHandler.postDelayed(this, 100);
            } else {

                hideSoftKeyboard();
                mHandler.removeCallbacks(countTimeReading);
                mHandler.removeCallbacks(countTimeWriting);

                // The notice's OK button and its dismissal both lead to finishAndShowScore, which
                // grades this screen, marks the test finished and shows the score report.
                GuideDialogFragment.newInstance("Thông báo", "Hết thời gian!", "OK", new DialogCallBack() {
                    @Override
                    public void onDismiss() {
                        finishAndShowScore();
                    }

                    @Override
                    public void onOk() {
                        finishAndShowScore();
                    }
                }).show(getActivity().getSupportFragmentManager(), "Dialog Info");

                // Removes any queued copy; displayTime then stays stopped until initQuestion posts
                // it again.
                mHandler.removeCallbacks(this);
            }

        }
    };

    private final Runnable checkInternetConnection = new Runnable() {
        // Checks connectivity every second while online. When offline it waits during a lifecycle
        // pause or a hold, retrying every three seconds. Otherwise it stops polling and, if either
        // MainActivity.test_full_audio_resource or test_full_image_resource differs from 1, halts
        // the clock and shows a notice whose buttons save the test and quit. When both flags equal
        // 1 it stops polling without any notice.
        public void run() {
            if (!connectionDetector.isConnectingToInternet()) {
                // onPause is 1 after a lifecycle pause; the check waits in three-second steps
                // until onResume clears it.
                if (onPause == 1) {
                    mHandler.postDelayed(this, 3000);
                } else {
                    // pause is 1 while another dialog or a finished submit holds the screen, so no
                    // notice is stacked over it; the check keeps waiting in three-second steps.
                    if (pause == 1) {
                        mHandler.postDelayed(this, 3000);
                    } else {

                        // Either flag other than 1 brings up the notice; only both equal to 1 lets
                        // the test carry on offline.
                        if (MainActivity.test_full_audio_resource != 1 || MainActivity.test_full_image_resource != 1) {
                            hideSoftKeyboard();
                            // Setting the hold before the notice keeps onResume from restarting
                            // the clock while it is shown.
                            pause = 1;
                            ((MainActivity) getActivity()).isCountTime = false;
                            // OK and dismissal both run saveTestAndQuit, which stores progress and
                            // the remaining time before leaving the test.
                            GuideDialogFragment.newInstance("Thông báo", "Vui lòng kiểm tra kết nối mạng...", "OK", new DialogCallBack() {
                                @Override
                                public void onDismiss() {
                                    saveTestAndQuit();
                                }

                                @Override
                                public void onOk() {
                                    saveTestAndQuit();
                                }
                            }).show(getActivity().getSupportFragmentManager(), "Dialog Info");
                        }

                        // Offline checks end here whether or not the notice was shown; only a new
                        // onCreateView posts this runnable again.
                        mHandler.removeCallbacks(this);
                    }
                }
            } else {
                // Online: check again in one second.
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    public TestWritingFragment() {
        // Required empty public constructor
    }

    public static TestWritingFragment newInstance(String testID, int position) {
        // Packs the test id and parent index into the arguments bundle rather than into fields, so
        // they survive the framework re-creating the fragment through the empty constructor.
        TestWritingFragment fragment = new TestWritingFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, testID);
        args.putInt(ARG_PARAM2, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments testID stays null and pos stays 0, and onCreateView then looks
        // questions up with those values.
        if (getArguments() != null) {
            testID = getArguments().getString(ARG_PARAM1);
            pos = getArguments().getInt(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching to the container; the framework attaches the returned view.
        View view = inflater.inflate(R.layout.fragment_test_writing, container, false);

        // The lists start empty in each new fragment, and listQuestions.get(pos) right after
        // relies on getTestWriting having added at least pos + 1 parents.
        MySharePreferences.getTestWriting(getActivity(), listQuestions, testID);
        question = listQuestions.get(pos);

        // Children are looked up by the parent's id, so the child list always belongs to the
        // question at pos.
        MySharePreferences.getTestWritingChild(getActivity(), listChildQuestions, testID, question.getId());

        // The detector is created once per fragment and reused if the view is built again.
        if (connectionDetector == null) {
            connectionDetector = new ConnectionDetector(getActivity());
        }

        // First connectivity check three seconds after the view is built; the runnable then
        // schedules itself according to the network state.
        mHandler.postDelayed(checkInternetConnection, 3000);

        // The clock title is bound here, before the content is built, because initQuestion at the
        // end of this method writes to it.
        timeTitle = (TextView) view.findViewById(R.id.music_time);
        musicBar = (RelativeLayout) view.findViewById(R.id.music_bar);

        rootView = (RelativeLayout) view.findViewById(R.id.layout);

        mainContent = (RelativeLayout) view.findViewById(R.id.main_content);
        mainContent_2 = (RelativeLayout) view.findViewById(R.id.main_content_2);

        /*
        Kiem tra xem cau hoi co phai dang hinh anh khong
        neu tu ben server giai ma ra la chu thi khong co: src
        con neu dang hinh anh thi se co src
         */

        String cau_hoi = question.getCau_hoi();

        // Three layouts follow from the parent's getCau_hoi string: one containing src builds a
        // web view with rewritten media links; other non-empty text builds either the level 6
        // essay or a TextView followed by the children; an empty string shows the children alone.
        // A null value skips all three, so no question views are built.
        if (cau_hoi != null) {
            // contains is a plain substring test, so src anywhere in the string, in ordinary text
            // as well as in an attribute, selects the web view branch.
            if (cau_hoi.contains("src")) {
                final MyWebview questionText = new MyWebview(getActivity());
                RelativeLayout.LayoutParams mRlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                // The parent web view gets a fixed height of two fifths of the screen height.
                // Example: a 1920 px screen gives 1920 / 5 = 384, times 2 = 768 px; integer
                // division comes first, so a 1922 px screen also gives 768.
                int height = ScreenUlti.getScreenHeight(getActivity());
                height = height / 5;
                mRlp.height = height * 2;

                // Side margins use ScreenUlti.getPx of 10, the same spacing value later used for
                // padding and button heights.
                int margin = (int) ScreenUlti.getPx(getActivity(), 10);

                mRlp.leftMargin = margin;
                mRlp.rightMargin = margin;
                questionText.setLayoutParams(mRlp);

                // Inside-overlay scrollbars with fading turned off stay drawn over the content of
                // this fixed-height box.
                questionText.setScrollBarStyle(MyWebview.SCROLLBARS_INSIDE_OVERLAY);
                questionText.setBackgroundColor(Color.rgb(255, 212, 143));
                questionText.setScrollbarFadingEnabled(false);

                // Text in every question web view uses a default font size of 20.
                questionText.getSettings().setDefaultFontSize(20);

                // After the page finishes loading, the view asks for a redraw one second later.
                questionText.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        questionText.postInvalidateDelayed(1000);
                    }
                });

                /*
                DOAN CODE XU LY ANH TRONG WEBVIEW + AUDIO
                 */
                String mHtml = cau_hoi;

                // Only strings mentioning img are rewritten; file access is enabled on this view
                // before the media links are loaded.
                if (mHtml.contains("img")) {
                    questionText.getSettings().setAllowFileAccess(true);
                    //Luu danh sach cac hinh anh vo trong Elements
                    Elements elements1 = Jsoup.parse(mHtml).select("img");
                    // Each img element found by Jsoup gives one src value, and that exact value is
                    // then replaced in the raw string, in both double and single quote forms, by
                    // an absolute location. The raw string is edited instead of the Jsoup
                    // document, so the rest of the markup reaches the web view as written.
                    int j = 0;
                    while (j < elements1.size()) {
                        String image_name = elements1.get(j).attr("src");
                        // A name accepted by SongUtilities.checkAudio is pointed at a content URI
                        // built from the external storage path and the HSKPractice folder; any
                        // other name is pointed at the images folder under
                        // AnalyticsApplication.SERVER_URL. Example: a src of a.png becomes
                        // SERVER_URL + images/a.png.
                        if (SongUtilities.checkAudio(image_name)) {
                            String audio_name = "content://com.telvadex.hsk" + Environment.getExternalStorageDirectory() + "/HSKPractice/" + image_name;
                            // Pattern.quote makes the src text match literally, so dots or
                            // brackets in a file name are not read as regex syntax.
                            mHtml = mHtml.replaceAll(Pattern.quote("src=\"" + image_name), "src=\"" + audio_name);
                            mHtml = mHtml.replaceAll(Pattern.quote("src='" + image_name), "src='" + audio_name);
                        } else {
                            String image_url = AnalyticsApplication.SERVER_URL + "images/" + image_name;
                            mHtml = mHtml.replaceAll(Pattern.quote("src=\"" + image_name), "src=\"" + image_url);
                            mHtml = mHtml.replaceAll(Pattern.quote("src='" + image_name), "src='" + image_url);
                        }
                        // Empty alt attributes in either quote style are filled with a my_image_
                        // label carrying the loop index.
                        mHtml = mHtml.replaceAll(Pattern.quote("alt=\"\""), "alt=\"" + "my_image" + "_" + j + "\"");
                        mHtml = mHtml.replaceAll(Pattern.quote("alt=''"), "alt='" + "my_image" + "_" + j + "'");
                        j++;
                    }
                }
                // The wrapper gives a transparent body, justified text, and images capped at the
                // width of the view with their proportions kept.
                String cau_hoi_show = "<html><body style=\"background-color: transparent;\"><div align = \"justify\"><style>img{max-width: 100%; width:auto; height: auto;}</style>" + mHtml + "</div></body></html>";
                // A null base URL leaves relative links with nothing to resolve against, which is
                // why every src was made absolute above. The HTML is passed as the format
                // argument, not as the format string, so a percent sign inside it is copied
                // unchanged.
                questionText.loadDataWithBaseURL(null, String.format(" %s ", cau_hoi_show), "text/html", "UTF-8", null);

                // View.generateViewId exists from API 17 (JELLY_BEAN_MR1); older devices use
                // ViewUlti.generateViewId. RelativeLayout BELOW rules need these ids to place
                // views.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    questionText.setId(ViewUlti.generateViewId());
                } else {
                    questionText.setId(View.generateViewId());
                }

                // Added first so the first child's question view can be laid out below its id.
                mainContent.addView(questionText);

                int padding = (int) ScreenUlti.getPx(getActivity(), 10);

                // One id per child, made before the loop, for that child's question view;
                // addAnswerLayout reads it back through getId on the view.
                int[] ids1 = new int[listChildQuestions.size()];
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    for (int i = 0; i < ids1.length; i++) {
                        ids1[i] = ViewUlti.generateViewId();
                    }
                } else {
                    for (int i = 0; i < ids1.length; i++) {
                        ids1[i] = View.generateViewId();
                    }
                }

                // Builds each child as a question view followed by an answer block. Child i is
                // placed below the answer block of child i - 1, found by its Answer_tag_ tag, so
                // children stack in list order, and child 0 sits below the parent.
                int i = 0;
                while (i < listChildQuestions.size()) {
                    final Question ques = listChildQuestions.get(i);

                    // Both views are created on every pass, but only one of them gets an id and is
                    // added. addAnswerLayout repeats the same contains("src") test to pick the one
                    // to anchor below.
                    final WebView questionWebView = new WebView(getActivity());
                    final TextView questionTextView = new TextView(getActivity());

                    // A child whose getCau_hoi string holds src is shown in a transparent web
                    // view; any other child in a black-text TextView.
                    if (ques.getCau_hoi().contains("src")) {

                        RelativeLayout.LayoutParams lp_2 = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                        // Child 0 goes below the parent web view; later children go below the
                        // previous child's answer block.
                        if (i == 0) {
                            lp_2.addRule(RelativeLayout.BELOW, questionText.getId());
                        } else {
                            // The lookup needs child i - 1's answer block already in mainContent
                            // with its tag; addAnswerLayout added it on the previous pass.
                            lp_2.addRule(RelativeLayout.BELOW, mainContent.findViewWithTag("Answer_tag_" + (i - 1)).getId());
                        }

                        // The pre-made id is set before the view is added, so this child's answer
                        // block can be placed below it.
                        questionWebView.setId(ids1[i]);
                        questionWebView.setLayoutParams(lp_2);

                        questionWebView.setScrollBarStyle(MyWebview.SCROLLBARS_INSIDE_OVERLAY);
                        questionWebView.setBackgroundColor(Color.TRANSPARENT);
                        questionWebView.getSettings().setDefaultFontSize(20);
                        // Redraws one second after loading, the same as the parent web view.
                        questionWebView.setWebViewClient(new WebViewClient() {
                            @Override
                            public void onPageFinished(WebView view, String url) {
                                super.onPageFinished(view, url);
                                questionWebView.postInvalidateDelayed(1000);
                            }
                        });

                        // Only the exact tags <p>, </p>, <div> and </div> are removed, so the text
                        // flows after the number prefix; forms with attributes, such as a p tag
                        // with a class, stay.
                        String mHtml_ques = ques.getCau_hoi();
                        mHtml_ques = mHtml_ques.replaceAll(Pattern.quote("<p>"), "").replaceAll(Pattern.quote("</p>"), "")
                                .replaceAll(Pattern.quote("<div>"), "").replaceAll(Pattern.quote("</div>"), "");

                        // Puts the child's getStt value in bold before a line break. Example: a
                        // getStt of 3 gives <b>3. </b><br/> ahead of the text.
                        String cau_hoi_child = "<b>" + ques.getStt() + ". </b><br/>" + mHtml_ques;

                        // Same media rewrite as for the parent, applied to the child string
                        // including its number prefix.
                        if (cau_hoi_child.contains("img")) {
                            questionWebView.getSettings().setAllowFileAccess(true);
                            //Luu danh sach cac hinh anh vo trong Elements
                            Elements elements1 = Jsoup.parse(cau_hoi_child).select("img");
                            int j = 0;
                            while (j < elements1.size()) {
                                String image_name = elements1.get(j).attr("src");
                                if (SongUtilities.checkAudio(image_name)) {
                                    String audio_name = "content://com.telvadex.hsk" + Environment.getExternalStorageDirectory() + "/HSKPractice/" + image_name;
                                    cau_hoi_child = cau_hoi_child.replaceAll(Pattern.quote("src=\"" + image_name), "src=\"" + audio_name);
                                    cau_hoi_child = cau_hoi_child.replaceAll(Pattern.quote("src='" + image_name), "src='" + audio_name);
                                } else {
                                    String image_url = AnalyticsApplication.SERVER_URL + "images/" + image_name;
                                    cau_hoi_child = cau_hoi_child.replaceAll(Pattern.quote("src=\"" + image_name), "src=\"" + image_url);
                                    cau_hoi_child = cau_hoi_child.replaceAll(Pattern.quote("src='" + image_name), "src='" + image_url);
                                }
                                cau_hoi_child = cau_hoi_child.replaceAll(Pattern.quote("alt=\"\""), "alt=\"" + "my_image" + "_" + j + "\"");
                                cau_hoi_child = cau_hoi_child.replaceAll(Pattern.quote("alt=''"), "alt='" + "my_image" + "_" + j + "'");
                                j++;
                            }
                        }

                        String cau_hoi_child_show = "<html><body style=\"background-color: transparent;\"><div align = \"justify\"><style>img{max-width: 100%; width:auto; height: auto;}</style>" + cau_hoi_child + "</div></body></html>";
                        // Loaded the same way as the parent, with a null base URL and the HTML as
                        // the format argument.
                        questionWebView.loadDataWithBaseURL(null, String.format(" %s ", cau_hoi_child_show), "text/html", "UTF-8", null);

                        // Added before addAnswerLayout runs, so the answer block can be placed
                        // below it.
                        mainContent.addView(questionWebView);

                    } else {

                        // Text children get the pre-made id too, so the answer block can anchor to
                        // them.
                        RelativeLayout.LayoutParams lp_2 = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        questionTextView.setId(ids1[i]);
                        if (i == 0) {
                            lp_2.addRule(RelativeLayout.BELOW, questionText.getId());
                        } else {
                            lp_2.addRule(RelativeLayout.BELOW, mainContent.findViewWithTag("Answer_tag_" + (i - 1)).getId());
                        }

                        questionTextView.setLayoutParams(lp_2);
                        questionTextView.setTextColor(Color.BLACK);
                        // Padding uses the same ScreenUlti.getPx value computed for the children.
                        questionTextView.setPadding(padding, padding, padding, padding);

                        String mHtml_ques = ques.getCau_hoi();
                        mHtml_ques = mHtml_ques.replaceAll(Pattern.quote("<p>"), "").replaceAll(Pattern.quote("</p>"), "")
                                .replaceAll(Pattern.quote("<div>"), "").replaceAll(Pattern.quote("</div>"), "");

                        // The number and text render in bold through Html.fromHtml. Example: a
                        // getStt of 2 and text abc show as a bold 2. abc.
                        questionTextView.setText(Html.fromHtml("<b>" + ques.getStt() + ". " + mHtml_ques + "</b>"));
                        mainContent.addView(questionTextView);
                    }

                    // Adds the answer block below the question view. The returned id is that
                    // block's id only for the last child and 0 for every other child; it anchors
                    // the Next, Submit and Previous buttons.
                    final int id_answer_view = addAnswerLayout(ques, inflater, questionWebView, questionTextView, i);

                    // The navigation buttons are added once, after the last child's answer block.
                    if (i == listChildQuestions.size() - 1) {
                        final ImageView nextBtn = new ImageView(getActivity());
                        nextBtn.setImageResource(R.drawable.btn_next);
                        nextBtn.setAdjustViewBounds(true);
                        // Button height is five times the padding value; the width follows the
                        // image through setAdjustViewBounds.
                        RelativeLayout.LayoutParams mRLprams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                padding * 5);
                        mRLprams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        mRLprams.addRule(RelativeLayout.BELOW, id_answer_view);
                        mRLprams.bottomMargin = padding;
                        mRLprams.rightMargin = padding;
                        mRLprams.topMargin = padding;
                        nextBtn.setLayoutParams(mRLprams);
                        mainContent.addView(nextBtn);

                        // On the last parent Next is hidden and Submit reuses the same layout
                        // params, so it appears where Next would.
                        if (pos == listQuestions.size() - 1) {
                            nextBtn.setVisibility(View.GONE);

                            final ImageView submit = new ImageView(getActivity());
                            submit.setImageResource(R.drawable.submit);
                            submit.setAdjustViewBounds(true);
                            submit.setLayoutParams(mRLprams);
                            mainContent.addView(submit);
                            // Touch pattern used by every button here: DOWN dims the view to half
                            // alpha and returns true so the rest of the gesture arrives, CANCEL
                            // restores the alpha and returns false, UP restores it and acts. Any
                            // other action falls through and returns true.
                            submit.setOnTouchListener(new android.view.View.OnTouchListener() {
                                public boolean onTouch(android.view.View v, android.view.MotionEvent event) {
                                    switch (event.getAction()) {
                                        case MotionEvent.ACTION_DOWN: {
                                            v.setAlpha(0.5f);
                                            return true;
                                        }
                                        case MotionEvent.ACTION_CANCEL: {
                                            v.setAlpha(1.0f);
                                            return false;
                                        }
                                        case MotionEvent.ACTION_UP: {
                                            v.setAlpha(1.0f);

                                            hideSoftKeyboard();
                                            // Asks for confirmation; the dialog is made
                                            // non-cancelable below, so only its two buttons close
                                            // it, and its Cancel does nothing.
                                            ConfirmDialogFragment2 mDialog = com.telvadex.hsk.ulti.ConfirmDialogFragment2.newInstance("Bạn có chắc muốn nộp bài không?", "Có", "Không",
                                                    new ConfirmDialogCallBack() {
                                                        @Override
                                                        public void onAccept() {
                                                            // Grades every child of this screen before the
                                                            // finish keys are written. The puts below reuse
                                                            // MySharePreferences.editor, which checkAnswer
                                                            // leaves pointing at the editor it created and
                                                            // committed last, so this call has to come first.
                                                            checkAnswer(ques);

                                                            ((MainActivity) getActivity()).isCountTime = false;
                                                            // Held from here on, so neither onResume nor the
                                                            // connectivity check restarts the finished test.
                                                            pause = 1;
                                                            // Only preferences is reassigned here; the editor is
                                                            // still the one checkAnswer created.
                                                            MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);

                                                            //Nộp bài
                                                            MySharePreferences.editor.putInt("TEST_" + testID + "_TIME_REMAIN", 0);
                                                            // TIME_REMAIN 0, FINISH 1 and UNLOCK 1 mark the test
                                                            // finished, and they are committed together.
                                                            MySharePreferences.editor.putInt("TEST_" + testID + "_FINISH", 1);
                                                            MySharePreferences.editor.putInt("TEST_" + testID + "_UNLOCK", 1);
                                                            MySharePreferences.editor.commit();
                                                            // Dismissing the notice goes straight back to the
                                                            // test list; OK computes and shows the score report.
                                                            GuideDialogFragment.newInstance("Xin chúc mừng", "Bạn đã hoàn thành bài thi này!", "OK", new DialogCallBack() {
                                                                @Override
                                                                public void onDismiss() {
                                                                    onBack();
                                                                }

                                                                @Override
                                                                public void onOk() {
                                                                    ((MainActivity) getActivity()).isCountTime = false;
                                                                    MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);

                                                                    // Right-answer counts stored by the listening and
                                                                    // reading parts; a missing key counts as 0.
                                                                    int score_listening_right = MySharePreferences.preferences.getInt("TEST_" + testID + "_LISTEN_RIGHT_ANSWER", 0);
                                                                    int score_reading_right = MySharePreferences.preferences.getInt("TEST_" + testID + "_READ_RIGHT_ANSWER", 0);
                                                                    // In the code shown, only checkAnswer's text-area
                                                                    // branch changes this total, and only at levels 3 to
                                                                    // 5.
                                                                    int score_writing = MySharePreferences.preferences.getInt("TEST_" + testID + "_WRITE_RIGHT_TOTAL_SCORE", 0);
                                                                    int score_total = 0;
                                                                    int score_listening = 0;
                                                                    int score_reading = 0;

                                                                    // Per-level scaling of the listening and reading
                                                                    // counts; a level that is not 1 to 6 leaves both at
                                                                    // 0. The int casts truncate. Example: 35 listening
                                                                    // answers right at level 2 give 35 * 2.86 = 100.1,
                                                                    // truncated to 100, and 25 reading answers right
                                                                    // give 25 * 4 = 100.
                                                                    int level = MySharePreferences.getLevelOfTest(getActivity(), testID);
                                                                    if (level > 0) {
                                                                        //Test dung
                                                                        switch (level) {
                                                                            case 1:
                                                                                score_listening = score_listening_right * 5;
                                                                                score_reading = score_reading_right * 5;
                                                                                break;
                                                                            case 2:
                                                                                score_listening = (int) (score_listening_right * 2.86f);
                                                                                score_reading = score_reading_right * 4;
                                                                                break;
                                                                            case 3:
                                                                                score_listening = (int) (score_listening_right * 2.5f);
                                                                                score_reading = (int) (score_reading_right * 3.334f);
                                                                                break;
                                                                            case 4:
                                                                                score_listening = (int) (score_listening_right * 2.223f);
                                                                                score_reading = (int) (score_reading_right * 2.5f);
                                                                                break;
                                                                            case 5:
                                                                                score_listening = (int) (score_listening_right * 2.223f);
                                                                                score_reading = (int) (score_reading_right * 2.223f);
                                                                                break;
                                                                            case 6:
                                                                                score_listening = score_listening_right * 2;
                                                                                score_reading = score_reading_right * 2;
                                                                                break;
                                                                        }
                                                                    }

                                                                    // score_writing is the weighted text-area total, not
                                                                    // the plain right-answer count.
                                                                    score_total = score_listening + score_reading + score_writing;

                                                                    // The scores are passed as strings. Dismissing the
                                                                    // report stops the test and returns to the list; OK
                                                                    // opens the answer report for testID on top of it.
                                                                    ScoreReportDialogFragment.newInstance(score_total + "", score_listening + "", score_reading + "", score_writing + "", new DialogCallBack() {
                                                                        @Override
                                                                        public void onDismiss() {
                                                                            ((MainActivity) getActivity()).stopTest();
                                                                            onBack();
                                                                        }

                                                                        @Override
                                                                        public void onOk() {
                                                                            AnswerReportDialogFragment.newInstance(testID, null).show(getActivity().getSupportFragmentManager(), "Dialog_Answer");
                                                                        }
                                                                    }).show(getActivity().getSupportFragmentManager(), "Dialog Score");
                                                                }
                                                            }).show(getActivity().getSupportFragmentManager(), "Dialog Info");
                                                        }

                                                        @Override
                                                        public void onCancel() {
                                                        }
                                                    });
                                            // Non-cancelable, so a tap outside or the back key
                                            // does not close the confirmation.
                                            mDialog.setCancelable(false);
                                            mDialog.show(getActivity().getSupportFragmentManager(), "Dialog confirm");

                                            // Logged on every Submit tap, before the user answers
                                            // the confirmation.
                                            GoogleAnalytic.sendActiontracker(MainActivity.mTracker, "Test Screen", "Press button", "Submit");

                                            return true;
                                        }
                                    }
                                    return true;
                                }
                            });
                        }

                        // Next grades the children, then either moves to the next parent or, on
                        // the last parent, finishes the test.
                        nextBtn.setOnTouchListener(new android.view.View.OnTouchListener() {
                            public boolean onTouch(android.view.View v, android.view.MotionEvent event) {
                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN: {
                                        v.setAlpha(0.5f);
                                        return true;
                                    }
                                    case MotionEvent.ACTION_CANCEL: {
                                        v.setAlpha(1.0f);
                                        return false;
                                    }
                                    case MotionEvent.ACTION_UP: {
                                        v.setAlpha(1.0f);

                                        hideSoftKeyboard();
                                        // Grading also stores every child's selection or text,
                                        // which the next visit to this screen restores. The
                                        // argument is the last child, whose getDang_cau_hoi
                                        // decides how all children are graded.
                                        checkAnswer(ques);

                                        // pos is raised before it is saved, so PART_3_CURRENT_QUES
                                        // records the screen being opened. Example: leaving pos 2
                                        // stores 3 when the stored value is below 3; going back
                                        // and forward again never lowers it.
                                        if (pos < listQuestions.size() - 1) {
                                            //Next
                                            pos++;
                                            // A fresh editor is taken after checkAnswer, which has
                                            // already committed its own.
                                            MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                                            MySharePreferences.editor = MySharePreferences.preferences.edit();

                                            // SAVE 1, the furthest screen and the remaining time
                                            // let the test resume from preferences.
                                            MySharePreferences.editor.putInt("TEST_" + testID + "_SAVE", 1);
                                            int part3_current_ques = MySharePreferences.preferences.getInt("TEST_" + testID + "_PART_3_CURRENT_QUES", 0);
                                            if (pos > part3_current_ques) {
                                                MySharePreferences.editor.putInt("TEST_" + testID + "_CURRENT_PART", 3);
                                                MySharePreferences.editor.putInt("TEST_" + testID + "_PART_3_CURRENT_QUES", pos);
                                            }
                                            // The next fragment's initQuestion reloads
                                            // MainActivity.test_time from this TIME_REMAIN value.
                                            MySharePreferences.editor.putInt("TEST_" + testID + "_TIME_REMAIN", ((MainActivity) getActivity()).test_time);
                                            MySharePreferences.editor.commit();

                                            // A new fragment for the new index replaces this one
                                            // through MainActivity.showQuangCaoFull.
                                            TestWritingFragment mFragment = TestWritingFragment.newInstance(testID, pos);

                                            ((MainActivity) getActivity()).showQuangCaoFull(mFragment, 1);

                                        } else {
                                            //Het bai
                                            ((MainActivity) getActivity()).isCountTime = false;
                                            // Finish branch: the same keys Submit writes, put
                                            // through the editor checkAnswer left in
                                            // MySharePreferences.editor.
                                            MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);

                                            MySharePreferences.editor.putInt("TEST_" + testID + "_TIME_REMAIN", 0);
                                            MySharePreferences.editor.putInt("TEST_" + testID + "_FINISH", 1);
                                            MySharePreferences.editor.putInt("TEST_" + testID + "_UNLOCK", 1);
                                            MySharePreferences.editor.commit();

                                            GuideDialogFragment.newInstance("Xin chúc mừng", "Bạn đã hoàn thành bài thi này!", "OK", new DialogCallBack() {
                                                @Override
                                                public void onDismiss() {
                                                    onBack();
                                                }

                                                @Override
                                                public void onOk() {
                                                    ((MainActivity) getActivity()).isCountTime = false;
                                                    MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);

                                                    // Same score assembly as Submit: stored listening
                                                    // and reading counts, scaled by level, plus the
                                                    // weighted writing total.
                                                    int score_listening_right = MySharePreferences.preferences.getInt("TEST_" + testID + "_LISTEN_RIGHT_ANSWER", 0);
                                                    int score_reading_right = MySharePreferences.preferences.getInt("TEST_" + testID + "_READ_RIGHT_ANSWER", 0);
                                                    int score_writing = MySharePreferences.preferences.getInt("TEST_" + testID + "_WRITE_RIGHT_TOTAL_SCORE", 0);
                                                    int score_total = 0;
                                                    int score_listening = 0;
                                                    int score_reading = 0;

                                                    // Scaling by level. Example: 30 reading answers
                                                    // right at level 3 give 30 * 3.334 = 100.02,
                                                    // truncated to 100.
                                                    int level = MySharePreferences.getLevelOfTest(getActivity(), testID);
                                                    if (level > 0) {
                                                        //Test dung
                                                        switch (level) {
                                                            case 1:
                                                                score_listening = score_listening_right * 5;
                                                                score_reading = score_reading_right * 5;
                                                                break;
                                                            case 2:
                                                                score_listening = (int) (score_listening_right * 2.86f);
                                                                score_reading = score_reading_right * 4;
                                                                break;
                                                            case 3:
                                                                score_listening = (int) (score_listening_right * 2.5f);
                                                                score_reading = (int) (score_reading_right * 3.334f);
                                                                break;
                                                            case 4:
                                                                score_listening = (int) (score_listening_right * 2.223f);
                                                                score_reading = (int) (score_reading_right * 2.5f);
                                                                break;
                                                            case 5:
                                                                score_listening = (int) (score_listening_right * 2.223f);
                                                                score_reading = (int) (score_reading_right * 2.223f);
                                                                break;
                                                            case 6:
                                                                score_listening = score_listening_right * 2;
                                                                score_reading = score_reading_right * 2;
                                                                break;
                                                        }
                                                    }

                                                    // The total is the sum of the three parts after
                                                    // truncation, so the truncated fractions are not
                                                    // carried into it.
                                                    score_total = score_listening + score_reading + score_writing;

                                                    ScoreReportDialogFragment.newInstance(score_total + "", score_listening + "", score_reading + "", score_writing + "", new DialogCallBack() {
                                                        @Override
                                                        public void onDismiss() {
                                                            ((MainActivity) getActivity()).stopTest();
                                                            onBack();
                                                        }

                                                        @Override
                                                        public void onOk() {
                                                            AnswerReportDialogFragment.newInstance(testID, null).show(getActivity().getSupportFragmentManager(), "Dialog_Answer");
                                                        }
                                                    }).show(getActivity().getSupportFragmentManager(), "Dialog Score");
                                                }
                                            }).show(getActivity().getSupportFragmentManager(), "Dialog Info");
                                        }

                                        // Logged after either branch, whether Next advanced or
                                        // finished.
                                        GoogleAnalytic.sendActiontracker(MainActivity.mTracker, "Test Screen", "Press button", "Next");
                                        return true;
                                    }
                                }
                                return true;
                            }
                        });

                        // Previous sits at the bottom left, below the same anchor as Next, and
                        // carries the PREVIOUS_BUTTON tag.
                        ImageView previousBtn = new ImageView(getActivity());
                        previousBtn.setImageResource(R.drawable.btn_previous);
                        previousBtn.setAdjustViewBounds(true);
                        RelativeLayout.LayoutParams mRLprams_2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                padding * 5);
                        mRLprams_2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        mRLprams_2.addRule(RelativeLayout.BELOW, id_answer_view);
                        mRLprams_2.bottomMargin = padding;
                        mRLprams_2.leftMargin = padding;
                        mRLprams_2.topMargin = padding;
                        previousBtn.setLayoutParams(mRLprams_2);
                        previousBtn.setTag("PREVIOUS_BUTTON");

                        mainContent.addView(previousBtn);

                        // Previous does not grade. Only savePressBack stores anything from the
                        // answers, and it keeps text-area text at levels 3 to 5 alone, so choices
                        // and text boxes changed on this screen are not stored by this path.
                        previousBtn.setOnTouchListener(new android.view.View.OnTouchListener() {
                            public boolean onTouch(android.view.View v, android.view.MotionEvent event) {
                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN: {
                                        v.setAlpha(0.5f);
                                        return true;
                                    }
                                    case MotionEvent.ACTION_CANCEL: {
                                        v.setAlpha(1.0f);
                                        return false;
                                    }
                                    case MotionEvent.ACTION_UP: {
                                        v.setAlpha(1.0f);
                                        hideSoftKeyboard();

                                        // Runs before the editor below is created; savePressBack
                                        // takes and commits its own.
                                        savePressBack();

                                        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                                        MySharePreferences.editor = MySharePreferences.preferences.edit();

                                        // Saves the remaining time for the screen being opened,
                                        // whose initQuestion reads it back.
                                        MySharePreferences.editor.putInt("TEST_" + testID + "_TIME_REMAIN", ((MainActivity) getActivity()).test_time);
                                        MySharePreferences.editor.commit();

                                        // At pos 0 Previous leaves the writing part for the last
                                        // reading parent. Example: a stored reading total of 10
                                        // opens reading index 9.
                                        if (pos > 0) {
                                            //Back
                                            pos--;
                                            TestWritingFragment mFragment = TestWritingFragment.newInstance(testID, pos);

                                            ((MainActivity) getActivity()).showQuangCaoFull(mFragment, 2);
                                        } else {
                                            //Tra ve bai reading
                                            int reading_question_total = MySharePreferences.getTestReadingParentTotalQues(getActivity(), testID);
                                            TestReadingFragment mFragment = TestReadingFragment.newInstance(testID, reading_question_total - 1);
                                            ((MainActivity) getActivity()).showQuangCaoFull(mFragment, 2);
                                        }

                                        // Logged after the replacement fragment is requested.
                                        GoogleAnalytic.sendActiontracker(MainActivity.mTracker, "Test Screen", "Press button", "Previous");
                                        return true;
                                    }
                                }
                                return true;
                            }
                        });
                    }

                    i++;
                }

            } else if (!cau_hoi.equals("")) {
                // Plain-text parent: Html.fromHtml renders the getCau_hoi string in a padded black
                // TextView that gets an id for later BELOW rules.
                final TextView questionText = new TextView(getActivity());
                RelativeLayout.LayoutParams mRlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                questionText.setLayoutParams(mRlp);
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    questionText.setId(ViewUlti.generateViewId());
                } else {
                    questionText.setId(View.generateViewId());
                }

                questionText.setTextColor(Color.BLACK);
                int padding = (int) ScreenUlti.getPx(getActivity(), 10);
                questionText.setPadding(padding, padding, padding, padding);

                questionText.setText(Html.fromHtml(cau_hoi));

                // The level 6 essay: a parent with no children at level 6. The string is shown as
                // a reading passage in a web view, then hidden for a timed writing area. The
                // TextView built above is not added in this branch.
                if (listChildQuestions.isEmpty() && MySharePreferences.getLevelOfTest(getActivity(), testID) == 6) {
                    mainContent_2.setVisibility(View.VISIBLE);
                    // Inflated with a null parent, so layout params are set by hand before it is
                    // added.
                    RelativeLayout dataView = (RelativeLayout) inflater.inflate(R.layout.textarea_time_pattern, null);
                    dataView.setLayoutParams(mRlp);
                    mainContent_2.addView(dataView);

                    // The essay view fields are bound here; the countdowns and button listeners
                    // below all use them.
                    textAreaTime = (EditText) dataView.findViewById(R.id.text_area);
                    MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                    // Text saved under ANSWER_TEXTAREA_SPECIAL by Submit or Previous is put back,
                    // empty when none.
                    String text_content = MySharePreferences.preferences.getString("TEST_" + testID + "_ANSWER_TEXTAREA_SPECIAL", "");
                    textAreaTime.setText(text_content);

                    textTime = (TextView) dataView.findViewById(R.id.time_text);
                    btnSubmit = (ImageView) dataView.findViewById(R.id.submit);
                    btnSubmit_read = (ImageView) dataView.findViewById(R.id.submit_read);
                    btnPrevious = (ImageView) dataView.findViewById(R.id.previous_btn);
                    textParagraph = (MyWebview) dataView.findViewById(R.id.text_paragraph);

                    // The passage web view gets the same scroll, background and font settings as
                    // the question web views.
                    textParagraph.setScrollBarStyle(MyWebview.SCROLLBARS_INSIDE_OVERLAY);
                    textParagraph.setBackgroundColor(Color.TRANSPARENT);
                    textParagraph.getSettings().setDefaultFontSize(20);
                    textParagraph.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            textParagraph.postInvalidateDelayed(1000);
                        }
                    });

                    // The passage is loaded without the media rewrite the other web views use.
                    String cau_hoi_show = "<html><body style=\"background-color: transparent;\"><div align = \"justify\"><style>img{max-width: 100%; width:auto; height: auto;}</style>" + cau_hoi + "</div></body></html>";
                    textParagraph.loadDataWithBaseURL(null, String.format(" %s ", cau_hoi_show), "text/html", "UTF-8", null);

                    // Essay Submit: confirms, then stops both countdowns and the clock, saves the
                    // essay text and marks the test finished in one commit.
                    btnSubmit.setOnTouchListener(new android.view.View.OnTouchListener() {
                        public boolean onTouch(android.view.View v, android.view.MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN: {
                                    v.setAlpha(0.5f);
                                    return true;
                                }
                                case MotionEvent.ACTION_CANCEL: {
                                    v.setAlpha(1.0f);
                                    return false;
                                }
                                case MotionEvent.ACTION_UP: {
                                    v.setAlpha(1.0f);

                                    // Unlike the other Submit buttons this one does not hide the
                                    // keyboard before the confirmation.
                                    ConfirmDialogFragment2 mDialog = com.telvadex.hsk.ulti.ConfirmDialogFragment2.newInstance("Bạn có chắc muốn nộp bài không?", "Có", "Không",
                                            new ConfirmDialogCallBack() {
                                                @Override
                                                public void onAccept() {
                                                    // Both essay countdowns are stopped before the
                                                    // finish keys are written.
                                                    mHandler.removeCallbacks(countTimeReading);
                                                    mHandler.removeCallbacks(countTimeWriting);

                                                    ((MainActivity) getActivity()).isCountTime = false;
                                                    // The hold keeps onResume and the connectivity poll
                                                    // from restarting the finished test.
                                                    pause = 1;
                                                    // This path never calls checkAnswer, so it takes
                                                    // its own editor for the text and finish keys.
                                                    MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                                                    MySharePreferences.editor = MySharePreferences.preferences.edit();

                                                    /*
                                                    LUU TEXT TRONG TEXTAREA
                                                     */
                                                    MySharePreferences.editor.putString("TEST_" + testID + "_ANSWER_TEXTAREA_SPECIAL", textAreaTime.getText().toString());


                                                    //Nộp bài
                                                    MySharePreferences.editor.putInt("TEST_" + testID + "_TIME_REMAIN", 0);
                                                    // FINISH, UNLOCK and a zero TIME_REMAIN are
                                                    // committed with the essay text through the same
                                                    // editor.
                                                    MySharePreferences.editor.putInt("TEST_" + testID + "_FINISH", 1);
                                                    MySharePreferences.editor.putInt("TEST_" + testID + "_UNLOCK", 1);
                                                    MySharePreferences.editor.commit();
                                                    // The congratulation notice leads to the score
                                                    // report on OK or back to the list on dismissal.
                                                    GuideDialogFragment.newInstance("Xin chúc mừng", "Bạn đã hoàn thành bài thi này!", "OK", new DialogCallBack() {
                                                        @Override
                                                        public void onDismiss() {
                                                            onBack();
                                                        }

                                                        @Override
                                                        public void onOk() {
                                                            ((MainActivity) getActivity()).isCountTime = false;
                                                            MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);

                                                            // Listening and reading counts come from the earlier
                                                            // parts; the essay adds nothing to the writing total
                                                            // here.
                                                            int score_listening_right = MySharePreferences.preferences.getInt("TEST_" + testID + "_LISTEN_RIGHT_ANSWER", 0);
                                                            int score_reading_right = MySharePreferences.preferences.getInt("TEST_" + testID + "_READ_RIGHT_ANSWER", 0);
                                                            int score_writing = MySharePreferences.preferences.getInt("TEST_" + testID + "_WRITE_RIGHT_TOTAL_SCORE", 0);
                                                            int score_total = 0;
                                                            int score_listening = 0;
                                                            int score_reading = 0;

                                                            // Scaling by level. Example at level 6: 50 listening
                                                            // answers right give 50 * 2 = 100.
                                                            int level = MySharePreferences.getLevelOfTest(getActivity(), testID);
                                                            if (level > 0) {
                                                                //Test dung
                                                                switch (level) {
                                                                    case 1:
                                                                        score_listening = score_listening_right * 5;
                                                                        score_reading = score_reading_right * 5;
                                                                        break;
                                                                    case 2:
                                                                        score_listening = (int) (score_listening_right * 2.86f);
                                                                        score_reading = score_reading_right * 4;
                                                                        break;
                                                                    case 3:
                                                                        score_listening = (int) (score_listening_right * 2.5f);
                                                                        score_reading = (int) (score_reading_right * 3.334f);
                                                                        break;
                                                                    case 4:
                                                                        score_listening = (int) (score_listening_right * 2.223f);
                                                                        score_reading = (int) (score_reading_right * 2.5f);
                                                                        break;
                                                                    case 5:
                                                                        score_listening = (int) (score_listening_right * 2.223f);
                                                                        score_reading = (int) (score_reading_right * 2.223f);
                                                                        break;
                                                                    case 6:
                                                                        score_listening = score_listening_right * 2;
                                                                        score_reading = score_reading_right * 2;
                                                                        break;
                                                                }
                                                            }

                                                            // The writing part enters the sum unchanged.
                                                            score_total = score_listening + score_reading + score_writing;

                                                            // Dismissing the report stops the test and returns
                                                            // to the list; OK opens the answer report.
                                                            ScoreReportDialogFragment.newInstance(score_total + "", score_listening + "", score_reading + "", score_writing + "", new DialogCallBack() {
                                                                @Override
                                                                public void onDismiss() {
                                                                    ((MainActivity) getActivity()).stopTest();
                                                                    onBack();
                                                                }

                                                                @Override
                                                                public void onOk() {
                                                                    AnswerReportDialogFragment.newInstance(testID, null).show(getActivity().getSupportFragmentManager(), "Dialog_Answer");
                                                                }
                                                            }).show(getActivity().getSupportFragmentManager(), "Dialog Score");
                                                        }
                                                    }).show(getActivity().getSupportFragmentManager(), "Dialog Info");
                                                }

                                                @Override
                                                public void onCancel() {
                                                }
                                            });
                                    // Non-cancelable, so only the dialog's buttons close it.
                                    mDialog.setCancelable(false);
                                    mDialog.show(getActivity().getSupportFragmentManager(), "Dialog confirm");

                                    // Logged on the tap, before the user confirms.
                                    GoogleAnalytic.sendActiontracker(MainActivity.mTracker, "Test Screen", "Press button", "Submit");

                                    return true;
                                }
                            }
                            return true;
                        }
                    });


                    // Ends the reading phase early, making the same switch countTimeReading makes
                    // at zero. Both countdowns are cleared before the writing one is posted, so
                    // only one loop runs.
                    btnSubmit_read.setOnTouchListener(new android.view.View.OnTouchListener() {
                        public boolean onTouch(android.view.View v, android.view.MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN: {
                                    v.setAlpha(0.5f);
                                    return true;
                                }
                                case MotionEvent.ACTION_CANCEL: {
                                    v.setAlpha(1.0f);
                                    return false;
                                }
                                case MotionEvent.ACTION_UP: {
                                    v.setAlpha(1.0f);

                                    // Marks the reading phase over so the passage cannot come back
                                    // on this view.
                                    finish_reading = true;
                                    textParagraph.setVisibility(View.GONE);
                                    btnSubmit_read.setVisibility(View.GONE);
                                    btnSubmit.setVisibility(View.VISIBLE);
                                    textAreaTime.setVisibility(View.VISIBLE);

                                    textAreaTime.requestFocus();
                                    // Writing always restarts from the full 1800000 ms, whatever
                                    // reading time was left.
                                    time_writing = 1800000;
                                    mHandler.removeCallbacks(countTimeReading);
                                    mHandler.removeCallbacks(countTimeWriting);
                                    mHandler.post(countTimeWriting);

                                    GoogleAnalytic.sendActiontracker(MainActivity.mTracker, "Test Screen", "Press button", "Write Button");

                                    return true;
                                }
                            }
                            return true;
                        }
                    });

                    // Essay Previous saves the remaining time and the essay text in one commit,
                    // then navigates like the other Previous buttons; it does not call
                    // savePressBack.
                    btnPrevious.setOnTouchListener(new android.view.View.OnTouchListener() {
                        public boolean onTouch(android.view.View v, android.view.MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN: {
                                    v.setAlpha(0.5f);
                                    return true;
                                }
                                case MotionEvent.ACTION_CANCEL: {
                                    v.setAlpha(1.0f);
                                    return false;
                                }
                                case MotionEvent.ACTION_UP: {
                                    v.setAlpha(1.0f);

                                    hideSoftKeyboard();

                                    MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                                    MySharePreferences.editor = MySharePreferences.preferences.edit();
                                    // TIME_REMAIN comes from MainActivity.test_time, which
                                    // initQuestion of the next screen reloads.
                                    MySharePreferences.editor.putInt("TEST_" + testID + "_TIME_REMAIN", ((MainActivity) getActivity()).test_time);

                                    /*
                                    LUU TEXT TRONG TEXTAREA
                                     */
                                    MySharePreferences.editor.putString("TEST_" + testID + "_ANSWER_TEXTAREA_SPECIAL", textAreaTime.getText().toString());

                                    MySharePreferences.editor.commit();

                                    // The essay screen can sit at any pos; at 0 the reading part
                                    // opens at its last parent.
                                    if (pos > 0) {
                                        //Back
                                        pos--;
                                        TestWritingFragment mFragment = TestWritingFragment.newInstance(testID, pos);

                                        ((MainActivity) getActivity()).showQuangCaoFull(mFragment, 2);
                                    } else {
                                        //Tra ve bai reading
                                        int reading_question_total = MySharePreferences.getTestReadingParentTotalQues(getActivity(), testID);
                                        // Example: a stored reading total of 8 opens reading index
                                        // 7.
                                        TestReadingFragment mFragment = TestReadingFragment.newInstance(testID, reading_question_total - 1);
                                        ((MainActivity) getActivity()).showQuangCaoFull(mFragment, 2);
                                    }

                                    GoogleAnalytic.sendActiontracker(MainActivity.mTracker, "Test Screen", "Press button", "Previous");

                                    return true;
                                }
                            }
                            return true;
                        }
                    });

                    // Reading starts from 600000 ms each time this view is built; the stored essay
                    // text is restored, but the phase and its remaining time are not.
                    time_reading = 600000;
                    // Removing first keeps a single reading countdown queued.
                    mHandler.removeCallbacks(countTimeReading);
                    mHandler.post(countTimeReading);


                    // Keyboard open hides the essay Submit button and MainActivity.mAdView;
                    // closing shows both again. This watcher is added to the one every screen gets
                    // at the end of onCreateView.
                    SoftKeyboardStateWatcher softKeyboardStateWatcher = new SoftKeyboardStateWatcher(rootView);
                    // register the listener
                    softKeyboardStateWatcher.addSoftKeyboardStateListener(new SoftKeyboardStateWatcher.SoftKeyboardStateListener() {
                        @Override
                        public void onSoftKeyboardOpened(int keyboardHeightInPx) {
                            btnSubmit.setVisibility(View.GONE);

                            ((MainActivity) getActivity()).mAdView.setVisibility(View.GONE);

                        }

                        @Override
                        public void onSoftKeyboardClosed() {
                            btnSubmit.setVisibility(View.VISIBLE);

                            ((MainActivity) getActivity()).mAdView.setVisibility(View.VISIBLE);

                        }
                    });

                } else {
                    // Text parent with children: the TextView is added first, and the children
                    // follow, built the same way as in the web-view branch.
                    mainContent.addView(questionText);

                    // Ids for the children's question views, made before the loop.
                    int[] ids1 = new int[listChildQuestions.size()];
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        for (int i = 0; i < ids1.length; i++) {
                            ids1[i] = ViewUlti.generateViewId();
                        }
                    } else {
                        for (int i = 0; i < ids1.length; i++) {
                            ids1[i] = View.generateViewId();
                        }
                    }

                    // Child i goes below child i - 1's Answer_tag_ block; child 0 goes below the
                    // parent TextView.
                    int i = 0;
                    while (i < listChildQuestions.size()) {
                        // Final so the touch listeners created in this pass can grade this child's
                        // list through it.
                        final Question ques = listChildQuestions.get(i);

                        // Both views are made, but only the one matching the src test is given an
                        // id and added.
                        final WebView questionWebView = new WebView(getActivity());
                        final TextView questionTextView = new TextView(getActivity());

                        // A src in the child's getCau_hoi string picks a web view; otherwise a
                        // TextView.
                        if (ques.getCau_hoi().contains("src")) {

                            RelativeLayout.LayoutParams lp_2 = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                            if (i == 0) {
                                lp_2.addRule(RelativeLayout.BELOW, questionText.getId());
                            } else {
                                // The previous child's answer block must already be in mainContent
                                // for this lookup to find it.
                                lp_2.addRule(RelativeLayout.BELOW, mainContent.findViewWithTag("Answer_tag_" + (i - 1)).getId());
                            }

                            questionWebView.setId(ids1[i]);
                            questionWebView.setLayoutParams(lp_2);

                            questionWebView.setScrollBarStyle(MyWebview.SCROLLBARS_INSIDE_OVERLAY);
                            questionWebView.setBackgroundColor(Color.TRANSPARENT);
                            questionWebView.getSettings().setDefaultFontSize(20);
                            questionWebView.setWebViewClient(new WebViewClient() {
                                @Override
                                public void onPageFinished(WebView view, String url) {
                                    super.onPageFinished(view, url);
                                    questionWebView.postInvalidateDelayed(1000);
                                }
                            });

                            // Strips the plain <p> and <div> tags so the text follows the number
                            // prefix.
                            String mHtml_ques = ques.getCau_hoi();
                            mHtml_ques = mHtml_ques.replaceAll(Pattern.quote("<p>"), "").replaceAll(Pattern.quote("</p>"), "")
                                    .replaceAll(Pattern.quote("<div>"), "").replaceAll(Pattern.quote("</div>"), "");

                            // Example: a getStt of 5 prefixes <b>5. </b><br/>.
                            String cau_hoi_child = "<b>" + ques.getStt() + ". </b><br/>" + mHtml_ques;

                            // Media sources are rewritten to the audio content URI or the server
                            // images folder, as in the parent branch.
                            if (cau_hoi_child.contains("img")) {
                                questionWebView.getSettings().setAllowFileAccess(true);
                                //Luu danh sach cac hinh anh vo trong Elements
                                Elements elements1 = Jsoup.parse(cau_hoi_child).select("img");
                                int j = 0;
                                // Each src value is replaced literally in both quote styles;
                                // Pattern.quote keeps dots in names from acting as regex.
                                while (j < elements1.size()) {
                                    String image_name = elements1.get(j).attr("src");
                                    if (SongUtilities.checkAudio(image_name)) {
                                        String audio_name = "content://com.telvadex.hsk" + Environment.getExternalStorageDirectory() + "/HSKPractice/" + image_name;
                                        cau_hoi_child = cau_hoi_child.replaceAll(Pattern.quote("src=\"" + image_name), "src=\"" + audio_name);
                                        cau_hoi_child = cau_hoi_child.replaceAll(Pattern.quote("src='" + image_name), "src='" + audio_name);
                                    } else {
                                        String image_url = AnalyticsApplication.SERVER_URL + "images/" + image_name;
                                        cau_hoi_child = cau_hoi_child.replaceAll(Pattern.quote("src=\"" + image_name), "src=\"" + image_url);
                                        cau_hoi_child = cau_hoi_child.replaceAll(Pattern.quote("src='" + image_name), "src='" + image_url);
                                    }
                                    cau_hoi_child = cau_hoi_child.replaceAll(Pattern.quote("alt=\"\""), "alt=\"" + "my_image" + "_" + j + "\"");
                                    cau_hoi_child = cau_hoi_child.replaceAll(Pattern.quote("alt=''"), "alt='" + "my_image" + "_" + j + "'");
                                    j++;
                                }
                            }

                            // Same transparent wrapper with images capped at the view width.
                            String cau_hoi_child_show = "<html><body style=\"background-color: transparent;\"><div align = \"justify\"><style>img{max-width: 100%; width:auto; height: auto;}</style>" + cau_hoi_child + "</div></body></html>";
                            // A null base URL, so only the absolute sources built above load.
                            questionWebView.loadDataWithBaseURL(null, String.format(" %s ", cau_hoi_child_show), "text/html", "UTF-8", null);

                            mainContent.addView(questionWebView);

                        } else {

                            RelativeLayout.LayoutParams lp_2 = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            // The id is set before the view is added so the answer block can be
                            // placed below it.
                            questionTextView.setId(ids1[i]);
                            if (i == 0) {
                                lp_2.addRule(RelativeLayout.BELOW, questionText.getId());
                            } else {
                                lp_2.addRule(RelativeLayout.BELOW, mainContent.findViewWithTag("Answer_tag_" + (i - 1)).getId());
                            }

                            questionTextView.setLayoutParams(lp_2);
                            questionTextView.setTextColor(Color.BLACK);
                            questionTextView.setPadding(padding, padding, padding, padding);

                            String mHtml_ques = ques.getCau_hoi();
                            mHtml_ques = mHtml_ques.replaceAll(Pattern.quote("<p>"), "").replaceAll(Pattern.quote("</p>"), "")
                                    .replaceAll(Pattern.quote("<div>"), "").replaceAll(Pattern.quote("</div>"), "");

                            // Rendered in bold with the number in front, as in the other branches.
                            questionTextView.setText(Html.fromHtml("<b>" + ques.getStt() + ". " + mHtml_ques + "</b>"));
                            mainContent.addView(questionTextView);
                        }

                        // Returns the answer block id only for the last child; it anchors the
                        // buttons.
                        final int id_answer_view = addAnswerLayout(ques, inflater, questionWebView, questionTextView, i);

                        // Buttons are built only after the last child's answer block exists.
                        if (i == listChildQuestions.size() - 1) {
                            final ImageView nextBtn = new ImageView(getActivity());
                            nextBtn.setImageResource(R.drawable.btn_next);
                            nextBtn.setAdjustViewBounds(true);
                            RelativeLayout.LayoutParams mRLprams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                    padding * 5);
                            mRLprams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            mRLprams.addRule(RelativeLayout.BELOW, id_answer_view);
                            mRLprams.bottomMargin = padding;
                            mRLprams.rightMargin = padding;
                            mRLprams.topMargin = padding;
                            nextBtn.setLayoutParams(mRLprams);
                            mainContent.addView(nextBtn);

                            // On the last parent Submit replaces the hidden Next at the same
                            // place.
                            if (pos == listQuestions.size() - 1) {
                                nextBtn.setVisibility(View.GONE);

                                final ImageView submit = new ImageView(getActivity());
                                submit.setImageResource(R.drawable.submit);
                                submit.setAdjustViewBounds(true);
                                submit.setLayoutParams(mRLprams);
                                mainContent.addView(submit);
                                // DOWN dims and returns true so UP arrives; UP opens the
                                // confirmation.
                                submit.setOnTouchListener(new android.view.View.OnTouchListener() {
                                    public boolean onTouch(android.view.View v, android.view.MotionEvent event) {
                                        switch (event.getAction()) {
                                            case MotionEvent.ACTION_DOWN: {
                                                v.setAlpha(0.5f);
                                                return true;
                                            }
                                            case MotionEvent.ACTION_CANCEL: {
                                                v.setAlpha(1.0f);
                                                return false;
                                            }
                                            case MotionEvent.ACTION_UP: {
                                                v.setAlpha(1.0f);

                                                hideSoftKeyboard();
                                                // Non-cancelable confirmation; its Cancel leaves the
                                                // screen as it was.
                                                ConfirmDialogFragment2 mDialog = com.telvadex.hsk.ulti.ConfirmDialogFragment2.newInstance("Bạn có chắc muốn nộp bài không?", "Có", "Không",
                                                        new ConfirmDialogCallBack() {
                                                            @Override
                                                            public void onAccept() {
                                                                // checkAnswer runs first, and the finish keys are
                                                                // then put through the editor it left in
                                                                // MySharePreferences.editor.
                                                                checkAnswer(ques);

                                                                ((MainActivity) getActivity()).isCountTime = false;
                                                                // The hold keeps lifecycle callbacks and the
                                                                // connectivity poll from restarting the clock.
                                                                pause = 1;
                                                                MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);

                                                                //Nộp bài
                                                                MySharePreferences.editor.putInt("TEST_" + testID + "_TIME_REMAIN", 0);
                                                                // FINISH and UNLOCK are committed together with a
                                                                // zero TIME_REMAIN.
                                                                MySharePreferences.editor.putInt("TEST_" + testID + "_FINISH", 1);
                                                                MySharePreferences.editor.putInt("TEST_" + testID + "_UNLOCK", 1);
                                                                MySharePreferences.editor.commit();
                                                                // OK builds the score report; dismissal returns to
                                                                // the test list.
                                                                GuideDialogFragment.newInstance("Xin chúc mừng", "Bạn đã hoàn thành bài thi này!", "OK", new DialogCallBack() {
                                                                    @Override
                                                                    public void onDismiss() {
                                                                        onBack();
                                                                    }

                                                                    @Override
                                                                    public void onOk() {
                                                                        ((MainActivity) getActivity()).isCountTime = false;
                                                                        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);

                                                                        // A missing count key reads as 0, giving a 0 part
                                                                        // score.
                                                                        int score_listening_right = MySharePreferences.preferences.getInt("TEST_" + testID + "_LISTEN_RIGHT_ANSWER", 0);
                                                                        int score_reading_right = MySharePreferences.preferences.getInt("TEST_" + testID + "_READ_RIGHT_ANSWER", 0);
                                                                        int score_writing = MySharePreferences.preferences.getInt("TEST_" + testID + "_WRITE_RIGHT_TOTAL_SCORE", 0);
                                                                        int score_total = 0;
                                                                        int score_listening = 0;
                                                                        int score_reading = 0;

                                                                        // Example at level 5: 45 reading answers right give
                                                                        // 45 * 2.223 = 100.035, truncated to 100.
                                                                        int level = MySharePreferences.getLevelOfTest(getActivity(), testID);
                                                                        if (level > 0) {
                                                                            //Test dung
                                                                            switch (level) {
                                                                                case 1:
                                                                                    score_listening = score_listening_right * 5;
                                                                                    score_reading = score_reading_right * 5;
                                                                                    break;
                                                                                case 2:
                                                                                    score_listening = (int) (score_listening_right * 2.86f);
                                                                                    score_reading = score_reading_right * 4;
                                                                                    break;
                                                                                case 3:
                                                                                    score_listening = (int) (score_listening_right * 2.5f);
                                                                                    score_reading = (int) (score_reading_right * 3.334f);
                                                                                    break;
                                                                                case 4:
                                                                                    score_listening = (int) (score_listening_right * 2.223f);
                                                                                    score_reading = (int) (score_reading_right * 2.5f);
                                                                                    break;
                                                                                case 5:
                                                                                    score_listening = (int) (score_listening_right * 2.223f);
                                                                                    score_reading = (int) (score_reading_right * 2.223f);
                                                                                    break;
                                                                                case 6:
                                                                                    score_listening = score_listening_right * 2;
                                                                                    score_reading = score_reading_right * 2;
                                                                                    break;
                                                                            }
                                                                        }

                                                                        // Sum of the scaled listening and reading scores and
                                                                        // the stored writing total.
                                                                        score_total = score_listening + score_reading + score_writing;

                                                                        // Dismissal stops the test and goes back; OK shows
                                                                        // the answer report.
                                                                        ScoreReportDialogFragment.newInstance(score_total + "", score_listening + "", score_reading + "", score_writing + "", new DialogCallBack() {
                                                                            @Override
                                                                            public void onDismiss() {
                                                                                ((MainActivity) getActivity()).stopTest();
                                                                                onBack();
                                                                            }

                                                                            @Override
                                                                            public void onOk() {
                                                                                AnswerReportDialogFragment.newInstance(testID, null).show(getActivity().getSupportFragmentManager(), "Dialog_Answer");
                                                                            }
                                                                        }).show(getActivity().getSupportFragmentManager(), "Dialog Score");
                                                                    }
                                                                }).show(getActivity().getSupportFragmentManager(), "Dialog Info");
                                                            }

                                                            @Override
                                                            public void onCancel() {
                                                            }
                                                        });
                                                // Only the dialog's buttons close it.
                                                mDialog.setCancelable(false);
                                                mDialog.show(getActivity().getSupportFragmentManager(), "Dialog confirm");

                                                GoogleAnalytic.sendActiontracker(MainActivity.mTracker, "Test Screen", "Press button", "Submit");

                                                return true;
                                            }
                                        }
                                        return true;
                                    }
                                });
                            }

                            // Next in the text-parent branch: grade, then advance or finish.
                            nextBtn.setOnTouchListener(new android.view.View.OnTouchListener() {
                                public boolean onTouch(android.view.View v, android.view.MotionEvent event) {
                                    switch (event.getAction()) {
                                        case MotionEvent.ACTION_DOWN: {
                                            v.setAlpha(0.5f);
                                            return true;
                                        }
                                        case MotionEvent.ACTION_CANCEL: {
                                            v.setAlpha(1.0f);
                                            return false;
                                        }
                                        case MotionEvent.ACTION_UP: {
                                            v.setAlpha(1.0f);

                                            hideSoftKeyboard();
                                            // Grades all children by the last child's type and
                                            // stores their answers for later visits.
                                            checkAnswer(ques);

                                            // Advances while a later parent exists.
                                            if (pos < listQuestions.size() - 1) {
                                                //Next
                                                pos++;
                                                // A fresh editor after checkAnswer's commit.
                                                MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                                                MySharePreferences.editor = MySharePreferences.preferences.edit();
                                                MySharePreferences.editor.putInt("TEST_" + testID + "_SAVE", 1);
                                                // PART_3_CURRENT_QUES only moves forward;
                                                // CURRENT_PART is set to 3 in the same case.
                                                int part3_current_ques = MySharePreferences.preferences.getInt("TEST_" + testID + "_PART_3_CURRENT_QUES", 0);
                                                if (pos > part3_current_ques) {
                                                    MySharePreferences.editor.putInt("TEST_" + testID + "_CURRENT_PART", 3);
                                                    MySharePreferences.editor.putInt("TEST_" + testID + "_PART_3_CURRENT_QUES", pos);
                                                }
                                                // Remaining time handed to the next screen through
                                                // preferences.
                                                MySharePreferences.editor.putInt("TEST_" + testID + "_TIME_REMAIN", ((MainActivity) getActivity()).test_time);
                                                MySharePreferences.editor.commit();

                                                // The new fragment is built with the raised pos.
                                                TestWritingFragment mFragment = TestWritingFragment.newInstance(testID, pos);

                                                ((MainActivity) getActivity()).showQuangCaoFull(mFragment, 1);

                                            } else {
                                                //Het bai
                                                MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);

                                                // Finish keys go through the editor checkAnswer left
                                                // in MySharePreferences.editor.
                                                MySharePreferences.editor.putInt("TEST_" + testID + "_TIME_REMAIN", 0);
                                                MySharePreferences.editor.putInt("TEST_" + testID + "_FINISH", 1);
                                                MySharePreferences.editor.putInt("TEST_" + testID + "_UNLOCK", 1);
                                                MySharePreferences.editor.commit();

                                                // OK computes the scores; dismissal returns to the
                                                // test list.
                                                GuideDialogFragment.newInstance("Xin chúc mừng", "Bạn đã hoàn thành bài thi này!", "OK", new DialogCallBack() {
                                                    @Override
                                                    public void onDismiss() {
                                                        onBack();
                                                    }

                                                    @Override
                                                    public void onOk() {
                                                        ((MainActivity) getActivity()).isCountTime = false;
                                                        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);

                                                        // Stored listening and reading right counts; missing
                                                        // keys give 0.
                                                        int score_listening_right = MySharePreferences.preferences.getInt("TEST_" + testID + "_LISTEN_RIGHT_ANSWER", 0);
                                                        int score_reading_right = MySharePreferences.preferences.getInt("TEST_" + testID + "_READ_RIGHT_ANSWER", 0);
                                                        int score_writing = MySharePreferences.preferences.getInt("TEST_" + testID + "_WRITE_RIGHT_TOTAL_SCORE", 0);
                                                        int score_total = 0;
                                                        int score_listening = 0;
                                                        int score_reading = 0;

                                                        // Scaling by level. Example at level 1: 20 listening
                                                        // answers right give 20 * 5 = 100.
                                                        int level = MySharePreferences.getLevelOfTest(getActivity(), testID);
                                                        if (level > 0) {
                                                            //Test dung
                                                            switch (level) {
                                                                case 1:
                                                                    score_listening = score_listening_right * 5;
                                                                    score_reading = score_reading_right * 5;
                                                                    break;
                                                                case 2:
                                                                    score_listening = (int) (score_listening_right * 2.86f);
                                                                    score_reading = score_reading_right * 4;
                                                                    break;
                                                                case 3:
                                                                    score_listening = (int) (score_listening_right * 2.5f);
                                                                    score_reading = (int) (score_reading_right * 3.334f);
                                                                    break;
                                                                case 4:
                                                                    score_listening = (int) (score_listening_right * 2.223f);
                                                                    score_reading = (int) (score_reading_right * 2.5f);
                                                                    break;
                                                                case 5:
                                                                    score_listening = (int) (score_listening_right * 2.223f);
                                                                    score_reading = (int) (score_reading_right * 2.223f);
                                                                    break;
                                                                case 6:
                                                                    score_listening = score_listening_right * 2;
                                                                    score_reading = score_reading_right * 2;
                                                                    break;
                                                            }
                                                        }

                                                        // Truncated part scores added to the writing total.
                                                        score_total = score_listening + score_reading + score_writing;

                                                        // Dismissal stops the test and returns; OK opens the
                                                        // answer report.
                                                        ScoreReportDialogFragment.newInstance(score_total + "", score_listening + "", score_reading + "", score_writing + "", new DialogCallBack() {
                                                            @Override
                                                            public void onDismiss() {
                                                                ((MainActivity) getActivity()).stopTest();
                                                                onBack();
                                                            }

                                                            @Override
                                                            public void onOk() {
                                                                AnswerReportDialogFragment.newInstance(testID, null).show(getActivity().getSupportFragmentManager(), "Dialog_Answer");
                                                            }
                                                        }).show(getActivity().getSupportFragmentManager(), "Dialog Score");
                                                    }
                                                }).show(getActivity().getSupportFragmentManager(), "Dialog Info");
                                            }


                                            // Logged after either branch.
                                            GoogleAnalytic.sendActiontracker(MainActivity.mTracker, "Test Screen", "Press button", "Next");
                                            return true;
                                        }
                                    }
                                    return true;
                                }
                            });

                            // Previous at the bottom left, below the last answer block.
                            ImageView previousBtn = new ImageView(getActivity());
                            previousBtn.setImageResource(R.drawable.btn_previous);
                            previousBtn.setAdjustViewBounds(true);
                            RelativeLayout.LayoutParams mRLprams_2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                    padding * 5);
                            mRLprams_2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            mRLprams_2.addRule(RelativeLayout.BELOW, id_answer_view);
                            mRLprams_2.bottomMargin = padding;
                            mRLprams_2.leftMargin = padding;
                            mRLprams_2.topMargin = padding;
                            // The PREVIOUS_BUTTON tag lets the button be found by tag.
                            previousBtn.setLayoutParams(mRLprams_2);
                            previousBtn.setTag("PREVIOUS_BUTTON");

                            mainContent.addView(previousBtn);
                            // DOWN dims, CANCEL restores, UP saves text areas and the time and
                            // opens the previous screen.
                            previousBtn.setOnTouchListener(new android.view.View.OnTouchListener() {
                                public boolean onTouch(android.view.View v, android.view.MotionEvent event) {
                                    switch (event.getAction()) {
                                        case MotionEvent.ACTION_DOWN: {
                                            v.setAlpha(0.5f);
                                            return true;
                                        }
                                        case MotionEvent.ACTION_CANCEL: {
                                            v.setAlpha(1.0f);
                                            return false;
                                        }
                                        case MotionEvent.ACTION_UP: {
                                            v.setAlpha(1.0f);

                                            hideSoftKeyboard();

                                            // Stores text-area text for levels 3 to 5 only;
                                            // nothing is graded.
                                            savePressBack();

                                            MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                                            MySharePreferences.editor = MySharePreferences.preferences.edit();

                                            // Remaining time for the screen being opened.
                                            MySharePreferences.editor.putInt("TEST_" + testID + "_TIME_REMAIN", ((MainActivity) getActivity()).test_time);
                                            MySharePreferences.editor.commit();

                                            // At pos 0 the reading part opens at its last parent
                                            // instead.
                                            if (pos > 0) {
                                                //Back
                                                pos--;
                                                TestWritingFragment mFragment = TestWritingFragment.newInstance(testID, pos);

                                                ((MainActivity) getActivity()).showQuangCaoFull(mFragment, 2);
                                            } else {
                                                //Tra ve bai reading
                                                int reading_question_total = MySharePreferences.getTestReadingParentTotalQues(getActivity(), testID);
                                                // Reading index is the stored reading total minus
                                                // one.
                                                TestReadingFragment mFragment = TestReadingFragment.newInstance(testID, reading_question_total - 1);
                                                ((MainActivity) getActivity()).showQuangCaoFull(mFragment, 2);
                                            }

                                            GoogleAnalytic.sendActiontracker(MainActivity.mTracker, "Test Screen", "Press button", "Previous");
                                            return true;
                                        }
                                    }
                                    return true;
                                }
                            });
                        }

                        i++;
                    }
                }

            } else {
                /*
                TRUONG HOP KHONG CO NOI DUNG CAU HOI CHA, CHI CO CAC CAU HOI CON
                 */


                int padding = (int) ScreenUlti.getPx(getActivity(), 10);

                // Empty getCau_hoi: no parent view is added, so the first child has no BELOW rule
                // and sits at the top of mainContent, while later children still stack below the
                // previous answer block.
                int[] ids1 = new int[listChildQuestions.size()];
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    for (int i = 0; i < ids1.length; i++) {
                        ids1[i] = ViewUlti.generateViewId();
                    }
                } else {
                    for (int i = 0; i < ids1.length; i++) {
                        ids1[i] = View.generateViewId();
                    }
                }

                // Same per-child build as the other branches, except for where child 0 is placed.
                int i = 0;
                while (i < listChildQuestions.size()) {
                    // Final so the listeners made in this pass can use it.
                    final Question ques = listChildQuestions.get(i);

                    // Only one of the two views gets an id and is added, chosen by the src test.
                    final WebView questionWebView = new WebView(getActivity());
                    final TextView questionTextView = new TextView(getActivity());

                    // A src in the child's getCau_hoi string selects the web view.
                    if (ques.getCau_hoi().contains("src")) {

                        RelativeLayout.LayoutParams lp_2 = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                        // Child 0 gets no rule at all; the rest chain below the previous
                        // Answer_tag_ block.
                        if (i != 0) {
                            lp_2.addRule(RelativeLayout.BELOW, mainContent.findViewWithTag("Answer_tag_" + (i - 1)).getId());
                        }

                        // The pre-made id lets the answer block anchor to this view.
                        questionWebView.setId(ids1[i]);
                        questionWebView.setLayoutParams(lp_2);

                        questionWebView.setScrollBarStyle(MyWebview.SCROLLBARS_INSIDE_OVERLAY);
                        questionWebView.setBackgroundColor(Color.TRANSPARENT);
                        questionWebView.getSettings().setDefaultFontSize(20);
                        questionWebView.setWebViewClient(new WebViewClient() {
                            @Override
                            public void onPageFinished(WebView view, String url) {
                                super.onPageFinished(view, url);
                                questionWebView.postInvalidateDelayed(1000);
                            }
                        });

                        // Plain <p> and <div> tags are removed before the number prefix is added.
                        String mHtml_ques = ques.getCau_hoi();
                        mHtml_ques = mHtml_ques.replaceAll(Pattern.quote("<p>"), "").replaceAll(Pattern.quote("</p>"), "")
                                .replaceAll(Pattern.quote("<div>"), "").replaceAll(Pattern.quote("</div>"), "");

                        // Example: a getStt of 1 gives <b>1. </b><br/> ahead of the text.
                        String cau_hoi_child = "<b>" + ques.getStt() + ". </b><br/>" + mHtml_ques;

                        // File access is enabled and media sources made absolute only when the
                        // string mentions img.
                        if (cau_hoi_child.contains("img")) {
                            questionWebView.getSettings().setAllowFileAccess(true);
                            //Luu danh sach cac hinh anh vo trong Elements
                            Elements elements1 = Jsoup.parse(cau_hoi_child).select("img");
                            int j = 0;
                            // Each src is rewritten in both quote styles to the audio content URI
                            // or the server images folder.
                            while (j < elements1.size()) {
                                String image_name = elements1.get(j).attr("src");
                                if (SongUtilities.checkAudio(image_name)) {
                                    String audio_name = "content://com.telvadex.hsk" + Environment.getExternalStorageDirectory() + "/HSKPractice/" + image_name;
                                    cau_hoi_child = cau_hoi_child.replaceAll(Pattern.quote("src=\"" + image_name), "src=\"" + audio_name);
                                    cau_hoi_child = cau_hoi_child.replaceAll(Pattern.quote("src='" + image_name), "src='" + audio_name);
                                } else {
                                    String image_url = AnalyticsApplication.SERVER_URL + "images/" + image_name;
                                    cau_hoi_child = cau_hoi_child.replaceAll(Pattern.quote("src=\"" + image_name), "src=\"" + image_url);
                                    cau_hoi_child = cau_hoi_child.replaceAll(Pattern.quote("src='" + image_name), "src='" + image_url);
                                }
                                cau_hoi_child = cau_hoi_child.replaceAll(Pattern.quote("alt=\"\""), "alt=\"" + "my_image" + "_" + j + "\"");
                                cau_hoi_child = cau_hoi_child.replaceAll(Pattern.quote("alt=''"), "alt='" + "my_image" + "_" + j + "'");
                                j++;
                            }
                        }

                        // Transparent wrapper with images capped at the view width.
                        String cau_hoi_child_show = "<html><body style=\"background-color: transparent;\"><div align = \"justify\"><style>img{max-width: 100%; width:auto; height: auto;}</style>" + cau_hoi_child + "</div></body></html>";
                        // A null base URL, so the absolute sources are what load.
                        questionWebView.loadDataWithBaseURL(null, String.format(" %s ", cau_hoi_child_show), "text/html", "UTF-8", null);

                        mainContent.addView(questionWebView);

                    } else {

                        RelativeLayout.LayoutParams lp_2 = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        // Text child id, set before the optional BELOW rule.
                        questionTextView.setId(ids1[i]);
                        // As with the web view, child 0 has no rule and goes to the top.
                        if (i != 0) {
                            lp_2.addRule(RelativeLayout.BELOW, mainContent.findViewWithTag("Answer_tag_" + (i - 1)).getId());
                        }

                        questionTextView.setLayoutParams(lp_2);
                        questionTextView.setTextColor(Color.BLACK);
                        questionTextView.setPadding(padding, padding, padding, padding);

                        String mHtml_ques = ques.getCau_hoi();
                        mHtml_ques = mHtml_ques.replaceAll(Pattern.quote("<p>"), "").replaceAll(Pattern.quote("</p>"), "")
                                .replaceAll(Pattern.quote("<div>"), "").replaceAll(Pattern.quote("</div>"), "");

                        // Bold number and text through Html.fromHtml.
                        questionTextView.setText(Html.fromHtml("<b>" + ques.getStt() + ". " + mHtml_ques + "</b>"));
                        mainContent.addView(questionTextView);
                    }

                    // Answer block below this child; the id comes back only for the last child.
                    final int id_answer_view = addAnswerLayout(ques, inflater, questionWebView, questionTextView, i);

                    // Buttons are built once, after the last child.
                    if (i == listChildQuestions.size() - 1) {
                        final ImageView nextBtn = new ImageView(getActivity());
                        nextBtn.setImageResource(R.drawable.btn_next);
                        nextBtn.setAdjustViewBounds(true);
                        RelativeLayout.LayoutParams mRLprams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                padding * 5);
                        mRLprams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        mRLprams.addRule(RelativeLayout.BELOW, id_answer_view);
                        mRLprams.bottomMargin = padding;
                        mRLprams.rightMargin = padding;
                        mRLprams.topMargin = padding;
                        nextBtn.setLayoutParams(mRLprams);
                        mainContent.addView(nextBtn);

                        // Last parent: Submit takes Next's params and Next is hidden.
                        if (pos == listQuestions.size() - 1) {
                            nextBtn.setVisibility(View.GONE);

                            final ImageView submit = new ImageView(getActivity());
                            submit.setImageResource(R.drawable.submit);
                            submit.setAdjustViewBounds(true);
                            submit.setLayoutParams(mRLprams);
                            mainContent.addView(submit);
                            // Same touch pattern; UP opens the confirmation.
                            submit.setOnTouchListener(new android.view.View.OnTouchListener() {
                                public boolean onTouch(android.view.View v, android.view.MotionEvent event) {
                                    switch (event.getAction()) {
                                        case MotionEvent.ACTION_DOWN: {
                                            v.setAlpha(0.5f);
                                            return true;
                                        }
                                        case MotionEvent.ACTION_CANCEL: {
                                            v.setAlpha(1.0f);
                                            return false;
                                        }
                                        case MotionEvent.ACTION_UP: {
                                            v.setAlpha(1.0f);

                                            hideSoftKeyboard();
                                            // Non-cancelable confirmation; Cancel does nothing.
                                            ConfirmDialogFragment2 mDialog = com.telvadex.hsk.ulti.ConfirmDialogFragment2.newInstance("Bạn có chắc muốn nộp bài không?", "Có", "Không",
                                                    new ConfirmDialogCallBack() {
                                                        @Override
                                                        public void onAccept() {
                                                            // Grading first, so MySharePreferences.editor holds
                                                            // checkAnswer's editor for the finish keys.
                                                            checkAnswer(ques);

                                                            ((MainActivity) getActivity()).isCountTime = false;
                                                            // Hold set so onResume does not restart the finished
                                                            // test.
                                                            pause = 1;
                                                            MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);

                                                            //Nộp bài
                                                            MySharePreferences.editor.putInt("TEST_" + testID + "_TIME_REMAIN", 0);
                                                            // FINISH, UNLOCK and a zero TIME_REMAIN are
                                                            // committed together.
                                                            MySharePreferences.editor.putInt("TEST_" + testID + "_FINISH", 1);
                                                            MySharePreferences.editor.putInt("TEST_" + testID + "_UNLOCK", 1);
                                                            MySharePreferences.editor.commit();

                                                            // OK computes and shows the scores; dismissal
                                                            // returns to the list.
                                                            GuideDialogFragment.newInstance("Xin chúc mừng", "Bạn đã hoàn thành bài thi này!", "OK", new DialogCallBack() {
                                                                @Override
                                                                public void onDismiss() {
                                                                    onBack();
                                                                }

                                                                @Override
                                                                public void onOk() {
                                                                    ((MainActivity) getActivity()).isCountTime = false;
                                                                    MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);

                                                                    // Missing count keys read as 0.
                                                                    int score_listening_right = MySharePreferences.preferences.getInt("TEST_" + testID + "_LISTEN_RIGHT_ANSWER", 0);
                                                                    int score_reading_right = MySharePreferences.preferences.getInt("TEST_" + testID + "_READ_RIGHT_ANSWER", 0);
                                                                    int score_writing = MySharePreferences.preferences.getInt("TEST_" + testID + "_WRITE_RIGHT_TOTAL_SCORE", 0);
                                                                    int score_total = 0;
                                                                    int score_listening = 0;
                                                                    int score_reading = 0;

                                                                    // Example at level 3: 20 listening answers right
                                                                    // give 20 * 2.5 = 50.
                                                                    int level = MySharePreferences.getLevelOfTest(getActivity(), testID);
                                                                    if (level > 0) {
                                                                        //Test dung
                                                                        switch (level) {
                                                                            case 1:
                                                                                score_listening = score_listening_right * 5;
                                                                                score_reading = score_reading_right * 5;
                                                                                break;
                                                                            case 2:
                                                                                score_listening = (int) (score_listening_right * 2.86f);
                                                                                score_reading = score_reading_right * 4;
                                                                                break;
                                                                            case 3:
                                                                                score_listening = (int) (score_listening_right * 2.5f);
                                                                                score_reading = (int) (score_reading_right * 3.334f);
                                                                                break;
                                                                            case 4:
                                                                                score_listening = (int) (score_listening_right * 2.223f);
                                                                                score_reading = (int) (score_reading_right * 2.5f);
                                                                                break;
                                                                            case 5:
                                                                                score_listening = (int) (score_listening_right * 2.223f);
                                                                                score_reading = (int) (score_reading_right * 2.223f);
                                                                                break;
                                                                            case 6:
                                                                                score_listening = score_listening_right * 2;
                                                                                score_reading = score_reading_right * 2;
                                                                                break;
                                                                        }
                                                                    }

                                                                    // Sum of truncated part scores and the writing
                                                                    // total.
                                                                    score_total = score_listening + score_reading + score_writing;

                                                                    // Dismissal stops the test; OK opens the answer
                                                                    // report.
                                                                    ScoreReportDialogFragment.newInstance(score_total + "", score_listening + "", score_reading + "", score_writing + "", new DialogCallBack() {
                                                                        @Override
                                                                        public void onDismiss() {
                                                                            ((MainActivity) getActivity()).stopTest();
                                                                            onBack();
                                                                        }

                                                                        @Override
                                                                        public void onOk() {
                                                                            AnswerReportDialogFragment.newInstance(testID, null).show(getActivity().getSupportFragmentManager(), "Dialog_Answer");
                                                                        }
                                                                    }).show(getActivity().getSupportFragmentManager(), "Dialog Score");
                                                                }
                                                            }).show(getActivity().getSupportFragmentManager(), "Dialog Info");
                                                        }

                                                        @Override
                                                        public void onCancel() {
                                                        }
                                                    });
                                            // Only the dialog's buttons close it.
                                            mDialog.setCancelable(false);
                                            mDialog.show(getActivity().getSupportFragmentManager(), "Dialog confirm");

                                            GoogleAnalytic.sendActiontracker(MainActivity.mTracker, "Test Screen", "Press button", "Submit");

                                            return true;
                                        }
                                    }
                                    return true;
                                }
                            });
                        }

                        // Next in the empty-parent branch: grade, then advance or finish.
                        nextBtn.setOnTouchListener(new android.view.View.OnTouchListener() {
                            public boolean onTouch(android.view.View v, android.view.MotionEvent event) {
                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN: {
                                        v.setAlpha(0.5f);
                                        return true;
                                    }
                                    case MotionEvent.ACTION_CANCEL: {
                                        v.setAlpha(1.0f);
                                        return false;
                                    }
                                    case MotionEvent.ACTION_UP: {
                                        v.setAlpha(1.0f);

                                        hideSoftKeyboard();
                                        // Grades every child by the last child's type and saves
                                        // their answers.
                                        checkAnswer(ques);

                                        // Moves on while a later parent exists.
                                        if (pos < listQuestions.size() - 1) {
                                            //Next
                                            pos++;
                                            MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                                            MySharePreferences.editor = MySharePreferences.preferences.edit();
                                            // SAVE 1 marks the test as resumable.
                                            MySharePreferences.editor.putInt("TEST_" + testID + "_SAVE", 1);
                                            // Stored furthest screen; raised only when the new pos
                                            // is larger.
                                            int part3_current_ques = MySharePreferences.preferences.getInt("TEST_" + testID + "_PART_3_CURRENT_QUES", 0);
                                            if (pos > part3_current_ques) {
                                                MySharePreferences.editor.putInt("TEST_" + testID + "_CURRENT_PART", 3);
                                                MySharePreferences.editor.putInt("TEST_" + testID + "_PART_3_CURRENT_QUES", pos);
                                            }
                                            // Remaining time passed to the next screen through
                                            // preferences.
                                            MySharePreferences.editor.putInt("TEST_" + testID + "_TIME_REMAIN", ((MainActivity) getActivity()).test_time);
                                            MySharePreferences.editor.commit();

                                            // Fresh fragment for the new index.
                                            TestWritingFragment mFragment = TestWritingFragment.newInstance(testID, pos);

                                            ((MainActivity) getActivity()).showQuangCaoFull(mFragment, 1);

                                        } else {
                                            //Het bai
                                            ((MainActivity) getActivity()).isCountTime = false;
                                            // Finish branch keys go through the editor left by
                                            // checkAnswer.
                                            MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);

                                            // A zero TIME_REMAIN together with FINISH and UNLOCK.
                                            MySharePreferences.editor.putInt("TEST_" + testID + "_TIME_REMAIN", 0);
                                            MySharePreferences.editor.putInt("TEST_" + testID + "_FINISH", 1);
                                            MySharePreferences.editor.putInt("TEST_" + testID + "_UNLOCK", 1);
                                            MySharePreferences.editor.commit();

                                            // OK leads to scores; dismissal to the test list.
                                            GuideDialogFragment.newInstance("Xin chúc mừng", "Bạn đã hoàn thành bài thi này!", "OK", new DialogCallBack() {
                                                @Override
                                                public void onDismiss() {
                                                    onBack();
                                                }

                                                @Override
                                                public void onOk() {
                                                    ((MainActivity) getActivity()).isCountTime = false;
                                                    MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);

                                                    // Counts from the listening and reading parts.
                                                    int score_listening_right = MySharePreferences.preferences.getInt("TEST_" + testID + "_LISTEN_RIGHT_ANSWER", 0);
                                                    int score_reading_right = MySharePreferences.preferences.getInt("TEST_" + testID + "_READ_RIGHT_ANSWER", 0);
                                                    int score_writing = MySharePreferences.preferences.getInt("TEST_" + testID + "_WRITE_RIGHT_TOTAL_SCORE", 0);
                                                    int score_total = 0;
                                                    int score_listening = 0;
                                                    int score_reading = 0;

                                                    // Scaling by level. Example at level 4: 40 reading
                                                    // answers right give 40 * 2.5 = 100.
                                                    int level = MySharePreferences.getLevelOfTest(getActivity(), testID);
                                                    if (level > 0) {
                                                        //Test dung
                                                        switch (level) {
                                                            case 1:
                                                                score_listening = score_listening_right * 5;
                                                                score_reading = score_reading_right * 5;
                                                                break;
                                                            case 2:
                                                                score_listening = (int) (score_listening_right * 2.86f);
                                                                score_reading = score_reading_right * 4;
                                                                break;
                                                            case 3:
                                                                score_listening = (int) (score_listening_right * 2.5f);
                                                                score_reading = (int) (score_reading_right * 3.334f);
                                                                break;
                                                            case 4:
                                                                score_listening = (int) (score_listening_right * 2.223f);
                                                                score_reading = (int) (score_reading_right * 2.5f);
                                                                break;
                                                            case 5:
                                                                score_listening = (int) (score_listening_right * 2.223f);
                                                                score_reading = (int) (score_reading_right * 2.223f);
                                                                break;
                                                            case 6:
                                                                score_listening = score_listening_right * 2;
                                                                score_reading = score_reading_right * 2;
                                                                break;
                                                        }
                                                    }

                                                    // Part scores added after truncation.
                                                    score_total = score_listening + score_reading + score_writing;

                                                    // Dismissal stops the test and goes back; OK shows
                                                    // answers.
                                                    ScoreReportDialogFragment.newInstance(score_total + "", score_listening + "", score_reading + "", score_writing + "", new DialogCallBack() {
                                                        @Override
                                                        public void onDismiss() {
                                                            ((MainActivity) getActivity()).stopTest();
                                                            onBack();
                                                        }

                                                        @Override
                                                        public void onOk() {
                                                            AnswerReportDialogFragment.newInstance(testID, null).show(getActivity().getSupportFragmentManager(), "Dialog_Answer");
                                                        }
                                                    }).show(getActivity().getSupportFragmentManager(), "Dialog Score");
                                                }
                                            }).show(getActivity().getSupportFragmentManager(), "Dialog Info");
                                        }


                                        // Logged after either branch.
                                        GoogleAnalytic.sendActiontracker(MainActivity.mTracker, "Test Screen", "Press button", "Next");
                                        return true;
                                    }
                                }
                                return true;
                            }
                        });

                        // Previous button at the bottom left below the last answer block.
                        ImageView previousBtn = new ImageView(getActivity());
                        previousBtn.setImageResource(R.drawable.btn_previous);
                        previousBtn.setAdjustViewBounds(true);
                        RelativeLayout.LayoutParams mRLprams_2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                padding * 5);
                        mRLprams_2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        mRLprams_2.addRule(RelativeLayout.BELOW, id_answer_view);
                        mRLprams_2.bottomMargin = padding;
                        mRLprams_2.leftMargin = padding;
                        mRLprams_2.topMargin = padding;
                        previousBtn.setLayoutParams(mRLprams_2);
                        // Tagged PREVIOUS_BUTTON like the other Previous buttons.
                        previousBtn.setTag("PREVIOUS_BUTTON");

                        mainContent.addView(previousBtn);
                        // UP saves text areas and time, then opens the previous screen.
                        previousBtn.setOnTouchListener(new android.view.View.OnTouchListener() {
                            public boolean onTouch(android.view.View v, android.view.MotionEvent event) {
                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN: {
                                        v.setAlpha(0.5f);
                                        return true;
                                    }
                                    case MotionEvent.ACTION_CANCEL: {
                                        v.setAlpha(1.0f);
                                        return false;
                                    }
                                    case MotionEvent.ACTION_UP: {
                                        v.setAlpha(1.0f);

                                        hideSoftKeyboard();

                                        // Text-area text only, for levels 3 to 5; no grading.
                                        savePressBack();

                                        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                                        MySharePreferences.editor = MySharePreferences.preferences.edit();

                                        // TIME_REMAIN from MainActivity.test_time.
                                        MySharePreferences.editor.putInt("TEST_" + testID + "_TIME_REMAIN", ((MainActivity) getActivity()).test_time);
                                        MySharePreferences.editor.commit();

                                        // At pos 0 the reading part opens at its last parent.
                                        if (pos > 0) {
                                            //Back
                                            pos--;
                                            TestWritingFragment mFragment = TestWritingFragment.newInstance(testID, pos);

                                            ((MainActivity) getActivity()).showQuangCaoFull(mFragment, 2);
                                        } else {
                                            //Tra ve bai reading
                                            int reading_question_total = MySharePreferences.getTestReadingParentTotalQues(getActivity(), testID);
                                            // Example: a stored reading total of 6 opens reading
                                            // index 5.
                                            TestReadingFragment mFragment = TestReadingFragment.newInstance(testID, reading_question_total - 1);
                                            ((MainActivity) getActivity()).showQuangCaoFull(mFragment, 2);
                                        }

                                        // Logged after navigation is requested.
                                        GoogleAnalytic.sendActiontracker(MainActivity.mTracker, "Test Screen", "Press button", "Previous");
                                        return true;
                                    }
                                }
                                return true;
                            }
                        });
                    }

                    i++;
                }
            }
        }

        // The options menu is turned on here; onPrepareOptionsMenu then hides every item except
        // action_none.
        setHasOptionsMenu(true);
        ((MainActivity) getActivity()).getSupportActionBar().show();

        ((MainActivity) getActivity()).mToolbar.setBackgroundColor(Color.WHITE); // set Toolbar Background Color

        ((MainActivity) getActivity()).actionBarTitle.setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).actionBarTitle.setTextColor(Color.rgb(249, 166, 26)); //set Toolbar Text Color
        ((MainActivity) getActivity()).actionBarTitle.setText(getString(R.string.test_write));

        ((MainActivity) getActivity()).actionBarTitleImage.setVisibility(View.INVISIBLE);

        ((MainActivity) getActivity()).actionBarIconImage.setVisibility(View.GONE);
        ((MainActivity) getActivity()).mToolbar.setNavigationIcon(R.drawable.ic_action_back_orange);

        // Starts or resumes the test clock and the displayTime poll; timeTitle must already be
        // bound, which happened near the start of this method.
        initQuestion();

        // Registered on every screen: hides MainActivity.mAdView while the keyboard is open, and
        // shows it again on close, whenever the ad view exists.
        SoftKeyboardStateWatcher softKeyboardStateWatcher = new SoftKeyboardStateWatcher(rootView);
        // register the listener
        softKeyboardStateWatcher.addSoftKeyboardStateListener(new SoftKeyboardStateWatcher.SoftKeyboardStateListener() {
            @Override
            public void onSoftKeyboardOpened(int keyboardHeightInPx) {

                if (((MainActivity) getActivity()).mAdView != null)
                    ((MainActivity) getActivity()).mAdView.setVisibility(View.GONE);

            }

            @Override
            public void onSoftKeyboardClosed() {

                if (((MainActivity) getActivity()).mAdView != null)
                    ((MainActivity) getActivity()).mAdView.setVisibility(View.VISIBLE);

            }
        });

        // The built view is returned after all dynamic children, timers and watchers are set up.
        return view;
    }

    /**
     * Adds the answer block for child i below that child's question view, choosing the layout by
     * getDang_cau_hoi: 2 true/false, 5 three choices as images or text, 8 four choices, 11 a text
     * box with optional listed options, 14 a text area. Each block is tagged Answer_tag_i and
     * prefilled from what was saved for this pos and i. Returns the block id only for the last
     * child, else 0; any other type adds nothing and returns 0. A non-numeric type makes
     * Integer.parseInt throw NumberFormatException.
     */
    public int addAnswerLayout(final Question ques, final LayoutInflater inflater, final WebView questionWebView, TextView questionTextView, int i) {
        int width_view = RelativeLayout.LayoutParams.MATCH_PARENT;
        int height_view = RelativeLayout.LayoutParams.WRAP_CONTENT;

        // Stays 0 unless this is the last child, so only the last block anchors the buttons.
        int id_answer_view = 0;

        switch (Integer.parseInt(ques.getDang_cau_hoi())) {
            case 2:
                //True or false
                View writingView = inflater.inflate(R.layout.true_false_pattern, null);
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    writingView.setId(ViewUlti.generateViewId());
                } else {
                    writingView.setId(View.generateViewId());
                }

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width_view, height_view);
                // Anchored to the web view or the TextView by the same src test onCreateView used.
                if (ques.getCau_hoi().contains("src")) {
                    lp.addRule(RelativeLayout.BELOW, questionWebView.getId());
                } else {
                    lp.addRule(RelativeLayout.BELOW, questionTextView.getId());
                }
                writingView.setLayoutParams(lp);
                // The tag is how child i + 1 finds this block to lay itself out below it.
                writingView.setTag("Answer_tag_" + i);

                final ImageView button_true = (ImageView) writingView.findViewById(R.id.true_dot_image);
                final ImageView button_false = (ImageView) writingView.findViewById(R.id.false_dot_image);

                // Tapping the option already chosen returns false, so the touch is ignored. DOWN
                // returns true so UP arrives; UP fills this dot, empties the other and records 1
                // on the Question. Nothing is saved until checkAnswer runs.
                button_true.setOnTouchListener(new android.view.View.OnTouchListener() {
                    public boolean onTouch(android.view.View v, android.view.MotionEvent event) {
                        if (ques.getSelected() == 1) {
                            return false;
                        }

                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN: {
                                return true;
                            }
                            case MotionEvent.ACTION_CANCEL: {
                                return false;
                            }
                            case MotionEvent.ACTION_UP: {
                                button_true.setImageResource(R.drawable.dot_fill);
                                button_false.setImageResource(R.drawable.dot_empty);
                                ques.setSelected(1);

                                return true;
                            }
                        }
                        return true;
                    }
                });

                // Mirror of the true button, recording 2.
                button_false.setOnTouchListener(new android.view.View.OnTouchListener() {
                    public boolean onTouch(android.view.View v, android.view.MotionEvent event) {
                        if (ques.getSelected() == 2) {
                            return false;
                        }
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN: {
                                return true;
                            }
                            case MotionEvent.ACTION_CANCEL: {
                                return false;
                            }
                            case MotionEvent.ACTION_UP: {
                                button_true.setImageResource(R.drawable.dot_empty);
                                button_false.setImageResource(R.drawable.dot_fill);
                                ques.setSelected(2);

                                return true;
                            }
                        }
                        return true;
                    }
                });

                // The block is added before the next child's question view looks it up by tag.
                mainContent.addView(writingView);


                /*
                KIEM TRA XEM NGUOI DUNG DA LUU DAP AN CHUA, TRUONG HOP DA LUU, TU DONG HIEN DAP AN DA CHON
                 */

                int select = MySharePreferences.preferences.getInt("TEST_" + testID + "_WRITE_QUESTION_" + pos + "_SELECT_" + i, -1);
                // The saved SELECT value for this pos and child, -1 when absent, refills one dot
                // and the Question's selection, so grading sees it even if the user does not tap
                // again.
                if (select == 1) {
                    button_true.setImageResource(R.drawable.dot_fill);
                    ques.setSelected(1);
                } else if (select == 2) {
                    button_false.setImageResource(R.drawable.dot_fill);
                    ques.setSelected(2);
                }

                // Only the last child reports its block id.
                if (i == listChildQuestions.size() - 1) {
                    id_answer_view = writingView.getId();
                }
                break;
            case 5:
                /*
                ABC: DAP AN LA HINH ANH HOAC CHU
                 */

                if (ques.getAnswer_a().contains(".jpg") || ques.getAnswer_a().contains(".JPG") || ques.getAnswer_a().contains(".png") || ques.getAnswer_a().contains(".PNG") || ques.getAnswer_a().contains(".jpeg") || ques.getAnswer_a().contains(".JPEG")) {
                    // The image layout is chosen when getAnswer_a contains .jpg, .png or .jpeg in
                    // all-lower or all-upper case. Only answer A is tested; B and C are then shown
                    // as images too.
                    View writingView_4 = inflater.inflate(R.layout.select_image_abc_pattern, null);
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        writingView_4.setId(ViewUlti.generateViewId());
                    } else {
                        writingView_4.setId(View.generateViewId());
                    }

                    RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(width_view, height_view);
                    // Placed below the question web view or TextView by the same src test.
                    if (ques.getCau_hoi().contains("src")) {
                        lp4.addRule(RelativeLayout.BELOW, questionWebView.getId());
                    } else {
                        lp4.addRule(RelativeLayout.BELOW, questionTextView.getId());
                    }
                    writingView_4.setLayoutParams(lp4);
                    // Tagged for the next child's BELOW rule.
                    writingView_4.setTag("Answer_tag_" + i);

                    final WebView A_TV4 = (WebView) writingView_4.findViewById(R.id.answer_A);
                    final WebView B_TV4 = (WebView) writingView_4.findViewById(R.id.answer_B);
                    final WebView C_TV4 = (WebView) writingView_4.findViewById(R.id.answer_C);

                    // The three answer web views share the scroll, background and font settings of
                    // the question views.
                    A_TV4.setScrollBarStyle(MyWebview.SCROLLBARS_INSIDE_OVERLAY);
                    B_TV4.setScrollBarStyle(MyWebview.SCROLLBARS_INSIDE_OVERLAY);
                    C_TV4.setScrollBarStyle(MyWebview.SCROLLBARS_INSIDE_OVERLAY);

                    A_TV4.setBackgroundColor(Color.TRANSPARENT);
                    B_TV4.setBackgroundColor(Color.TRANSPARENT);
                    C_TV4.setBackgroundColor(Color.TRANSPARENT);

                    A_TV4.getSettings().setDefaultFontSize(20);
                    B_TV4.getSettings().setDefaultFontSize(20);
                    C_TV4.getSettings().setDefaultFontSize(20);

                    // Each answer view redraws one second after its page loads.
                    A_TV4.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            A_TV4.postInvalidateDelayed(1000);
                        }
                    });

                    B_TV4.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            B_TV4.postInvalidateDelayed(1000);
                        }
                    });

                    C_TV4.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            C_TV4.postInvalidateDelayed(1000);
                        }
                    });

                    String a4 = ques.getAnswer_a();
                    String a4_show;
                    // Each option name becomes an img tag: audio names get the content URI under
                    // HSKPractice on external storage, other names the server images folder.
                    // Example: b.jpg becomes <img src='SERVER_URL + images/b.jpg'/>.
                    if (SongUtilities.checkAudio(a4)) {
                        //Là audio
                        a4 = "content://com.telvadex.hsk" + Environment.getExternalStorageDirectory() + "/HSKPractice/" + a4;
                        a4_show = "<img src='" + a4 + "'/>";
                    } else {
                        a4 = AnalyticsApplication.SERVER_URL + "images/" + a4;
                        a4_show = "<img src='" + a4 + "'/>";
                    }

                    String b4 = ques.getAnswer_b();
                    String b4_show;
                    if (SongUtilities.checkAudio(b4)) {
                        //Là audio
                        b4 = "content://com.telvadex.hsk" + Environment.getExternalStorageDirectory() + "/HSKPractice/" + b4;
                        b4_show = "<img src='" + b4 + "'/>";
                    } else {
                        b4 = AnalyticsApplication.SERVER_URL + "images/" + b4;
                        b4_show = "<img src='" + b4 + "'/>";
                    }

                    String c4 = ques.getAnswer_c();
                    String c4_show;
                    if (SongUtilities.checkAudio(c4)) {
                        //Là audio
                        c4 = "content://com.telvadex.hsk" + Environment.getExternalStorageDirectory() + "/HSKPractice/" + c4;
                        c4_show = "<img src='" + c4 + "'/>";
                    } else {
                        c4 = AnalyticsApplication.SERVER_URL + "images/" + c4;
                        c4_show = "<img src='" + c4 + "'/>";
                    }

                    // Bold labels A, B and C precede the images.
                    a4_show = "<b>A. </b>" + a4_show;
                    b4_show = "<b>B. </b>" + b4_show;
                    c4_show = "<b>C. </b>" + c4_show;

                    // Same transparent wrapper with images capped at the view width.
                    a4_show = "<html><body style=\"background-color: transparent;\"><div align = \"justify\"><style>img{max-width: 100%; width:auto; height: auto;}</style>" + a4_show + "</div></body></html>";
                    b4_show = "<html><body style=\"background-color: transparent;\"><div align = \"justify\"><style>img{max-width: 100%; width:auto; height: auto;}</style>" + b4_show + "</div></body></html>";
                    c4_show = "<html><body style=\"background-color: transparent;\"><div align = \"justify\"><style>img{max-width: 100%; width:auto; height: auto;}</style>" + c4_show + "</div></body></html>";

                    // A null base URL, so the absolute sources built above are what load.
                    A_TV4.loadDataWithBaseURL(null, String.format(" %s ", a4_show), "text/html", "UTF-8", null);
                    B_TV4.loadDataWithBaseURL(null, String.format(" %s ", b4_show), "text/html", "UTF-8", null);
                    C_TV4.loadDataWithBaseURL(null, String.format(" %s ", c4_show), "text/html", "UTF-8", null);

                    // The dot images are the touch targets; the answer views only display.
                    final ImageView button_A_4 = (ImageView) writingView_4.findViewById(R.id.answer_A_dot_image);
                    final ImageView button_B_4 = (ImageView) writingView_4.findViewById(R.id.answer_B_dot_image);
                    final ImageView button_C_4 = (ImageView) writingView_4.findViewById(R.id.answer_C_dot_image);

                    // Three-way version of the true/false listener: a tap on the chosen option is
                    // ignored, and UP fills one dot, empties the others and records 1, 2 or 3 on
                    // the Question.
                    button_A_4.setOnTouchListener(new android.view.View.OnTouchListener() {
                        public boolean onTouch(android.view.View v, android.view.MotionEvent event) {
                            if (ques.getSelected() == 1) {
                                return false;
                            }
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN: {
                                    return true;
                                }
                                case MotionEvent.ACTION_CANCEL: {
                                    return false;
                                }
                                case MotionEvent.ACTION_UP: {
                                    button_A_4.setImageResource(R.drawable.dot_fill);
                                    button_B_4.setImageResource(R.drawable.dot_empty);
                                    button_C_4.setImageResource(R.drawable.dot_empty);

                                    ques.setSelected(1);
                                    return true;
                                }
                            }
                            return true;
                        }
                    });

                    // Option B: records 2 and empties A and C.
                    button_B_4.setOnTouchListener(new android.view.View.OnTouchListener() {
                        public boolean onTouch(android.view.View v, android.view.MotionEvent event) {
                            if (ques.getSelected() == 2) {
                                return false;
                            }
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN: {
                                    return true;
                                }
                                case MotionEvent.ACTION_CANCEL: {
                                    return false;
                                }
                                case MotionEvent.ACTION_UP: {
                                    button_A_4.setImageResource(R.drawable.dot_empty);
                                    button_B_4.setImageResource(R.drawable.dot_fill);
                                    button_C_4.setImageResource(R.drawable.dot_empty);

                                    ques.setSelected(2);
                                    return true;
                                }
                            }
                            return true;
                        }
                    });

                    // Option C: records 3 and empties A and B.
                    button_C_4.setOnTouchListener(new android.view.View.OnTouchListener() {
                        public boolean onTouch(android.view.View v, android.view.MotionEvent event) {
                            if (ques.getSelected() == 3) {
                                return false;
                            }
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN: {
                                    return true;
                                }
                                case MotionEvent.ACTION_CANCEL: {
                                    return false;
                                }
                                case MotionEvent.ACTION_UP: {
                                    button_A_4.setImageResource(R.drawable.dot_empty);
                                    button_B_4.setImageResource(R.drawable.dot_empty);
                                    button_C_4.setImageResource(R.drawable.dot_fill);

                                    ques.setSelected(3);
                                    return true;
                                }
                            }
                            return true;
                        }
                    });

                    /*
                    KIEM TRA XEM NGUOI DUNG DA LUU DAP AN CHUA, TRUONG HOP DA LUU, TU DONG HIEN DAP AN DA CHON
                     */
                    int select_4 = MySharePreferences.preferences.getInt("TEST_" + testID + "_WRITE_QUESTION_" + pos + "_SELECT_" + i, -1);
                    // A saved choice of 1 to 3 restores its dot and the selection; any other value
                    // leaves every dot as inflated.
                    if (select_4 == 1) {
                        button_A_4.setImageResource(R.drawable.dot_fill);
                        ques.setSelected(1);
                    } else if (select_4 == 2) {
                        button_B_4.setImageResource(R.drawable.dot_fill);
                        ques.setSelected(2);
                    } else if (select_4 == 3) {
                        button_C_4.setImageResource(R.drawable.dot_fill);
                        ques.setSelected(3);
                    }

                    // Added before the next child's lookup by tag.
                    mainContent.addView(writingView_4);

                    // The block id is returned only for the last child.
                    if (i == listChildQuestions.size() - 1) {
                        id_answer_view = writingView_4.getId();
                    }

                } else {
                    //ABC voi cau hoi co text cau hoi
                    View writingView_3 = inflater.inflate(R.layout.select_abc_pattern, null);
                    // Text variant of the three-way choice, for answers that are not image names.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        writingView_3.setId(ViewUlti.generateViewId());
                    } else {
                        writingView_3.setId(View.generateViewId());
                    }

                    RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(width_view, height_view);
                    // Same src test for the anchor view.
                    if (ques.getCau_hoi().contains("src")) {
                        lp3.addRule(RelativeLayout.BELOW, questionWebView.getId());
                    } else {
                        lp3.addRule(RelativeLayout.BELOW, questionTextView.getId());
                    }
                    writingView_3.setLayoutParams(lp3);
                    writingView_3.setTag("Answer_tag_" + i);

                    final TextView A_TV3 = (TextView) writingView_3.findViewById(R.id.answer_A);
                    final TextView B_TV3 = (TextView) writingView_3.findViewById(R.id.answer_B);
                    final TextView C_TV3 = (TextView) writingView_3.findViewById(R.id.answer_C);
                    // Answers are set as plain text with A., B. and C. prefixes, not parsed as
                    // HTML.
                    A_TV3.setText("A. " + ques.getAnswer_a());
                    B_TV3.setText("B. " + ques.getAnswer_b());
                    C_TV3.setText("C. " + ques.getAnswer_c());

                    // When the child's getCau_hoi string contains src, the three answer texts are
                    // hidden and only the dots remain.
                    if (ques.getCau_hoi().contains("src")) {
                        A_TV3.setVisibility(View.GONE);
                        B_TV3.setVisibility(View.GONE);
                        C_TV3.setVisibility(View.GONE);
                    }

                    final ImageView button_A_3 = (ImageView) writingView_3.findViewById(R.id.answer_A_dot_image);
                    final ImageView button_B_3 = (ImageView) writingView_3.findViewById(R.id.answer_B_dot_image);
                    final ImageView button_C_3 = (ImageView) writingView_3.findViewById(R.id.answer_C_dot_image);

                    // A tap on the chosen option is ignored; UP selects A and records 1.
                    button_A_3.setOnTouchListener(new android.view.View.OnTouchListener() {
                        public boolean onTouch(android.view.View v, android.view.MotionEvent event) {
                            if (ques.getSelected() == 1) {
                                return false;
                            }
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN: {
                                    return true;
                                }
                                case MotionEvent.ACTION_CANCEL: {
                                    return false;
                                }
                                case MotionEvent.ACTION_UP: {
                                    button_A_3.setImageResource(R.drawable.dot_fill);
                                    button_B_3.setImageResource(R.drawable.dot_empty);
                                    button_C_3.setImageResource(R.drawable.dot_empty);

                                    ques.setSelected(1);
                                    return true;
                                }
                            }
                            return true;
                        }
                    });

                    // UP selects B, empties A and C, and records 2.
                    button_B_3.setOnTouchListener(new android.view.View.OnTouchListener() {
                        public boolean onTouch(android.view.View v, android.view.MotionEvent event) {
                            if (ques.getSelected() == 2) {
                                return false;
                            }
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN: {
                                    return true;
                                }
                                case MotionEvent.ACTION_CANCEL: {
                                    return false;
                                }
                                case MotionEvent.ACTION_UP: {
                                    button_A_3.setImageResource(R.drawable.dot_empty);
                                    button_B_3.setImageResource(R.drawable.dot_fill);
                                    button_C_3.setImageResource(R.drawable.dot_empty);

                                    ques.setSelected(2);
                                    return true;
                                }
                            }
                            return true;
                        }
                    });

                    // UP selects C, empties A and B, and records 3.
                    button_C_3.setOnTouchListener(new android.view.View.OnTouchListener() {
                        public boolean onTouch(android.view.View v, android.view.MotionEvent event) {
                            if (ques.getSelected() == 3) {
                                return false;
                            }
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN: {
                                    return true;
                                }
                                case MotionEvent.ACTION_CANCEL: {
                                    return false;
                                }
                                case MotionEvent.ACTION_UP: {
                                    button_A_3.setImageResource(R.drawable.dot_empty);
                                    button_B_3.setImageResource(R.drawable.dot_empty);
                                    button_C_3.setImageResource(R.drawable.dot_fill);

                                    ques.setSelected(3);
                                    return true;
                                }
                            }
                            return true;
                        }
                    });

                    /*
                    KIEM TRA XEM NGUOI DUNG DA LUU DAP AN CHUA, TRUONG HOP DA LUU, TU DONG HIEN DAP AN DA CHON
                     */
                    int select_3 = MySharePreferences.preferences.getInt("TEST_" + testID + "_WRITE_QUESTION_" + pos + "_SELECT_" + i, -1);
                    // Saved choice from the SELECT key restores one dot and the selection.
                    if (select_3 == 1) {
                        button_A_3.setImageResource(R.drawable.dot_fill);
                        ques.setSelected(1);
                    } else if (select_3 == 2) {
                        button_B_3.setImageResource(R.drawable.dot_fill);
                        ques.setSelected(2);
                    } else if (select_3 == 3) {
                        button_C_3.setImageResource(R.drawable.dot_fill);
                        ques.setSelected(3);
                    }

                    // Added so the next child can find it by tag.
                    mainContent.addView(writingView_3);

                    if (i == listChildQuestions.size() - 1) {
                        id_answer_view = writingView_3.getId();
                    }
                }
                break;
            case 8:
                /*
                ABCD
                 */
                View writingView_5 = inflater.inflate(R.layout.select_abcd_pattern, null);
                // Four-way choice layout.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    writingView_5.setId(ViewUlti.generateViewId());
                } else {
                    writingView_5.setId(View.generateViewId());
                }

                RelativeLayout.LayoutParams lp5 = new RelativeLayout.LayoutParams(width_view, height_view);
                // Anchored by the same src test as the other blocks.
                if (ques.getCau_hoi().contains("src")) {
                    lp5.addRule(RelativeLayout.BELOW, questionWebView.getId());
                } else {
                    lp5.addRule(RelativeLayout.BELOW, questionTextView.getId());
                }

                writingView_5.setLayoutParams(lp5);
                // Tagged Answer_tag_i for the next child's layout.
                writingView_5.setTag("Answer_tag_" + i);

                final TextView A_TV5 = (TextView) writingView_5.findViewById(R.id.answer_A);
                final TextView B_TV5 = (TextView) writingView_5.findViewById(R.id.answer_B);
                final TextView C_TV5 = (TextView) writingView_5.findViewById(R.id.answer_C);
                final TextView D_TV5 = (TextView) writingView_5.findViewById(R.id.answer_D);
                // Answers are set as plain text with A. to D. prefixes.
                A_TV5.setText("A. " + ques.getAnswer_a());
                B_TV5.setText("B. " + ques.getAnswer_b());
                C_TV5.setText("C. " + ques.getAnswer_c());
                D_TV5.setText("D. " + ques.getAnswer_d());

                final ImageView button_A_5 = (ImageView) writingView_5.findViewById(R.id.answer_A_dot_image);
                final ImageView button_B_5 = (ImageView) writingView_5.findViewById(R.id.answer_B_dot_image);
                final ImageView button_C_5 = (ImageView) writingView_5.findViewById(R.id.answer_C_dot_image);
                final ImageView button_D_5 = (ImageView) writingView_5.findViewById(R.id.answer_D_dot_image);

                // Four-way listener: a tap on the chosen option is ignored; UP fills one of four
                // dots, empties the other three and records 1 to 4.
                button_A_5.setOnTouchListener(new android.view.View.OnTouchListener() {
                    public boolean onTouch(android.view.View v, android.view.MotionEvent event) {
                        if (ques.getSelected() == 1) {
                            return false;
                        }
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN: {
                                return true;
                            }
                            case MotionEvent.ACTION_CANCEL: {
                                return false;
                            }
                            case MotionEvent.ACTION_UP: {
                                button_A_5.setImageResource(R.drawable.dot_fill);
                                button_B_5.setImageResource(R.drawable.dot_empty);
                                button_C_5.setImageResource(R.drawable.dot_empty);
                                button_D_5.setImageResource(R.drawable.dot_empty);

                                ques.setSelected(1);
                                return true;
                            }
                        }
                        return true;
                    }
                });

                // Option B: records 2.
                button_B_5.setOnTouchListener(new android.view.View.OnTouchListener() {
                    public boolean onTouch(android.view.View v, android.view.MotionEvent event) {
                        if (ques.getSelected() == 2) {
                            return false;
                        }
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN: {
                                return true;
                            }
                            case MotionEvent.ACTION_CANCEL: {
                                return false;
                            }
                            case MotionEvent.ACTION_UP: {
                                button_A_5.setImageResource(R.drawable.dot_empty);
                                button_B_5.setImageResource(R.drawable.dot_fill);
                                button_C_5.setImageResource(R.drawable.dot_empty);
                                button_D_5.setImageResource(R.drawable.dot_empty);

                                ques.setSelected(2);
                                return true;
                            }
                        }
                        return true;
                    }
                });

                // Option C: records 3.
                button_C_5.setOnTouchListener(new android.view.View.OnTouchListener() {
                    public boolean onTouch(android.view.View v, android.view.MotionEvent event) {
                        if (ques.getSelected() == 3) {
                            return false;
                        }
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN: {
                                return true;
                            }
                            case MotionEvent.ACTION_CANCEL: {
                                return false;
                            }
                            case MotionEvent.ACTION_UP: {
                                button_A_5.setImageResource(R.drawable.dot_empty);
                                button_B_5.setImageResource(R.drawable.dot_empty);
                                button_C_5.setImageResource(R.drawable.dot_fill);
                                button_D_5.setImageResource(R.drawable.dot_empty);

                                ques.setSelected(3);
                                return true;
                            }
                        }
                        return true;
                    }
                });

                // Option D: records 4.
                button_D_5.setOnTouchListener(new android.view.View.OnTouchListener() {
                    public boolean onTouch(android.view.View v, android.view.MotionEvent event) {
                        if (ques.getSelected() == 4) {
                            return false;
                        }
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN: {
                                return true;
                            }
                            case MotionEvent.ACTION_CANCEL: {
                                return false;
                            }
                            case MotionEvent.ACTION_UP: {
                                button_A_5.setImageResource(R.drawable.dot_empty);
                                button_B_5.setImageResource(R.drawable.dot_empty);
                                button_C_5.setImageResource(R.drawable.dot_empty);
                                button_D_5.setImageResource(R.drawable.dot_fill);

                                ques.setSelected(4);
                                return true;
                            }
                        }
                        return true;
                    }
                });

                /*
                KIEM TRA XEM NGUOI DUNG DA LUU DAP AN CHUA, TRUONG HOP DA LUU, TU DONG HIEN DAP AN DA CHON
                 */
                int select_5 = MySharePreferences.preferences.getInt("TEST_" + testID + "_WRITE_QUESTION_" + pos + "_SELECT_" + i, -1);
                // A saved choice of 1 to 4 restores its dot and the selection; -1 or any other
                // value leaves them empty.
                if (select_5 == 1) {
                    button_A_5.setImageResource(R.drawable.dot_fill);
                    ques.setSelected(1);
                } else if (select_5 == 2) {
                    button_B_5.setImageResource(R.drawable.dot_fill);
                    ques.setSelected(2);
                } else if (select_5 == 3) {
                    button_C_5.setImageResource(R.drawable.dot_fill);
                    ques.setSelected(3);
                } else if (select_5 == 4) {
                    button_D_5.setImageResource(R.drawable.dot_fill);
                    ques.setSelected(4);
                }

                // Added before the next child's lookup.
                mainContent.addView(writingView_5);

                if (i == listChildQuestions.size() - 1) {
                    id_answer_view = writingView_5.getId();
                }
                break;
            case 11:

                /*
                TEXTBOX, NEU CO CAC DAP AN A B C D THI HIEN THI TRUOC O NHAP
                 */

                TextView A_TV6 = null;
                TextView B_TV6 = null;
                TextView C_TV6 = null;
                TextView D_TV6 = null;

                // Optional listed options. B, C and D are checked only inside this block, so they
                // appear only when answer A is present and non-empty, and each goes below the
                // nearest earlier option that was added.
                if (ques.getAnswer_a() != null && !ques.getAnswer_a().equals("")) {
                    //Neu co van A
                    int margin = (int) ScreenUlti.getPx(getActivity(), 10);
                    A_TV6 = new TextView(getActivity());
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        A_TV6.setId(ViewUlti.generateViewId());
                    } else {
                        A_TV6.setId(View.generateViewId());
                    }

                    // Option A goes directly below the child's question view, chosen by the src
                    // test.
                    RelativeLayout.LayoutParams lp6_1 = new RelativeLayout.LayoutParams(width_view, height_view);
                    if (ques.getCau_hoi().contains("src")) {
                        lp6_1.addRule(RelativeLayout.BELOW, questionWebView.getId());
                    } else {
                        lp6_1.addRule(RelativeLayout.BELOW, questionTextView.getId());
                    }
                    A_TV6.setLayoutParams(lp6_1);
                    A_TV6.setPadding(margin, margin, margin, margin);
                    A_TV6.setTextColor(Color.BLACK);
                    // Options are plain text with letter prefixes; they are display only and take
                    // no touches.
                    A_TV6.setText("A. " + ques.getAnswer_a());

                    mainContent.addView(A_TV6);

                    if (ques.getAnswer_b() != null && !ques.getAnswer_b().equals("")) {
                        B_TV6 = new TextView(getActivity());
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            B_TV6.setId(ViewUlti.generateViewId());
                        } else {
                            B_TV6.setId(View.generateViewId());
                        }

                        RelativeLayout.LayoutParams lp6_2 = new RelativeLayout.LayoutParams(width_view, height_view);
                        // B goes directly below A.
                        lp6_2.addRule(RelativeLayout.BELOW, A_TV6.getId());
                        B_TV6.setLayoutParams(lp6_2);
                        B_TV6.setPadding(margin, margin, margin, margin);
                        B_TV6.setTextColor(Color.BLACK);
                        B_TV6.setText("B. " + ques.getAnswer_b());

                        mainContent.addView(B_TV6);
                    }

                    if (ques.getAnswer_c() != null && !ques.getAnswer_c().equals("")) {
                        C_TV6 = new TextView(getActivity());
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            C_TV6.setId(ViewUlti.generateViewId());
                        } else {
                            C_TV6.setId(View.generateViewId());
                        }

                        RelativeLayout.LayoutParams lp6_3 = new RelativeLayout.LayoutParams(width_view, height_view);
                        // C goes below B, or below A when B was skipped.
                        if (B_TV6 != null) {
                            lp6_3.addRule(RelativeLayout.BELOW, B_TV6.getId());
                        } else {
                            lp6_3.addRule(RelativeLayout.BELOW, A_TV6.getId());
                        }

                        C_TV6.setLayoutParams(lp6_3);
                        C_TV6.setPadding(margin, margin, margin, margin);
                        C_TV6.setTextColor(Color.BLACK);
                        C_TV6.setText("C. " + ques.getAnswer_c());

                        mainContent.addView(C_TV6);
                    }

                    if (ques.getAnswer_d() != null && !ques.getAnswer_d().equals("")) {
                        D_TV6 = new TextView(getActivity());
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            D_TV6.setId(ViewUlti.generateViewId());
                        } else {
                            D_TV6.setId(View.generateViewId());
                        }

                        RelativeLayout.LayoutParams lp6_4 = new RelativeLayout.LayoutParams(width_view, height_view);
                        // D goes below the lowest of C, B and A that was added.
                        if (C_TV6 != null) {
                            lp6_4.addRule(RelativeLayout.BELOW, C_TV6.getId());
                        } else if (B_TV6 != null) {
                            lp6_4.addRule(RelativeLayout.BELOW, B_TV6.getId());
                        } else {
                            lp6_4.addRule(RelativeLayout.BELOW, A_TV6.getId());
                        }

                        D_TV6.setLayoutParams(lp6_4);
                        D_TV6.setPadding(margin, margin, margin, margin);
                        D_TV6.setTextColor(Color.BLACK);
                        D_TV6.setText("D. " + ques.getAnswer_d());

                        mainContent.addView(D_TV6);
                    }
                }

                View writingView_6_1 = inflater.inflate(R.layout.textbox_pattern, null);
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    writingView_6_1.setId(ViewUlti.generateViewId());
                } else {
                    writingView_6_1.setId(View.generateViewId());
                }

                RelativeLayout.LayoutParams lp6 = new RelativeLayout.LayoutParams(width_view, height_view);
                // The text box goes below the last listed option, or straight below the question
                // view when there are none.
                if (A_TV6 != null) {
                    if (D_TV6 != null) {
                        lp6.addRule(RelativeLayout.BELOW, D_TV6.getId());
                    } else if (C_TV6 != null) {
                        lp6.addRule(RelativeLayout.BELOW, C_TV6.getId());
                    } else if (B_TV6 != null) {
                        lp6.addRule(RelativeLayout.BELOW, B_TV6.getId());
                    } else {
                        lp6.addRule(RelativeLayout.BELOW, A_TV6.getId());
                    }
                } else {
                    if (ques.getCau_hoi().contains("src")) {
                        lp6.addRule(RelativeLayout.BELOW, questionWebView.getId());
                    } else {
                        lp6.addRule(RelativeLayout.BELOW, questionTextView.getId());
                    }
                }
                writingView_6_1.setLayoutParams(lp6);
                // The tag on the whole block is for the next child's layout; the box itself gets
                // its own tag.
                writingView_6_1.setTag("Answer_tag_" + i);

                final EditText editText6 = (EditText) writingView_6_1.findViewById(R.id.text_box);
                // Textbox_i is the tag checkAnswer's type 11 branch uses to read this box.
                editText6.setTag("Textbox_" + i);

                // Prefilled from the TEXTBOX key checkAnswer saves for this pos and child, empty
                // when none.
                String text6 = MySharePreferences.preferences.getString("TEST_" + testID + "_WRITE_QUESTION_" + pos + "_TEXTBOX_" + i, "");
                editText6.setText(text6);

                mainContent.addView(writingView_6_1);

                // The block id is returned only for the last child.
                if (i == listChildQuestions.size() - 1) {
                    id_answer_view = writingView_6_1.getId();
                }

                break;
            case 14:
                //TEXTAREA voi cau hoi co text cau hoi
                View writingView_7 = inflater.inflate(R.layout.textarea_pattern, null);
                // Text-area layout for free writing.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    writingView_7.setId(ViewUlti.generateViewId());
                } else {
                    writingView_7.setId(View.generateViewId());
                }

                RelativeLayout.LayoutParams lp7 = new RelativeLayout.LayoutParams(width_view, height_view);
                // Anchored below the question view by the src test.
                if (ques.getCau_hoi().contains("src")) {
                    lp7.addRule(RelativeLayout.BELOW, questionWebView.getId());
                } else {
                    lp7.addRule(RelativeLayout.BELOW, questionTextView.getId());
                }
                writingView_7.setLayoutParams(lp7);
                writingView_7.setTag("Answer_tag_" + i);

                final EditText editText = (EditText) writingView_7.findViewById(R.id.text_area);
                // TextArea_i is the tag checkAnswer and savePressBack use to read this box.
                editText.setTag("TextArea_" + i);

                // Prefilled from the TEXTAREA key that checkAnswer, savePressBack or
                // saveTestAndQuit wrote for this pos and child.
                String text = MySharePreferences.preferences.getString("TEST_" + testID + "_WRITE_QUESTION_" + pos + "_TEXTAREA_" + i, "");
                editText.setText(text);

                mainContent.addView(writingView_7);

                if (i == listChildQuestions.size() - 1) {
                    id_answer_view = writingView_7.getId();
                }
                break;
        }
        // 0 for every child except the last, and for types that build nothing.
        return id_answer_view;
    }

    /**
     * Grades every child of the current screen by the type of question_input, not each child's own
     * type, and stores the result per child under keys built from testID, pos and the child index
     * j. For each child it saves the selection or text, moves the shared WRITE_RIGHT_ANSWER
     * counter only when the grade differs from the child's ADDED flag, and for text areas also
     * adjusts WRITE_RIGHT_TOTAL_SCORE. Each child is committed separately, and a per-screen flag
     * is written at the end.
     */
    public void checkAnswer(final Question question_input) {
        // Children judged right in this call; compared with the child count at the end.
        int countParent = 0;
        // A type other than 2, 5, 8, 11 or 14 grades nothing, which leaves countParent at 0.
        switch (Integer.parseInt(question_input.getDang_cau_hoi())) {
            case 2:
                //2: true or false
                int j = 0;
                // WRITE_RIGHT_ANSWER is a running total kept across visits to this screen. A child
                // changes it only when its grade differs from its ADDED flag. Example: on the first
                // pass the right option is picked while ADDED is 0, so the counter goes up by 1 and
                // ADDED becomes 1. A later pass with the same pick changes nothing. Switching to a
                // wrong pick while ADDED is 1 takes the point back and clears ADDED.
                while (j < listChildQuestions.size()) {
                    // Key A matches selection 1 and key B matches 2; any other key never matches,
                    // so the child counts as wrong.
                    String a2 = listChildQuestions.get(j).getDap_an();
                    String select2 = "";

                    if (a2.equals("A")) {
                        if (listChildQuestions.get(j).getSelected() == 1) {
                            select2 = "OK";
                        }
                    } else if (a2.equals("B")) {
                        if (listChildQuestions.get(j).getSelected() == 2) {
                            select2 = "OK";
                        }
                    }

                    if (select2.equals("OK")) {
                        //Dung
                        countParent++;

                        // Each child takes a fresh editor from the same preferences file;
                        // MySharePreferences.editor is replaced on every pass.
                        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                        MySharePreferences.editor = MySharePreferences.preferences.edit();

                        //Chi cong neu truoc do chua cong
                        if (MySharePreferences.preferences.getInt("TEST_" + testID + "_WRITE_QUESTION_" + pos + "_ADDED_" + j, 0) != 1) {
                            int number_of_right_answer = MySharePreferences.preferences.getInt("TEST_" + testID + "_WRITE_RIGHT_ANSWER", 0);
                            number_of_right_answer++;
                            MySharePreferences.editor.putInt("TEST_" + testID + "_WRITE_RIGHT_ANSWER", number_of_right_answer);

                            //Danh dau cau nay da duoc cong
                            MySharePreferences.editor.putInt("TEST_" + testID + "_WRITE_QUESTION_" + pos + "_ADDED_" + j, 1);
                        }

                        // The selection is saved whether or not the counter moved, so the next
                        // visit shows this pick.
                        MySharePreferences.editor.putInt("TEST_" + testID + "_WRITE_QUESTION_" + pos + "_SELECT_" + j, listChildQuestions.get(j).getSelected());
                        MySharePreferences.editor.commit();

                    } else {
                        //Sai
                        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                        MySharePreferences.editor = MySharePreferences.preferences.edit();

                        // A wrong pick takes back a point only if ADDED shows this child had
                        // earned one. The counter therefore never drops for a child that was never
                        // counted right.
                        //Chi tru neu truoc do da cong
                        int ques_added = MySharePreferences.preferences.getInt("TEST_" + testID + "_WRITE_QUESTION_" + pos + "_ADDED_" + j, 0);
                        if (ques_added == 1) {
                            int number_of_right_answer = MySharePreferences.preferences.getInt("TEST_" + testID + "_WRITE_RIGHT_ANSWER", 0);
                            number_of_right_answer--;
                            MySharePreferences.editor.putInt("TEST_" + testID + "_WRITE_RIGHT_ANSWER", number_of_right_answer);
                            MySharePreferences.editor.putInt("TEST_" + testID + "_WRITE_QUESTION_" + pos + "_ADDED_" + j, 0);
                        }

                        // The selection is saved even when wrong, so the next visit shows the same
                        // pick.
                        MySharePreferences.editor.putInt("TEST_" + testID + "_WRITE_QUESTION_" + pos + "_SELECT_" + j, listChildQuestions.get(j).getSelected());
                        MySharePreferences.editor.commit();

                    }
                    j++;
                }
                break;
            case 14:
                //14: textarea, tu viet
                j = 0;
                while (j < listChildQuestions.size()) {
                    // Answer key and input are both lowercased and trimmed, so case and outer
                    // spaces do not matter.
                    String a7 = listChildQuestions.get(j).getDap_an();
                    a7 = a7.toLowerCase().trim();
                    // Finds the text area by the tag addAnswerLayout set; the tag index j must
                    // match the child index.
                    EditText editText = (EditText) mainContent.findViewWithTag("TextArea_" + j);
                    String b7 = editText.getText().toString();
                    b7 = b7.toLowerCase().trim();

                    boolean result = false;
                    // An empty key never matches, even an empty input. A key with a bar lists
                    // accepted alternatives, and the first equal one wins. Example: the key
                    // Cat|Cats lowercases to cat|cats and splits into cat and cats; an input of
                    // CATS with spaces around it becomes cats and matches. Spaces next to a bar
                    // stay in the parts, so with cat | cats the part " cats" does not equal the
                    // trimmed input cats.
                    if (!a7.equals("")) {
                        if (a7.contains("|")) {
                            // Pattern.quote is needed because a bare | is regex alternation of two
                            // empty patterns, and split would then cut between every character.
                            String[] e7 = a7.split(Pattern.quote("|"));
                            int k = 0;
                            while (k < e7.length) {
                                String e7_k = e7[k];
                                if (e7_k.equals(b7)) {
                                    result = true;
                                    break;
                                }
                                k++;
                            }
                        } else {
                            if (b7.equals(a7)) {
                                result = true;
                            }
                        }
                    }
                    if (result == true) {
                        //dung
                        countParent++;

                        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                        MySharePreferences.editor = MySharePreferences.preferences.edit();
                        // Scoring reacts only when the child is not counted yet. Re-entering the
                        // same answer, changing only its case or outer spaces, or changing it to
                        // another accepted alternative leaves both counters alone, whatever
                        // Previous saved in between.
                        if (MySharePreferences.preferences.getInt("TEST_" + testID + "_WRITE_QUESTION_" + pos + "_ADDED_" + j, 0) != 1) {
                            int number_of_right_answer = MySharePreferences.preferences.getInt("TEST_" + testID + "_WRITE_RIGHT_ANSWER", 0);
                            number_of_right_answer++;
                            MySharePreferences.editor.putInt("TEST_" + testID + "_WRITE_RIGHT_ANSWER", number_of_right_answer);

                            /*
                            TINH DIEM THEO CAP DO 3, 4, 5
                             */
                            int level = MySharePreferences.getLevelOfTest(getActivity(), testID);
                            if (level >= 3) {
                                if (level == 3) {
                                    if (j < 5) {
                                        int final_score = MySharePreferences.preferences.getInt("TEST_" + testID + "_WRITE_RIGHT_TOTAL_SCORE", 0);
                                        final_score = final_score + 12;
                                        MySharePreferences.editor.putInt("TEST_" + testID + "_WRITE_RIGHT_TOTAL_SCORE", final_score);
                                    } else {
                                        int final_score = MySharePreferences.preferences.getInt("TEST_" + testID + "_WRITE_RIGHT_TOTAL_SCORE", 0);
                                        final_score = final_score + 8;
                                        MySharePreferences.editor.putInt("TEST_" + testID + "_WRITE_RIGHT_TOTAL_SCORE", final_score);
                                    }
                                } else if (level == 4) {
                                    if (j < 10) {
                                        int final_score = MySharePreferences.preferences.getInt("TEST_" + testID + "_WRITE_RIGHT_TOTAL_SCORE", 0);
                                        final_score = final_score + 6;
                                        MySharePreferences.editor.putInt("TEST_" + testID + "_WRITE_RIGHT_TOTAL_SCORE", final_score);
                                    } else {
                                        int final_score = MySharePreferences.preferences.getInt("TEST_" + testID + "_WRITE_RIGHT_TOTAL_SCORE", 0);
                                        final_score = final_score + 8;
                                        MySharePreferences.editor.putInt("TEST_" + testID + "_WRITE_RIGHT_TOTAL_SCORE", final_score);
                                    }
                                } else if (level == 5) {
                                    if (j < 8) {
                                        int final_score = MySharePreferences.preferences.getInt("TEST_" + testID + "_WRITE_RIGHT_TOTAL_SCORE", 0);
                                        final_score = final_score + 5;
                                        MySharePreferences.editor.putInt("TEST_" + testID + "_WRITE_RIGHT_TOTAL_SCORE", final_score);
                                    }
                                }
                            }

                            // Marks the child counted so a later call with a right answer skips
                            // both additions.
                            MySharePreferences.editor.putInt("TEST_" + testID + "_WRITE_QUESTION_" + pos + "_ADDED_" + j, 1);
                        }

                        // The raw text, untrimmed and in its original case, is what gets saved and
                        // later restored.
                        MySharePreferences.editor.putString("TEST_" + testID + "_WRITE_QUESTION_" + pos + "_TEXTAREA_" + j, editText.getText().toString());
                        MySharePreferences.editor.commit();
                    } else {
                        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                        MySharePreferences.editor = MySharePreferences.preferences.edit();
                        // A wrong answer takes back the point and the weighted amount only if
                        // ADDED shows they were added. The level is read again here, and the
                        // amounts follow the same table as the additions.
                        int ques_added = MySharePreferences.preferences.getInt("TEST_" + testID + "_WRITE_QUESTION_" + pos + "_ADDED_" + j, 0);
                        if (ques_added == 1) {
                            int number_of_right_answer = MySharePreferences.preferences.getInt("TEST_" + testID + "_WRITE_RIGHT_ANSWER", 0);
                            number_of_right_answer--;
                            MySharePreferences.editor.putInt("TEST_" + testID + "_WRITE_RIGHT_ANSWER", number_of_right_answer);

                            int level = MySharePreferences.getLevelOfTest(getActivity(), testID);
                            if (level >= 3) {
                                if (level == 3) {
                                    if (j < 5) {
                                        int final_score = MySharePreferences.preferences.getInt("TEST_" + testID + "_WRITE_RIGHT_TOTAL_SCORE", 0);
                                        final_score = final_score - 12;
                                        MySharePreferences.editor.putInt("TEST_" + testID + "_WRITE_RIGHT_TOTAL_SCORE", final_score);
                                    } else {
                                        int final_score = MySharePreferences.preferences.getInt("TEST_" + testID + "_WRITE_RIGHT_TOTAL_SCORE", 0);
                                        final_score = final_score - 8;
                                        MySharePreferences.editor.putInt("TEST_" + testID + "_WRITE_RIGHT_TOTAL_SCORE", final_score);
                                    }
                                } else if (level == 4) {
                                    if (j < 10) {
                                        int final_score = MySharePreferences.preferences.getInt("TEST_" + testID + "_WRITE_RIGHT_TOTAL_SCORE", 0);
                                        final_score = final_score - 6;
                                        MySharePreferences.editor.putInt("TEST_" + testID + "_WRITE_RIGHT_TOTAL_SCORE", final_score);
                                    } else {
                                        int final_score = MySharePreferences.preferences.getInt("TEST_" + testID + "_WRITE_RIGHT_TOTAL_SCORE", 0);
                                        final_score = final_score - 8;
                                        MySharePreferences.editor.putInt("TEST_" + testID + "_WRITE_RIGHT_TOTAL_SCORE", final_score);
                                    }
                                } else if (level == 5) {
                                    if (j < 8) {
                                        int final_score = MySharePreferences.preferences.getInt("TEST_" + testID + "_WRITE_RIGHT_TOTAL_SCORE", 0);
                                        final_score = final_score - 5;
                                        MySharePreferences.editor.putInt("TEST_" + testID + "_WRITE_RIGHT_TOTAL_SCORE", final_score);
                                    }
                                }
                            }

                            // Clearing ADDED lets a later right answer add the point and the
                            // weighted amount again.
                            MySharePreferences.editor.putInt("TEST_" + testID + "_WRITE_QUESTION_" + pos + "_ADDED_" + j, 0);
                        }

                        // The wrong text is saved too, so the next visit shows it.
                        MySharePreferences.editor.putString("TEST_" + testID + "_WRITE_QUESTION_" + pos + "_TEXTAREA_" + j, editText.getText().toString());
                        MySharePreferences.editor.commit();
                    }

                    j++;
                }
                break;
            case 11:
                //11: textbox, điền vào chỗ trống
                j = 0;
                while (j < listChildQuestions.size()) {
                    // Text boxes: one accepted answer per child after lowercasing and trimming,
                    // with no bar alternatives and no weighted score. An empty key with an empty
                    // box counts as right.
                    String a6 = listChildQuestions.get(j).getDap_an();
                    a6 = a6.toLowerCase().trim();
                    EditText editText = (EditText) mainContent.findViewWithTag("Textbox_" + j);
                    String b6 = editText.getText().toString();
                    b6 = b6.toLowerCase().trim();

                    if (b6.equals(a6)) {
                        //dung
                        countParent++;

                        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                        MySharePreferences.editor = MySharePreferences.preferences.edit();
                        // Counted once per child, guarded by the same ADDED flag as the other
                        // types.
                        if (MySharePreferences.preferences.getInt("TEST_" + testID + "_WRITE_QUESTION_" + pos + "_ADDED_" + j, 0) != 1) {
                            int number_of_right_answer = MySharePreferences.preferences.getInt("TEST_" + testID + "_WRITE_RIGHT_ANSWER", 0);
                            number_of_right_answer++;
                            MySharePreferences.editor.putInt("TEST_" + testID + "_WRITE_RIGHT_ANSWER", number_of_right_answer);
                            MySharePreferences.editor.putInt("TEST_" + testID + "_WRITE_QUESTION_" + pos + "_ADDED_" + j, 1);
                        }

                        MySharePreferences.editor.putString("TEST_" + testID + "_WRITE_QUESTION_" + pos + "_TEXTBOX_" + j, editText.getText().toString());
                        MySharePreferences.editor.commit();
                    } else {
                        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                        MySharePreferences.editor = MySharePreferences.preferences.edit();
                        // A wrong text takes back the point only if it had been added.
                        int ques_added = MySharePreferences.preferences.getInt("TEST_" + testID + "_WRITE_QUESTION_" + pos + "_ADDED_" + j, 0);
                        if (ques_added == 1) {
                            int number_of_right_answer = MySharePreferences.preferences.getInt("TEST_" + testID + "_WRITE_RIGHT_ANSWER", 0);
                            number_of_right_answer--;
                            MySharePreferences.editor.putInt("TEST_" + testID + "_WRITE_RIGHT_ANSWER", number_of_right_answer);
                            MySharePreferences.editor.putInt("TEST_" + testID + "_WRITE_QUESTION_" + pos + "_ADDED_" + j, 0);
                        }

                        // The box text is saved as typed, right or wrong.
                        MySharePreferences.editor.putString("TEST_" + testID + "_WRITE_QUESTION_" + pos + "_TEXTBOX_" + j, editText.getText().toString());
                        MySharePreferences.editor.commit();
                    }

                    j++;
                }
                break;
            case 8:
                //8: A_B_C_D
                j = 0;
                // Four-option choice: "A" to "D" map to selections 1 to 4, with the same ADDED
                // bookkeeping as true/false.
                while (j < listChildQuestions.size()) {
                    String a8 = listChildQuestions.get(j).getDap_an();
                    String select8 = "";

                    // Key letters are matched exactly, so a lowercase key never matches.
                    if (a8.equals("A")) {
                        if (listChildQuestions.get(j).getSelected() == 1) {
                            select8 = "OK";
                        }
                    } else if (a8.equals("B")) {
                        if (listChildQuestions.get(j).getSelected() == 2) {
                            select8 = "OK";
                        }
                    } else if (a8.equals("C")) {
                        if (listChildQuestions.get(j).getSelected() == 3) {
                            select8 = "OK";
                        }
                    } else if (a8.equals("D")) {
                        if (listChildQuestions.get(j).getSelected() == 4) {
                            select8 = "OK";
                        }
                    }

                    if (select8.equals("OK")) {
                        //Dung
                        countParent++;

                        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                        MySharePreferences.editor = MySharePreferences.preferences.edit();

                        //Chi cong neu truoc do chua cong
                        if (MySharePreferences.preferences.getInt("TEST_" + testID + "_WRITE_QUESTION_" + pos + "_ADDED_" + j, 0) != 1) {
                            int number_of_right_answer = MySharePreferences.preferences.getInt("TEST_" + testID + "_WRITE_RIGHT_ANSWER", 0);
                            number_of_right_answer++;
                            MySharePreferences.editor.putInt("TEST_" + testID + "_WRITE_RIGHT_ANSWER", number_of_right_answer);

                            //Danh dau cau nay da duoc cong
                            MySharePreferences.editor.putInt("TEST_" + testID + "_WRITE_QUESTION_" + pos + "_ADDED_" + j, 1);
                        }

                        // The selection is saved in both outcomes so it is restored on the next
                        // visit.
                        MySharePreferences.editor.putInt("TEST_" + testID + "_WRITE_QUESTION_" + pos + "_SELECT_" + j, listChildQuestions.get(j).getSelected());
                        MySharePreferences.editor.commit();
                    } else {
                        //Sai
                        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                        MySharePreferences.editor = MySharePreferences.preferences.edit();

                        //Chi tru neu truoc do da cong
                        int ques_added = MySharePreferences.preferences.getInt("TEST_" + testID + "_WRITE_QUESTION_" + pos + "_ADDED_" + j, 0);
                        // The counter drops only for a child that had been counted.
                        if (ques_added == 1) {
                            int number_of_right_answer = MySharePreferences.preferences.getInt("TEST_" + testID + "_WRITE_RIGHT_ANSWER", 0);
                            number_of_right_answer--;
                            MySharePreferences.editor.putInt("TEST_" + testID + "_WRITE_RIGHT_ANSWER", number_of_right_answer);
                            MySharePreferences.editor.putInt("TEST_" + testID + "_WRITE_QUESTION_" + pos + "_ADDED_" + j, 0);
                        }

                        MySharePreferences.editor.putInt("TEST_" + testID + "_WRITE_QUESTION_" + pos + "_SELECT_" + j, listChildQuestions.get(j).getSelected());
                        MySharePreferences.editor.commit();
                    }
                    j++;
                }
                break;
            case 5:
                //5: A_B_C
                j = 0;
                while (j < listChildQuestions.size()) {
                    // Three-option choice: A to C map to selections 1 to 3, with the same ADDED
                    // bookkeeping as the other choice types.
                    String a4 = listChildQuestions.get(j).getDap_an();
                    String select4 = "";

                    if (a4.equals("A")) {
                        if (listChildQuestions.get(j).getSelected() == 1) {
                            select4 = "OK";
                        }
                    } else if (a4.equals("B")) {
                        if (listChildQuestions.get(j).getSelected() == 2) {
                            select4 = "OK";
                        }
                    } else if (a4.equals("C")) {
                        if (listChildQuestions.get(j).getSelected() == 3) {
                            select4 = "OK";
                        }
                    }

                    if (select4.equals("OK")) {
                        //Dung
                        countParent++;

                        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                        MySharePreferences.editor = MySharePreferences.preferences.edit();

                        //Chi cong neu truoc do chua cong
                        if (MySharePreferences.preferences.getInt("TEST_" + testID + "_WRITE_QUESTION_" + pos + "_ADDED_" + j, 0) != 1) {
                            int number_of_right_answer = MySharePreferences.preferences.getInt("TEST_" + testID + "_WRITE_RIGHT_ANSWER", 0);
                            number_of_right_answer++;
                            MySharePreferences.editor.putInt("TEST_" + testID + "_WRITE_RIGHT_ANSWER", number_of_right_answer);

                            //Danh dau cau nay da duoc cong
                            MySharePreferences.editor.putInt("TEST_" + testID + "_WRITE_QUESTION_" + pos + "_ADDED_" + j, 1);
                        }

                        // Saved selection for the next visit, right or wrong.
                        MySharePreferences.editor.putInt("TEST_" + testID + "_WRITE_QUESTION_" + pos + "_SELECT_" + j, listChildQuestions.get(j).getSelected());
                        MySharePreferences.editor.commit();
                    } else {
                        //Sai
                        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                        MySharePreferences.editor = MySharePreferences.preferences.edit();

                        //Chi tru neu truoc do da cong
                        int ques_added = MySharePreferences.preferences.getInt("TEST_" + testID + "_WRITE_QUESTION_" + pos + "_ADDED_" + j, 0);
                        // Only a previously counted child loses its point.
                        if (ques_added == 1) {
                            int number_of_right_answer = MySharePreferences.preferences.getInt("TEST_" + testID + "_WRITE_RIGHT_ANSWER", 0);
                            number_of_right_answer--;
                            MySharePreferences.editor.putInt("TEST_" + testID + "_WRITE_RIGHT_ANSWER", number_of_right_answer);
                            MySharePreferences.editor.putInt("TEST_" + testID + "_WRITE_QUESTION_" + pos + "_ADDED_" + j, 0);
                        }

                        MySharePreferences.editor.putInt("TEST_" + testID + "_WRITE_QUESTION_" + pos + "_SELECT_" + j, listChildQuestions.get(j).getSelected());
                        MySharePreferences.editor.commit();
                    }

                    j++;
                }
                break;
        }

        // The screen is flagged right (1) only when every child was right in this call, else 0,
        // so an answer that later turns wrong clears it. With no children both counts are 0, so
        // the flag is set.
        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        MySharePreferences.editor = MySharePreferences.preferences.edit();
        // Example: with three children and two right in this call, 2 differs from 3, so the screen
        // is stored as 0.
        MySharePreferences.editor.putInt("TEST_" + testID + "_WRITE_QUESTION_" + pos, countParent == listChildQuestions.size() ? 1 : 0);
        MySharePreferences.editor.commit();
    }

    public void savePressBack() {
        // Stores the text of each text area on this screen without grading, only when the parent's
        // type is 14 and the level is 3, 4 or 5; other screens store nothing here. The ADDED flags
        // and scores are untouched, so the saved grading stays as checkAnswer last left it.
        if (Integer.parseInt(question.getDang_cau_hoi()) == 14) {
            int level = MySharePreferences.getLevelOfTest(getActivity(), testID);
            if (level >= 3 && level < 6) {
                MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                MySharePreferences.editor = MySharePreferences.preferences.edit();

                    /*
                    LUU CAC GIA TRI CO TRONG TEXTAREA LAI
                     */
                int j = 0;
                while (j < listChildQuestions.size()) {
                    // Looks each area up by TextArea_j; the tags exist because addAnswerLayout
                    // built areas for the same children.
                    EditText editText = (EditText) mainContent.findViewWithTag("TextArea_" + j);
                    MySharePreferences.editor.putString("TEST_" + testID + "_WRITE_QUESTION_" + pos + "_TEXTAREA_" + j, editText.getText().toString());
                    // Committed after every child rather than once after the loop.
                    MySharePreferences.editor.commit();
                    j++;
                }
            }
        }
    }

    public void hideSoftKeyboard() {
        // Acts only when a view has focus; that view's window token is what the input method
        // manager needs to close the keyboard.
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the shared main menu; the next method decides which items show.
        inflater.inflate(R.menu.menu_main, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // All menu items except action_none are hidden on this screen.
        menu.findItem(R.id.action_setup).setVisible(false);

        menu.findItem(R.id.action_list).setVisible(false);
        menu.findItem(R.id.action_share).setVisible(false);
        menu.findItem(R.id.action_none).setVisible(true);
    }

    public void onBackPress() {
        // Holds the screen before the save dialog opens, so onPause and onResume leave the clock
        // stopped; only Cancel releases the hold and restarts the clock. Save goes to
        // saveTestAndQuit, Finish to finishAndShowScore.
        pause = 1;
        hideSoftKeyboard();
        ((MainActivity) getActivity()).isCountTime = false;

        SaveDialogFragment.newInstance(new SaveDialogCallBack() {
            @Override
            public void onSave() {
                saveTestAndQuit();
            }

            @Override
            public void onFinish() {
                finishAndShowScore();
            }

            @Override
            public void onCancel() {
                pause = 0;
                ((MainActivity) getActivity()).isCountTime = true;
            }
        }).show(getActivity().getSupportFragmentManager(), "Dialog Save");
    }

    public void onBack() {
        // Returns to the test list for MainActivity.current_level through showQuangCaoFull.
        TestFragment mFragment = TestFragment.newInstance(MainActivity.current_level);
        ((MainActivity) getActivity()).showQuangCaoFull(mFragment, 2);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // action_settings and action_setup are consumed with no effect; the toolbar home button
        // opens the save dialog through onBackPress.
        if (id == R.id.action_settings) {
            return true;
        }
        if (id == android.R.id.home) {
            onBackPress();
            return true;
        }
        if (id == R.id.action_setup) {
            return true;
        }

        // Any other item goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves progress so the test can be resumed: the SAVE flag, the furthest part 3 question, the
     * question count and the remaining time. It then stops the clock and leaves. Answers on the
     * current screen are kept as on Previous, not graded.
     */
    public void saveTestAndQuit() {
        // Text areas are saved first through their own editor, before this editor is taken.
        savePressBack();
        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        MySharePreferences.editor = MySharePreferences.preferences.edit();

        //Save
        MySharePreferences.editor.putInt("TEST_" + testID + "_SAVE", 1);
        // PART_3_CURRENT_QUES only moves forward: it takes pos only when pos is larger, and
        // CURRENT_PART is set to 3 in that case alone.
        int part3_current_ques = MySharePreferences.preferences.getInt("TEST_" + testID + "_PART_3_CURRENT_QUES", 0);
        if (pos > part3_current_ques) {
            MySharePreferences.editor.putInt("TEST_" + testID + "_CURRENT_PART", 3);
            MySharePreferences.editor.putInt("TEST_" + testID + "_PART_3_CURRENT_QUES", pos);
        }
        // The writing part's parent count is stored for resuming.
        MySharePreferences.editor.putInt("TEST_" + testID + "_PART_3_TOTAL_QUES", listQuestions.size());
        // Remaining time from MainActivity.test_time, read back by the next initQuestion.
        MySharePreferences.editor.putInt("TEST_" + testID + "_TIME_REMAIN", ((MainActivity) getActivity()).test_time);
        MySharePreferences.editor.commit();

        GoogleAnalytic.sendActiontracker(MainActivity.mTracker, "Test Screen", "Press Button", "Save Test And Quit");

        finish = 1;
        ((MainActivity) getActivity()).stopTest();

        // The clock is stopped through MainActivity.stopTest before the list opens.
        onBack();
    }

    /**
     * Ends the test from the time-up dialog or the back dialog and shows the score. The current
     * screen is graded first, as Next does; the level 6 essay has no children to grade.
     */
    public void finishAndShowScore() {
        // Grades with the last child as the type source, as Next does; the essay screen skips this
        // because its child list is empty.
        if (!listChildQuestions.isEmpty()) {
            checkAnswer(listChildQuestions.get(listChildQuestions.size() - 1));
        }
        // The clock is halted before the score is computed.
        finish = 1;
        ((MainActivity) getActivity()).isCountTime = false;

        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        // A fresh editor is needed because checkAnswer replaced MySharePreferences.editor and
        // committed it.
        MySharePreferences.editor = MySharePreferences.preferences.edit();

        int score_listening_right = MySharePreferences.preferences.getInt("TEST_" + testID + "_LISTEN_RIGHT_ANSWER", 0);
        int score_reading_right = MySharePreferences.preferences.getInt("TEST_" + testID + "_READ_RIGHT_ANSWER", 0);

        // FINISH and UNLOCK are committed before the score is computed, so the test stays marked
        // finished even if the report is dismissed at once.
        MySharePreferences.editor.putInt("TEST_" + testID + "_FINISH", 1);
        MySharePreferences.editor.putInt("TEST_" + testID + "_UNLOCK", 1);
        MySharePreferences.editor.commit();

        // The writing part is the weighted total built by checkAnswer for text areas, not the
        // plain right-answer count.
        int score_writing = MySharePreferences.preferences.getInt("TEST_" + testID + "_WRITE_RIGHT_TOTAL_SCORE", 0);
        int score_total = 0;
        int score_listening = 0;
        int score_reading = 0;

        // Scaling by level; a level outside 1 to 6 leaves both parts at 0. Example at level 4: 45
        // listening answers right give 45 * 2.223 = 100.035, truncated to 100, and 40 reading
        // answers right give 40 * 2.5 = 100.
        int level = MySharePreferences.getLevelOfTest(getActivity(), testID);
        if (level > 0) {
            //Test dung
            switch (level) {
                case 1:
                    score_listening = score_listening_right * 5;
                    score_reading = score_reading_right * 5;
                    break;
                case 2:
                    score_listening = (int) (score_listening_right * 2.86f);
                    score_reading = score_reading_right * 4;
                    break;
                case 3:
                    score_listening = (int) (score_listening_right * 2.5f);
                    score_reading = (int) (score_reading_right * 3.334f);
                    break;
                case 4:
                    score_listening = (int) (score_listening_right * 2.223f);
                    score_reading = (int) (score_reading_right * 2.5f);
                    break;
                case 5:
                    score_listening = (int) (score_listening_right * 2.223f);
                    score_reading = (int) (score_reading_right * 2.223f);
                    break;
                case 6:
                    score_listening = score_listening_right * 2;
                    score_reading = score_reading_right * 2;
                    break;
            }
        }

        // Sum of the truncated listening and reading scores and the stored writing total.
        score_total = score_listening + score_reading + score_writing;

        // Dismissal stops the test and returns to the list; OK opens the answer report for testID.
        ScoreReportDialogFragment.newInstance(score_total + "", score_listening + "", score_reading + "", score_writing + "", new DialogCallBack() {
            @Override
            public void onDismiss() {
                ((MainActivity) getActivity()).stopTest();
                onBack();
            }

            @Override
            public void onOk() {
                AnswerReportDialogFragment.newInstance(testID, null).show(getActivity().getSupportFragmentManager(), "Dialog_Answer");
            }
        }).show(getActivity().getSupportFragmentManager(), "Dialog Score");

        // Logged after the report is shown.
        GoogleAnalytic.sendActiontracker(MainActivity.mTracker, "Test Screen", "Press Button", "Finish And Show Score");
    }

    public void initQuestion() {
        // test_time 0 means MainActivity has no clock value yet; the stored TIME_REMAIN is then
        // used here only when it is positive and this is not the first writing screen.
        if (((MainActivity) getActivity()).test_time == 0) {
            MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
            int total = MySharePreferences.preferences.getInt("TEST_" + testID + "_TIME_REMAIN", 0);

            if (total > 0 && pos > 0) {
                ((MainActivity) getActivity()).test_time = total;
                ((MainActivity) getActivity()).startTest();

                mHandler.removeCallbacks(displayTime);
                mHandler.post(displayTime);
            }
        } else {
            // A clock value exists already; restart the display poll, removing any queued copy
            // first.
            mHandler.removeCallbacks(displayTime);
            mHandler.post(displayTime);
        }

        // Runs on every call after the branch above: test_time is set from TIME_REMAIN, 0 when the
        // key is missing, the clock is started, and the title shows the value at once rather than
        // after the first poll.
        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        int total = MySharePreferences.preferences.getInt("TEST_" + testID + "_TIME_REMAIN", 0);
        ((MainActivity) getActivity()).test_time = total;
        ((MainActivity) getActivity()).startTest();
        timeTitle.setText(TimeUlti.convertTime(total));
        // removeCallbacks before post keeps a single displayTime loop even when the branch above
        // already posted it.
        mHandler.removeCallbacks(displayTime);
        mHandler.post(displayTime);
    }

    @Override
    public void onPause() {
        // During a hold the lifecycle leaves the clock alone; otherwise it stops the clock and
        // records that it did, so onResume knows to restart it.
        super.onPause();

        if (pause == 1) {
            return;
        }
        ((MainActivity) getActivity()).isCountTime = false;
        onPause = 1;
    }

    @Override
    public void onResume() {
        super.onResume();

        // During a hold the clock stays stopped on resume.
        if (pause == 1) {
            return;
        }

        // Restarts only a clock this fragment stopped in its own onPause.
        if (onPause == 1) {
            ((MainActivity) getActivity()).isCountTime = true;
            onPause = 0;
        }

        // The screen name is logged on each resume that is not held.
        GoogleAnalytic.sendScreenName(MainActivity.mTracker, "Test Screen");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // All four runnables are removed so none of them runs after the fragment is destroyed,
        // when its views and getActivity can no longer be relied on.
        if (mHandler != null) {
            mHandler.removeCallbacks(displayTime);
            mHandler.removeCallbacks(countTimeReading);
            mHandler.removeCallbacks(countTimeWriting);
            mHandler.removeCallbacks(checkInternetConnection);
        }
    }


}

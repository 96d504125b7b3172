package com.telvadex.hsk.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatSeekBar;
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
import android.widget.SeekBar;
import android.widget.TextView;

import com.telvadex.hsk.R;
import com.telvadex.hsk.ulti.AnalyticsApplication;
import com.telvadex.hsk.model.Question;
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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Works only inside MainActivity: nearly every method casts getActivity() to it to read or set
 * test_time, isFinishTest and isCountTime, to start or stop the test and to swap fragments through
 * showQuangCaoFull, so hosting it in any other activity throws ClassCastException on the first
 * such call.
 */
public class TestListeningFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {

    /**
     * Bundle key for the test id; newInstance writes it and onCreate reads it back into testID.
     */
    private static final String ARG_PARAM1 = "param1";
    /**
     * Bundle key for the question index; onCreate reads it into pos.
     */
    private static final String ARG_PARAM2 = "param2";
    /**
     * Every top-level question of the listening part, filled in onCreateView by
     * MySharePreferences.getTestListening; its size decides whether Next opens another listening
     * question or the reading part, and saveTestAndQuit stores it as PART_1_TOTAL_QUES.
     */
    ArrayList<Question> listQuestions = new ArrayList<>();
    /**
     * Children of the question at pos, in stored order; the list index i is the number used in the
     * view tags Answer_tag_, Textbox_ and TextArea_ and in the SELECT_, ADDED_, TEXTBOX_ and
     * TEXTAREA_ preference keys, so saved answers come back to the right child only while this
     * order stays the same.
     */
    ArrayList<Question> listChildQuestions = new ArrayList<>();
    /**
     * The question at pos; its audio name is played and its type drives savePressBack, while
     * checkAnswer takes the type from a child.
     */
    Question question;
    /**
     * Created by initMusic and released and set to null in onDestroy; the dialog callbacks,
     * runnables and lifecycle methods check it for null before pausing or starting it.
     */
    public MediaPlayer mp;
    /**
     * Progress of the audio on a 0–100 scale set in playSong; mUpdateTimeTask writes to it and the
     * fragment's own listener methods read it when the user drags.
     */
    private AppCompatSeekBar songProgressBar;
    TextView timeTitle;
    ImageView volumeImage;
    /**
     * Converts between player positions and the 0–100 bar scale; created in initMusic, which must
     * run before the bar is touched or the update loop runs.
     */
    private SongUtilities utils;
    /**
     * One handler carries every delayed task here: startTest, checkInternetConnection, displayTime
     * and mUpdateTimeTask; onDestroy removes all four from it.
     */
    private Handler mHandler = new Handler();
    /**
     * Id of the test, used as the TEST_<id>_ prefix of every preference key this fragment reads or
     * writes.
     */
    private String testID;
    /**
     * Index of this question in listQuestions; Next and Previous change it just before building
     * the replacement fragment, and addAnswerLayout reaches it as this.pos because its own pos
     * parameter is a child index.
     */
    private int pos;
    /**
     * The inner layout watched for the soft keyboard; inside onCreateView a local of the same name
     * holds the inflated view, so the field is set through this.rootView.
     */
    RelativeLayout rootView;
    /**
     * Container for every view built in code (question, child questions, answer layouts, buttons);
     * all findViewWithTag lookups in this class search it.
     */
    RelativeLayout mainContent;
    /**
     * 1 while a dialog holds the test (the back-press save dialog or the lost-connection notice);
     * startTest and checkInternetConnection then retry every 3000, and onPause and onResume do
     * nothing. Only the cancel callback in onBackPress sets it back to 0.
     */
    int pause = 0;
    int showDialogBackPause = 0;
    /**
     * Set to 1 by saveTestAndQuit and finishAndShowScore, so a startTest run still waiting in the
     * handler does not start the timer afterwards.
     */
    int finish = 0;
    int nextQuestionExecute = 0;
    /**
     * 1 once playSong has been called for this fragment; it keeps startTest and initQuestion from
     * calling playSong a second time, which would reset the player, and it tells onResume and the
     * cancel callback that there is audio to restart.
     */
    int played = 0;
    /**
     * Set to 1 by the completion listener when the audio reaches its end; onPause, onResume and
     * the cancel callback then leave the player alone instead of replaying it.
     */
    int play_done = 0;
    /**
     * 1 between onPause and onResume when no dialog was holding the test; startTest and
     * checkInternetConnection keep postponing themselves while it is set.
     */
    int onPause = 0;

    /**
     * Created lazily in onCreateView and polled by checkInternetConnection.
     */
    ConnectionDetector connectionDetector;

    /**
     * Starts the countdown of a fresh test from the first question; initQuestion posts it 3000
     * after the screen is built when pos is 0 and no progress past question 0 is stored.
     */
    private final Runnable startTest = new Runnable() {
        @Override
        public void run() {
            // While the fragment is paused or a dialog holds it, the run is postponed by 3000 and
            // retried, so the timer and audio never start behind a dialog or in the background.
            if (onPause == 1) {
                mHandler.postDelayed(this, 3000);
                return;
            }
            // Same postponement while pause is set by the back-press dialog or the lost-connection
            // notice.
            if (pause == 1) {
                mHandler.postDelayed(this, 3000);
                return;
            }
            // Nothing happens once the activity reports the test finished or this fragment has
            // saved or scored. Otherwise test_time is set from the level: 2400000 for level 1,
            // 3300000, 5400000, 6000000, 7500000, and 8400000 for level 6, the same values
            // onCreateView displays; a level outside 1–6 leaves test_time as it was.
            if (!((MainActivity) getActivity()).isFinishTest && finish != 1) {
                if (MainActivity.current_level == 1) {
                    ((MainActivity) getActivity()).test_time = 2400000;
                } else if (MainActivity.current_level == 2) {
                    ((MainActivity) getActivity()).test_time = 3300000;
                } else if (MainActivity.current_level == 3) {
                    ((MainActivity) getActivity()).test_time = 5400000;
                } else if (MainActivity.current_level == 4) {
                    ((MainActivity) getActivity()).test_time = 6000000;
                } else if (MainActivity.current_level == 5) {
                    ((MainActivity) getActivity()).test_time = 7500000;
                } else if (MainActivity.current_level == 6) {
                    ((MainActivity) getActivity()).test_time = 8400000;
                }

                ((MainActivity) getActivity()).startTest();
                // Removing before posting keeps a single displayTime loop, even if initQuestion
                // already posted one.
                mHandler.removeCallbacks(displayTime);
                mHandler.post(displayTime);

                // played stops a second playSong call, which would reset the player and restart
                // the audio from the beginning.
                if (mp != null && question != null) {
                    if (played == 0) {
                        playSong(question.getAudio());
                        played = 1;
                    }
                }

                // Next was hidden in onCreateView for the first question and appears only now that
                // the timer runs. The button exists only when the question has at least one child,
                // since it is built together with the last child.
                mainContent.findViewWithTag("NEXT_BUTTON").setVisibility(View.VISIBLE);

                // Previous is shown only after the first question, the same condition under which
                // it was created.
                if (pos > 0) {
                    mainContent.findViewWithTag("PREVIOUS_BUTTON").setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Polls the connection: every 1000 while connected, first run 3000 after onCreateView. On a
     * failed check it waits like startTest while paused; otherwise it may pause the test and show
     * a notice, then stops polling for good in this fragment.
     */
    private final Runnable checkInternetConnection = new Runnable() {
        @Override
        public void run() {
            if (!connectionDetector.isConnectingToInternet()) {
                // Postponed by 3000 while the fragment is in the background, so the notice is not
                // raised behind a paused screen.
                if (onPause == 1) {
                    mHandler.postDelayed(this, 3000);
                    return;
                }
                // Postponed while another dialog already holds the test.
                if (pause == 1) {
                    mHandler.postDelayed(this, 3000);
                    return;
                }

                // The notice is raised unless both static resource flags on MainActivity equal 1;
                // when both are 1 the connection loss only ends the polling and the test goes on.
                if (MainActivity.test_full_audio_resource != 1 || MainActivity.test_full_image_resource != 1) {
                    hideSoftKeyboard();

                    // pause = 1 makes onPause, onResume and startTest stand aside while the notice
                    // is up.
                    pause = 1;

                    // Audio is paused and the icon switched to sound_off; the timer is turned off
                    // right after through isCountTime.
                    if (mp != null) {
                        if (mp.isPlaying()) {
                            mp.pause();
                            volumeImage.setImageResource(R.drawable.sound_off);
                        }
                    }
                    ((MainActivity) getActivity()).isCountTime = false;

                    // Dismissing or confirming the notice both run saveTestAndQuit, which stores
                    // progress and returns to TestFragment, so the test cannot go on from here
                    // without the connection.
                    GuideDialogFragment.newInstance("Thông báo", "Vui lòng kiểm tra kết nối mạng...", "OK", new DialogCallBack() {
                        @Override
                        public void onDismiss() {
                            saveTestAndQuit();
                        }

                        @Override
                        public void onOk() {
                            saveTestAndQuit();
                        }
                    }).
                            show(getActivity().getSupportFragmentManager(), "Dialog Info");
                }

                // There is no repost on this path, so one failed check ends the polling whether or
                // not the notice was shown.
                mHandler.removeCallbacks(this);

            } else {
                // Connected: check again in 1000.
                mHandler.postDelayed(this, 1000);
            }
        }
    };
    /**
     * Redraws the remaining time from the activity's test_time every 100 until the activity
     * reports the test finished; then it pauses the audio, hides the keyboard and shows a time-up
     * notice whose dismiss and OK both call finishAndShowScore.
     */
    private final Runnable displayTime = new Runnable() {
        @Override
        public void run() {
            // The activity owns and counts down test_time; this loop only shows it, formatted by
            // TimeUlti.convertTime.
            timeTitle.setText(TimeUlti.convertTime(((MainActivity) getActivity()).test_time));

            // Still running: next redraw in 100.
            if (!((MainActivity) getActivity()).isFinishTest) {
                mHandler.postDelayed(this, 100);
            } else {
                // Time is up: audio stops before the notice so it does not play under the score
                // dialog.
                if (mp != null) {
                    if (mp.isPlaying()) {
                        mp.pause();
                        volumeImage.setImageResource(R.drawable.sound_off);
                    }
                }

                // The keyboard is hidden first so it does not cover the notice.
                hideSoftKeyboard();

                // Both ways of closing the notice score the test, so time-out always ends in
                // finishAndShowScore.
                GuideDialogFragment.newInstance("Thông báo", "Hết thời gian!", "OK", new DialogCallBack() {
                    @Override
                    public void onDismiss() {
                        finishAndShowScore();
                    }

                    @Override
                    public void onOk() {
                        finishAndShowScore();
                    }
                }).
                        show(getActivity().getSupportFragmentManager(), "Dialog Info");

                // This path does not repost itself, and the removal also drops any other pending
                // run, so the time-up notice is raised once.
                mHandler.removeCallbacks(this);
            }
        }
    };

    /**
     * Moves the seek bar to the played share of the audio every 100; it runs until the completion
     * listener, a touch on the seek bar or onDestroy removes it, and it expects mp to be non-null
     * while it is queued.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            long totalDuration = mp.getDuration();
            long currentDuration = mp.getCurrentPosition();

            // SongUtilities turns position and duration into a value for the 0–100 bar set up in
            // playSong.
            int progress = (int) (utils.getProgressPercentage(currentDuration, totalDuration));
            songProgressBar.setProgress(progress);

            // Running this thread after 100 milliseconds
            mHandler.postDelayed(this, 100);
        }
    };

    /**
     * Arguments are used instead of constructor parameters because the system re-creates fragments
     * through the empty constructor and restores only the Bundle; param1 is the test id and param2
     * the question index.
     */
    public static TestListeningFragment newInstance(String param1, int param2) {
        TestListeningFragment fragment = new TestListeningFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putInt(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments testID stays null and pos stays 0.
        if (getArguments() != null) {
            testID = getArguments().getString(ARG_PARAM1);
            pos = getArguments().getInt(ARG_PARAM2);
        }
    }

    /**
     * Builds the whole screen in code: the question body, then for each child its question view
     * and answer layout stacked with RelativeLayout BELOW rules, then Next and Previous;
     * afterwards it wires the seek bar, player, toolbar, timer start and keyboard watcher. The
     * three large branches differ in the question body and in what the first child sits under: a
     * WebView for text containing src, a TextView for other non-empty text, nothing for empty
     * text. Null question text skips all of it, leaving no children on screen and no Next button.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The last two arguments ensure LayoutParams are inflated
        // properly.
        View rootView = inflater.inflate(R.layout.fragment_test_listening, container, false);

        // Fills listQuestions from stored data for testID; it must reach index pos, or get(pos)
        // below throws IndexOutOfBoundsException.
        MySharePreferences.getTestListening(getActivity(), listQuestions, testID);

        question = listQuestions.get(pos);

        // Children are loaded by the id of the question at pos, so each question's children come
        // from its own stored list.
        MySharePreferences.getTestListeningChild(getActivity(), listChildQuestions, testID, question.getId());

        // Created only once per fragment instance even if onCreateView runs again.
        if (connectionDetector == null) {
            connectionDetector = new ConnectionDetector(getActivity());
        }

        // The first connection check runs 3000 after the view is built; the runnable reposts
        // itself from then on.
        mHandler.postDelayed(checkInternetConnection, 3000);

        // Before the countdown starts, the time field shows the full time for the level with the
        // same per-level values startTest uses; a level outside 1–6 leaves the layout's own text.
        timeTitle = (TextView) rootView.findViewById(R.id.music_time);

        if (MainActivity.current_level == 1) {
            timeTitle.setText(TimeUlti.convertTime(2400000));
        } else if (MainActivity.current_level == 2) {
            timeTitle.setText(TimeUlti.convertTime(3300000));
        } else if (MainActivity.current_level == 3) {
            timeTitle.setText(TimeUlti.convertTime(5400000));
        } else if (MainActivity.current_level == 4) {
            timeTitle.setText(TimeUlti.convertTime(6000000));
        } else if (MainActivity.current_level == 5) {
            timeTitle.setText(TimeUlti.convertTime(7500000));
        } else if (MainActivity.current_level == 6) {
            timeTitle.setText(TimeUlti.convertTime(8400000));
        }

        // Sound icon, switched between sound_on and sound_off wherever playback starts or stops.
        volumeImage = (ImageView) rootView.findViewById(R.id.music_status);

        // this.rootView is the inner layout, not the inflated view that the method returns.
        this.rootView = (RelativeLayout) rootView.findViewById(R.id.layout);
        mainContent = (RelativeLayout) rootView.findViewById(R.id.main_content);

        String cauHoi = question.getCau_hoi();

        // Null question text skips every layout step below, including the child views and the
        // buttons.
        if (cauHoi != null) {
            // Any text containing src goes into a WebView two fifths of the screen high, with the
            // division done first: a screen height of 1920 gives 1920 / 5 * 2 = 768.
            if (cauHoi.contains("src")) {
                final MyWebview questionWebView = new MyWebview(getActivity());
                RelativeLayout.LayoutParams questionLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                questionLayoutParams.height = ScreenUlti.getScreenHeight(getActivity()) / 5 * 2;
                questionLayoutParams.leftMargin = (int) ScreenUlti.getPx(getActivity(), 10);
                questionLayoutParams.rightMargin = (int) ScreenUlti.getPx(getActivity(), 10);

                questionWebView.setLayoutParams(questionLayoutParams);
                questionWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                // A fixed colour of 0xFF, 0xD4, 0x8F sets the question block apart from the
                // transparent child views.
                questionWebView.setBackgroundColor(Color.rgb(0xFF, 0xD4, 0x8F));
                questionWebView.setScrollbarFadingEnabled(false);
                // Default font size 20 matches the other WebViews of this screen.
                questionWebView.getSettings().setDefaultFontSize(20);

                // Schedules one more redraw 1000 after each page load finishes.
                questionWebView.setWebViewClient(new WebViewClient() {
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        questionWebView.postInvalidateDelayed(1000);
                    }
                });

                if (cauHoi.contains("img")) {
                    questionWebView.getSettings().setAllowFileAccess(true);

                    // Jsoup is used only to collect the src values; the rewrite itself works on
                    // the original string, so the parsed document is never serialised back.
                    Document doc = Jsoup.parse(cauHoi);
                    Elements imgElement = doc.select("img");

                    for (int i = 0; i < imgElement.size(); i++) {
                        Element img = imgElement.get(i);
                        String mSrc = img.attr("src");

                        if (SongUtilities.checkAudio(mSrc)) {
                            String full_path = "content://com.telvadex.hsk" + Environment.getExternalStorageDirectory() + "/" + "HSKPractice" + "/" + mSrc;

                            cauHoi = cauHoi.replaceAll(Pattern.quote("src=\"" + mSrc), "src=\"" + full_path);
                            cauHoi = cauHoi.replaceAll(Pattern.quote("src='" + mSrc), "src='" + full_path);
                        } else {
                            // Remote images are fetched from SERVER_URL followed by images/ and
                            // the name as written in the question.
                            cauHoi = cauHoi.replaceAll(Pattern.quote("src=\"" + mSrc), "src=\"" + AnalyticsApplication.SERVER_URL + "images/" + mSrc);
                            cauHoi = cauHoi.replaceAll(Pattern.quote("src='" + mSrc), "src='" + AnalyticsApplication.SERVER_URL + "images/" + mSrc);
                        }

                        cauHoi = cauHoi.replaceAll(Pattern.quote("alt=\"\""), "alt=\"my_image_" + i + "\"");
                        cauHoi = cauHoi.replaceAll(Pattern.quote("alt=''"), "alt='my_image_" + i + "'");
                    }
                }

                // The page is the format argument, not the format itself, so the % in max-width:
                // 100% is not read as a format specifier; the " %s " format only adds a space at
                // each end. The style keeps images within the view width.
                String header = String.format(
                        " %s ",
                        "<html><body style=\"background-color: transparent;\"><div align = \"justify\"><style>img{max-width: 100%; width:auto; height: auto;}</style>" + cauHoi + "</div></body></html>");
                // A null base URL leaves relative src values without a base, so only the absolute
                // addresses built above load.
                questionWebView.loadDataWithBaseURL(null, header, "text/html", "UTF-8", null);

                // View.generateViewId exists only from API 17 (JELLY_BEAN_MR1); older devices get
                // an id from ViewUlti. The id is needed because children are placed BELOW this
                // view by id.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    questionWebView.setId(ViewUlti.generateViewId());
                } else {
                    questionWebView.setId(View.generateViewId());
                }

                // Added first, so the first child can anchor to it.
                mainContent.addView(questionWebView);

                int padding = (int) ScreenUlti.getPx(getActivity(), 10);

                // One id per child is generated before the loop; child i's question view takes
                // layout_child_id[i].
                int[] layout_child_id = new int[listChildQuestions.size()];

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    for (int i = 0; i < layout_child_id.length; i++) {
                        layout_child_id[i] = ViewUlti.generateViewId();
                    }
                } else {
                    for (int i = 0; i < layout_child_id.length; i++) {
                        layout_child_id[i] = View.generateViewId();
                    }
                }

                // Child i is placed under the question body when i is 0, otherwise under the view
                // tagged Answer_tag_<i-1>, which addAnswerLayout added in the previous pass.
                // Children are therefore built strictly in order, and every child needs a type
                // addAnswerLayout handles (2, 5, 8, 11 or 14) for the next child to find its
                // anchor.
                for (int i = 0; i < listChildQuestions.size(); i++) {
                    final Question ques = listChildQuestions.get(i);

                    // Both a WebView and a TextView are made for each child but only the one
                    // matching the text is added; both go to addAnswerLayout, which picks its
                    // anchor with the same src test.
                    final WebView question_webview = new WebView(getActivity());
                    final TextView question_textview = new TextView(getActivity());

                    // A child containing src is shown in a WebView with its number in bold on a
                    // line of its own; other children are shown in a TextView.
                    if (ques.getCau_hoi().contains("src")) {
                        RelativeLayout.LayoutParams layout_child_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        if (i == 0) {
                            layout_child_params.addRule(RelativeLayout.BELOW, questionWebView.getId());
                        } else {
                            // Stacking under the previous answer layout keeps each child's
                            // question and answers together in order.
                            layout_child_params.addRule(RelativeLayout.BELOW, mainContent.findViewWithTag("Answer_tag_" + (i - 1)).getId());
                        }

                        // The pre-generated id lets addAnswerLayout place this child's answers
                        // BELOW it.
                        question_webview.setId(layout_child_id[i]);

                        question_webview.setLayoutParams(layout_child_params);
                        question_webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                        question_webview.setBackgroundColor(Color.TRANSPARENT);
                        question_webview.getSettings().setDefaultFontSize(20);

                        question_webview.setWebViewClient(new WebViewClient() {
                            public void onPageFinished(WebView view, String url) {
                                super.onPageFinished(view, url);
                                question_webview.postInvalidateDelayed(1000);
                            }
                        });

                        String header_append = ques.getCau_hoi();

                        // Only bare <p>, </p>, <div> and </div> are removed, so the text joins the
                        // number prefix without block breaks; tags carrying attributes stay as
                        // they are.
                        header_append = header_append.replaceAll(Pattern.quote("<p>"), "");
                        header_append = header_append.replaceAll(Pattern.quote("</p>"), "");

                        header_append = header_append.replaceAll(Pattern.quote("<div>"), "");
                        header_append = header_append.replaceAll(Pattern.quote("</div>"), "");

                        // Example: stt 3 and text X become <b>3. </b><br/>X.
                        header_append = "<b>" + ques.getStt() + ". </b><br/>" + header_append;

                        // The check runs after the prefix is added; images are rewritten exactly
                        // as for the question body, numbered by j within this child.
                        if (header_append.contains("img")) {
                            question_webview.getSettings().setAllowFileAccess(true);

                            Document doc = Jsoup.parse(header_append);
                            Elements imgElement = doc.select("img");

                            for (int j = 0; j < imgElement.size(); j++) {
                                Element img = imgElement.get(j);
                                String mSrc = img.attr("src");

                                if (SongUtilities.checkAudio(mSrc)) {
                                    String full_path = "content://com.telvadex.hsk" + Environment.getExternalStorageDirectory() + "/" + "HSKPractice" + "/" + mSrc;

                                    header_append = header_append.replaceAll(Pattern.quote("src=\"" + mSrc), "src=\"" + full_path);
                                    header_append = header_append.replaceAll(Pattern.quote("src='" + mSrc), "src='" + full_path);
                                } else {
                                    header_append = header_append.replaceAll(Pattern.quote("src=\"" + mSrc), "src=\"" + AnalyticsApplication.SERVER_URL + "images/" + mSrc);
                                    header_append = header_append.replaceAll(Pattern.quote("src='" + mSrc), "src='" + AnalyticsApplication.SERVER_URL + "images/" + mSrc);
                                }

                                header_append = header_append.replaceAll(Pattern.quote("alt=\"\""), "alt=\"my_image_" + j + "\"");
                                header_append = header_append.replaceAll(Pattern.quote("alt=''"), "alt='my_image_" + j + "'");
                            }
                        }

                        String header_ques = String.format(
                                " %s ",
                                "<html><body style=\"background-color: transparent;\"><div align = \"justify\"><style>img{max-width: 100%; width:auto; height: auto;}</style>" + header_append + "</div></body></html>");
                        // Same page wrapper and null base URL as the question body, so only the
                        // absolute addresses built above load.
                        question_webview.loadDataWithBaseURL(null, header_ques, "text/html", "UTF-8", null);

                        mainContent.addView(question_webview);
                    } else {
                        RelativeLayout.LayoutParams layout_child_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                        // The TextView takes the same pre-generated id the WebView would have
                        // taken, so addAnswerLayout finds it the same way.
                        question_textview.setId(layout_child_id[i]);

                        if (i == 0) {
                            layout_child_params.addRule(RelativeLayout.BELOW, questionWebView.getId());
                        } else {
                            layout_child_params.addRule(RelativeLayout.BELOW, mainContent.findViewWithTag("Answer_tag_" + (i - 1)).getId());
                        }

                        question_textview.setLayoutParams(layout_child_params);
                        question_textview.setTextColor(Color.BLACK);
                        question_textview.setPadding(padding, padding, padding, padding);


                        String ques_string = ques.getCau_hoi();

                        // The same bare-tag stripping as the WebView case before Html.fromHtml.
                        ques_string = ques_string.replaceAll(Pattern.quote("<p>"), "");
                        ques_string = ques_string.replaceAll(Pattern.quote("</p>"), "");

                        ques_string = ques_string.replaceAll(Pattern.quote("<div>"), "");
                        ques_string = ques_string.replaceAll(Pattern.quote("</div>"), "");

                        // Here the number and the whole text are bold together: stt 3 and text X
                        // give <b>3. X</b>.
                        question_textview.setText(Html.fromHtml("<b>" + ques.getStt() + ". " + ques_string + "</b>"));

                        mainContent.addView(question_textview);
                    }

                    // addAnswerLayout returns the answer layout's id only for the last child and 0
                    // for the others; that id is the anchor for the buttons built next.
                    final int backID = addAnswerLayout(ques, inflater, question_webview, question_textview, i);

                    // Next and Previous are built only together with the last child, so a question
                    // with no children gets neither button.
                    if (i == listChildQuestions.size() - 1) {
                        ImageView next_image = new ImageView(getActivity());

                        next_image.setImageResource(R.drawable.btn_next);
                        next_image.setAdjustViewBounds(true);

                        // Height is five times the 10 dp padding in pixels; setAdjustViewBounds
                        // lets the width follow the image's proportions.
                        RelativeLayout.LayoutParams next_image_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                padding * 5);

                        next_image_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        next_image_params.addRule(RelativeLayout.BELOW, backID);
                        next_image_params.bottomMargin = padding;
                        next_image_params.rightMargin = padding;
                        next_image_params.topMargin = padding;

                        next_image.setLayoutParams(next_image_params);
                        next_image.setTag("NEXT_BUTTON");

                        mainContent.addView(next_image);

                        // On the first question Next stays hidden until startTest or initQuestion
                        // shows it, so the user cannot move on before the test has started.
                        if (pos == 0) {
                            next_image.setVisibility(View.GONE);
                        }

                        // Dims the button while pressed and acts on release; a cancelled gesture
                        // only restores the alpha. Returning true from ACTION_DOWN keeps the
                        // following events coming to this listener.
                        next_image.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN:
                                        v.setAlpha(0.5f);
                                        break;

                                    case MotionEvent.ACTION_UP:
                                        v.setAlpha(1f);

                                        hideSoftKeyboard();
                                        // checkAnswer takes the last child only for its type and
                                        // grades every child of this question, so the score is
                                        // updated before progress is saved.
                                        checkAnswer(ques);

                                        // Not yet the last listening question: pos moves forward
                                        // and a new fragment is built for it; the check also keeps
                                        // a repeated release from going past the end.
                                        if (pos < listQuestions.size() - 1) {
                                            pos += 1;

                                            MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                                            MySharePreferences.editor = MySharePreferences.preferences.edit();
                                            // SAVE = 1 marks the test as resumable.
                                            MySharePreferences.editor.putInt("TEST_" + testID + "_SAVE", 1);

                                            // PART_1_CURRENT_QUES holds the furthest question
                                            // reached: with 4 stored, moving from 2 to 3 leaves 4;
                                            // moving from 4 to 5 stores 5 and sets CURRENT_PART to
                                            // 1.
                                            int part_1_current_ques = MySharePreferences.preferences.getInt("TEST_" + testID + "_PART_1_CURRENT_QUES", 0);

                                            if (pos > part_1_current_ques) {
                                                MySharePreferences.editor.putInt("TEST_" + testID + "_CURRENT_PART", 1);
                                                MySharePreferences.editor.putInt("TEST_" + testID + "_PART_1_CURRENT_QUES", pos);
                                            }
                                            // The remaining time is stored on every move because
                                            // the new fragment's initQuestion reads it back from
                                            // TIME_REMAIN.
                                            MySharePreferences.editor.putInt("TEST_" + testID + "_TIME_REMAIN", ((MainActivity) getActivity()).test_time);
                                            MySharePreferences.editor.commit();

                                            TestListeningFragment fragment = TestListeningFragment.newInstance(testID, pos);

                                            ((MainActivity) getActivity()).showQuangCaoFull(fragment, 1);
                                        } else {
                                            // Last listening question: CURRENT_PART becomes 2 and
                                            // the part 2 position 0 only while no part 2 position
                                            // is stored, so a position already saved further into
                                            // the reading part stays.
                                            MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                                            MySharePreferences.editor = MySharePreferences.preferences.edit();

                                            int part_2_current_ques = MySharePreferences.preferences.getInt("TEST_" + testID + "_PART_2_CURRENT_QUES", 0);

                                            if (part_2_current_ques == 0) {
                                                MySharePreferences.editor.putInt("TEST_" + testID + "_CURRENT_PART", 2);
                                                MySharePreferences.editor.putInt("TEST_" + testID + "_PART_2_CURRENT_QUES", 0);
                                            }
                                            MySharePreferences.editor.putInt("TEST_" + testID + "_TIME_REMAIN", ((MainActivity) getActivity()).test_time);
                                            MySharePreferences.editor.commit();

                                            ((MainActivity) getActivity()).isCountTime = false;

                                            // The reading part always opens at its index 0,
                                            // whatever part 2 position is stored.
                                            TestReadingFragment fragment = TestReadingFragment.newInstance(testID, 0);
                                            ((MainActivity) getActivity()).showQuangCaoFull(fragment, 1);
                                        }

                                        // One analytics event per Next release.
                                        GoogleAnalytic.sendActiontracker(MainActivity.mTracker, "Test Screen", "Press button", "Next");
                                        break;

                                    // Returning false on cancel hands the gesture back after the
                                    // alpha is reset.
                                    case MotionEvent.ACTION_CANCEL:
                                        v.setAlpha(1f);
                                        return false;
                                }

                                return true;
                            }
                        });

                        // Previous exists only after the first question, so pos - 1 is never below
                        // 0 when it is built.
                        if (pos > 0) {
                            ImageView previous_image = new ImageView(getActivity());

                            previous_image.setImageResource(R.drawable.btn_previous);
                            previous_image.setAdjustViewBounds(true);

                            RelativeLayout.LayoutParams previous_image_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                    padding * 5);

                            previous_image_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            previous_image_params.addRule(RelativeLayout.BELOW, backID);
                            previous_image_params.bottomMargin = padding;
                            previous_image_params.leftMargin = padding;
                            previous_image_params.topMargin = padding;

                            previous_image.setLayoutParams(previous_image_params);
                            previous_image.setTag("PREVIOUS_BUTTON");

                            mainContent.addView(previous_image);

                            // On release it saves the answers on screen without grading, stores
                            // the remaining time and opens the previous question through
                            // showQuangCaoFull with mode 2, while Next uses mode 1.
                            previous_image.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    switch (event.getAction()) {
                                        case MotionEvent.ACTION_DOWN:
                                            v.setAlpha(0.5f);
                                            break;

                                        case MotionEvent.ACTION_UP:
                                            v.setAlpha(1f);

                                            hideSoftKeyboard();
                                            // Previous stores the current selections and text
                                            // without scoring them. LISTEN_RIGHT_ANSWER and the
                                            // ADDED flags are changed only by checkAnswer, on Next
                                            // or when the test is finished.
                                            savePressBack();

                                            // Only the remaining time is saved here; the
                                            // furthest-question position is left as it is.
                                            MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                                            MySharePreferences.editor = MySharePreferences.preferences.edit();
                                            MySharePreferences.editor.putInt("TEST_" + testID + "_TIME_REMAIN", ((MainActivity) getActivity()).test_time);
                                            MySharePreferences.editor.commit();

                                            // Keeps pos from going below 0 if the listener runs
                                            // again before the fragment is replaced.
                                            if (pos > 0) {
                                                pos -= 1;

                                                TestListeningFragment fragment = TestListeningFragment.newInstance(testID, pos);
                                                ((MainActivity) getActivity()).showQuangCaoFull(fragment, 2);
                                            }

                                            GoogleAnalytic.sendActiontracker(MainActivity.mTracker, "Test Screen", "Press button", "Previous");
                                            break;

                                        case MotionEvent.ACTION_CANCEL:
                                            v.setAlpha(1f);
                                            return false;
                                    }

                                    return true;
                                }
                            });
                        }
                    }
                }
            } else {
                // Non-empty text without src: the question is a TextView parsed by Html.fromHtml,
                // and the first child is placed under it.
                if (!cauHoi.equals("")) {
                    TextView question_textview = new TextView(getActivity());
                    RelativeLayout.LayoutParams questionLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);

                    question_textview.setLayoutParams(questionLayoutParams);

                    // The id is needed so the first child can be placed BELOW this TextView; the
                    // generator is chosen by API level as above.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        question_textview.setId(ViewUlti.generateViewId());
                    } else {
                        question_textview.setId(View.generateViewId());
                    }

                    question_textview.setTextColor(Color.BLACK);

                    int padding = (int) ScreenUlti.getPx(getActivity(), 10);
                    question_textview.setPadding(padding, padding, padding, padding);

                    // Html.fromHtml renders the text as styled spans; unlike the WebView branch,
                    // no src rewriting is done here.
                    question_textview.setText(Html.fromHtml(cauHoi));

                    mainContent.addView(question_textview);

                    // As in the src branch, one id per child is generated before building them.
                    int[] layout_child_id = new int[listChildQuestions.size()];

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        for (int i = 0; i < layout_child_id.length; i++) {
                            layout_child_id[i] = ViewUlti.generateViewId();
                        }
                    } else {
                        for (int i = 0; i < layout_child_id.length; i++) {
                            layout_child_id[i] = View.generateViewId();
                        }
                    }

                    // Same child loop as the src branch, with the question TextView as the first
                    // child's anchor.
                    for (int i = 0; i < listChildQuestions.size(); i++) {
                        final Question ques = listChildQuestions.get(i);
                        final WebView question_webview = new WebView(getActivity());
                        final TextView question_textview_ques = new TextView(getActivity());

                        if (ques.getCau_hoi().contains("src")) {

                            RelativeLayout.LayoutParams layout_child_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            if (i == 0) {
                                // The first child sits under the question TextView.
                                layout_child_params.addRule(RelativeLayout.BELOW, question_textview.getId());
                            } else {
                                layout_child_params.addRule(RelativeLayout.BELOW, mainContent.findViewWithTag("Answer_tag_" + (i - 1)).getId());
                            }

                            question_webview.setId(layout_child_id[i]);

                            question_webview.setLayoutParams(layout_child_params);
                            question_webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                            question_webview.setBackgroundColor(Color.TRANSPARENT);
                            question_webview.getSettings().setDefaultFontSize(20);

                            question_webview.setWebViewClient(new WebViewClient() {
                                public void onPageFinished(WebView view, String url) {
                                    super.onPageFinished(view, url);
                                    question_webview.postInvalidateDelayed(1000);
                                }
                            });

                            // Only this branch tags its child WebViews as Webview_<i>.
                            question_webview.setTag("Webview_" + i);

                            // Stripping, numbering and image rewriting follow the src branch step
                            // for step.
                            String header_append = ques.getCau_hoi();

                            header_append = header_append.replaceAll(Pattern.quote("<p>"), "");
                            header_append = header_append.replaceAll(Pattern.quote("</p>"), "");

                            header_append = header_append.replaceAll(Pattern.quote("<div>"), "");
                            header_append = header_append.replaceAll(Pattern.quote("</div>"), "");

                            header_append = "<b>" + ques.getStt() + ". </b><br/>" + header_append;

                            if (header_append.contains("img")) {
                                question_webview.getSettings().setAllowFileAccess(true);

                                Document doc = Jsoup.parse(header_append);
                                Elements imgElement = doc.select("img");

                                for (int j = 0; j < imgElement.size(); j++) {
                                    Element img = imgElement.get(j);
                                    String mSrc = img.attr("src");

                                    if (SongUtilities.checkAudio(mSrc)) {
                                        String full_path = "content://com.telvadex.hsk" + Environment.getExternalStorageDirectory() + "/" + "HSKPractice" + "/" + mSrc;

                                        header_append = header_append.replaceAll(Pattern.quote("src=\"" + mSrc), "src=\"" + full_path);
                                        header_append = header_append.replaceAll(Pattern.quote("src='" + mSrc), "src='" + full_path);
                                    } else {
                                        header_append = header_append.replaceAll(Pattern.quote("src=\"" + mSrc), "src=\"" + AnalyticsApplication.SERVER_URL + "images/" + mSrc);
                                        header_append = header_append.replaceAll(Pattern.quote("src='" + mSrc), "src='" + AnalyticsApplication.SERVER_URL + "images/" + mSrc);
                                    }

                                    header_append = header_append.replaceAll(Pattern.quote("alt=\"\""), "alt=\"my_image_" + j + "\"");
                                    header_append = header_append.replaceAll(Pattern.quote("alt=''"), "alt='my_image_" + j + "'");
                                }
                            }

                            // Same page wrapper and null base URL as the other WebViews.
                            String header_ques = String.format(
                                    " %s ",
                                    "<html><body style=\"background-color: transparent;\"><div align = \"justify\"><style>img{max-width: 100%; width:auto; height: auto;}</style>" + header_append + "</div></body></html>");
                            question_webview.loadDataWithBaseURL(null, header_ques, "text/html", "UTF-8", null);

                            mainContent.addView(question_webview);
                        } else {
                            RelativeLayout.LayoutParams layout_child_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                            // The TextView takes the pre-generated id so addAnswerLayout can
                            // anchor to it.
                            question_textview_ques.setId(layout_child_id[i]);

                            if (i == 0) {
                                layout_child_params.addRule(RelativeLayout.BELOW, question_textview.getId());
                            } else {
                                layout_child_params.addRule(RelativeLayout.BELOW, mainContent.findViewWithTag("Answer_tag_" + (i - 1)).getId());
                            }

                            question_textview_ques.setLayoutParams(layout_child_params);
                            question_textview_ques.setTextColor(Color.BLACK);
                            question_textview_ques.setPadding(padding, padding, padding, padding);

                            String ques_string = ques.getCau_hoi();

                            ques_string = ques_string.replaceAll(Pattern.quote("<p>"), "");
                            ques_string = ques_string.replaceAll(Pattern.quote("</p>"), "");

                            ques_string = ques_string.replaceAll(Pattern.quote("<div>"), "");
                            ques_string = ques_string.replaceAll(Pattern.quote("</div>"), "");

                            // Number and text are bold together, as in the src branch.
                            question_textview_ques.setText(Html.fromHtml("<b>" + ques.getStt() + ". " + ques_string + "</b>"));

                            mainContent.addView(question_textview_ques);
                        }

                        // Returns the last child's answer layout id as the button anchor, 0 for
                        // the others.
                        final int backID = addAnswerLayout(ques, inflater, question_webview, question_textview_ques, i);

                        // Buttons are built with the last child only, exactly as in the src
                        // branch.
                        if (i == listChildQuestions.size() - 1) {
                            ImageView next_image = new ImageView(getActivity());

                            next_image.setImageResource(R.drawable.btn_next);
                            next_image.setAdjustViewBounds(true);

                            RelativeLayout.LayoutParams next_image_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                    padding * 5);

                            next_image_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            next_image_params.addRule(RelativeLayout.BELOW, backID);
                            next_image_params.bottomMargin = padding;
                            next_image_params.rightMargin = padding;
                            next_image_params.topMargin = padding;

                            next_image.setLayoutParams(next_image_params);
                            next_image.setTag("NEXT_BUTTON");

                            mainContent.addView(next_image);

                            // Hidden on the first question until the test starts.
                            if (pos == 0) {
                                next_image.setVisibility(View.GONE);
                            }

                            // Same Next behaviour as the src branch: grade, save progress and
                            // time, then open the next question or the reading part.
                            next_image.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    switch (event.getAction()) {
                                        case MotionEvent.ACTION_DOWN:
                                            v.setAlpha(0.5f);
                                            break;

                                        case MotionEvent.ACTION_UP:
                                            v.setAlpha(1f);

                                            hideSoftKeyboard();
                                            // Grades every child of this question using the last
                                            // child's type.
                                            checkAnswer(ques);

                                            if (pos < listQuestions.size() - 1) {
                                                pos += 1;

                                                MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                                                MySharePreferences.editor = MySharePreferences.preferences.edit();
                                                MySharePreferences.editor.putInt("TEST_" + testID + "_SAVE", 1);

                                                int part_1_current_ques = MySharePreferences.preferences.getInt("TEST_" + testID + "_PART_1_CURRENT_QUES", 0);

                                                // Stores the new position only when it is past the
                                                // furthest one saved.
                                                if (pos > part_1_current_ques) {
                                                    MySharePreferences.editor.putInt("TEST_" + testID + "_CURRENT_PART", 1);
                                                    MySharePreferences.editor.putInt("TEST_" + testID + "_PART_1_CURRENT_QUES", pos);
                                                }
                                                MySharePreferences.editor.putInt("TEST_" + testID + "_TIME_REMAIN", ((MainActivity) getActivity()).test_time);
                                                MySharePreferences.editor.commit();

                                                TestListeningFragment fragment = TestListeningFragment.newInstance(testID, pos);
                                                ((MainActivity) getActivity()).showQuangCaoFull(fragment, 1);
                                            } else {
                                                MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                                                MySharePreferences.editor = MySharePreferences.preferences.edit();
                                                int part_2_current_ques = MySharePreferences.preferences.getInt("TEST_" + testID + "_PART_2_CURRENT_QUES", 0);
                                                // Sets part 2 only while no part 2 position is
                                                // stored.
                                                if (part_2_current_ques == 0) {
                                                    MySharePreferences.editor.putInt("TEST_" + testID + "_CURRENT_PART", 2);
                                                    MySharePreferences.editor.putInt("TEST_" + testID + "_PART_2_CURRENT_QUES", 0);
                                                }
                                                MySharePreferences.editor.putInt("TEST_" + testID + "_TIME_REMAIN", ((MainActivity) getActivity()).test_time);
                                                MySharePreferences.editor.commit();

                                                ((MainActivity) getActivity()).isCountTime = false;

                                                TestReadingFragment fragment = TestReadingFragment.newInstance(testID, 0);
                                                ((MainActivity) getActivity()).showQuangCaoFull(fragment, 1);
                                            }

                                            GoogleAnalytic.sendActiontracker(MainActivity.mTracker, "Test Screen", "Press button", "Next");
                                            break;

                                        case MotionEvent.ACTION_CANCEL:
                                            v.setAlpha(1f);
                                            return false;
                                    }

                                    return true;
                                }
                            });

                            // Previous again only after the first question.
                            if (pos > 0) {
                                ImageView previous_image = new ImageView(getActivity());

                                previous_image.setImageResource(R.drawable.btn_previous);
                                previous_image.setAdjustViewBounds(true);

                                RelativeLayout.LayoutParams previous_image_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                        padding * 5);

                                previous_image_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                previous_image_params.addRule(RelativeLayout.BELOW, backID);
                                previous_image_params.bottomMargin = padding;
                                previous_image_params.leftMargin = padding;
                                previous_image_params.topMargin = padding;

                                previous_image.setLayoutParams(previous_image_params);
                                previous_image.setTag("PREVIOUS_BUTTON");

                                mainContent.addView(previous_image);

                                // Same Previous behaviour: save without grading, store the time,
                                // go back one question.
                                previous_image.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        switch (event.getAction()) {
                                            case MotionEvent.ACTION_DOWN:
                                                v.setAlpha(0.5f);
                                                break;

                                            case MotionEvent.ACTION_UP:
                                                v.setAlpha(1f);

                                                hideSoftKeyboard();
                                                // Saves the answers while their views are still in
                                                // mainContent.
                                                savePressBack();

                                                MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                                                MySharePreferences.editor = MySharePreferences.preferences.edit();
                                                MySharePreferences.editor.putInt("TEST_" + testID + "_TIME_REMAIN", ((MainActivity) getActivity()).test_time);
                                                MySharePreferences.editor.commit();

                                                // Keeps pos from going below 0 on a repeated
                                                // release.
                                                if (pos > 0) {
                                                    pos -= 1;

                                                    TestListeningFragment fragment = TestListeningFragment.newInstance(testID, pos);
                                                    ((MainActivity) getActivity()).showQuangCaoFull(fragment, 2);
                                                }

                                                GoogleAnalytic.sendActiontracker(MainActivity.mTracker, "Test Screen", "Press button", "Previous");
                                                break;

                                            case MotionEvent.ACTION_CANCEL:
                                                v.setAlpha(1f);
                                                return false;
                                        }

                                        return true;
                                    }
                                });
                            }
                        }
                    }
                } else {
                    // Empty question text: no question view is added and the children start at the
                    // top of mainContent.
                    int padding = (int) ScreenUlti.getPx(getActivity(), 10);

                    // Ids for the children are generated up front as in the other branches.
                    int[] layout_child_id = new int[listChildQuestions.size()];

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        for (int i = 0; i < layout_child_id.length; i++) {
                            layout_child_id[i] = ViewUlti.generateViewId();
                        }
                    } else {
                        for (int i = 0; i < layout_child_id.length; i++) {
                            layout_child_id[i] = View.generateViewId();
                        }
                    }

                    for (int i = 0; i < listChildQuestions.size(); i++) {
                        final Question ques = listChildQuestions.get(i);

                        final WebView question_webview = new WebView(getActivity());
                        final TextView question_textview = new TextView(getActivity());

                        if (ques.getCau_hoi().contains("src")) {
                            RelativeLayout.LayoutParams layout_child_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                            // The first child gets no BELOW rule and so sits at the top of
                            // mainContent; later children stack under the previous answer layout.
                            if (i != 0) {
                                layout_child_params.addRule(RelativeLayout.BELOW, mainContent.findViewWithTag("Answer_tag_" + (i - 1)).getId());
                            }

                            question_webview.setId(layout_child_id[i]);

                            question_webview.setLayoutParams(layout_child_params);
                            question_webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                            question_webview.setBackgroundColor(Color.TRANSPARENT);
                            question_webview.getSettings().setDefaultFontSize(20);

                            question_webview.setWebViewClient(new WebViewClient() {
                                public void onPageFinished(WebView view, String url) {
                                    super.onPageFinished(view, url);
                                    question_webview.postInvalidateDelayed(1000);
                                }
                            });

                            // Stripping, numbering and image rewriting as in the other branches.
                            String header_append = ques.getCau_hoi();

                            header_append = header_append.replaceAll(Pattern.quote("<p>"), "");
                            header_append = header_append.replaceAll(Pattern.quote("</p>"), "");

                            header_append = header_append.replaceAll(Pattern.quote("<div>"), "");
                            header_append = header_append.replaceAll(Pattern.quote("</div>"), "");

                            header_append = "<b>" + ques.getStt() + ". </b><br/>" + header_append;

                            if (header_append.contains("img")) {
                                question_webview.getSettings().setAllowFileAccess(true);

                                Document doc = Jsoup.parse(header_append);
                                Elements imgElement = doc.select("img");

                                for (int j = 0; j < imgElement.size(); j++) {
                                    Element img = imgElement.get(j);
                                    String mSrc = img.attr("src");

                                    if (SongUtilities.checkAudio(mSrc)) {
                                        String full_path = "content://com.telvadex.hsk" + Environment.getExternalStorageDirectory() + "/" + "HSKPractice" + "/" + mSrc;

                                        header_append = header_append.replaceAll(Pattern.quote("src=\"" + mSrc), "src=\"" + full_path);
                                        header_append = header_append.replaceAll(Pattern.quote("src='" + mSrc), "src='" + full_path);
                                    } else {
                                        header_append = header_append.replaceAll(Pattern.quote("src=\"" + mSrc), "src=\"" + AnalyticsApplication.SERVER_URL + "images/" + mSrc);
                                        header_append = header_append.replaceAll(Pattern.quote("src='" + mSrc), "src='" + AnalyticsApplication.SERVER_URL + "images/" + mSrc);
                                    }

                                    header_append = header_append.replaceAll(Pattern.quote("alt=\"\""), "alt=\"my_image_" + j + "\"");
                                    header_append = header_append.replaceAll(Pattern.quote("alt=''"), "alt='my_image_" + j + "'");
                                }
                            }

                            String header_ques = String.format(
                                    " %s ",
                                    "<html><body style=\"background-color: transparent;\"><div align = \"justify\"><style>img{max-width: 100%; width:auto; height: auto;}</style>" + header_append + "</div></body></html>");
                            question_webview.loadDataWithBaseURL(null, header_ques, "text/html", "UTF-8", null);

                            mainContent.addView(question_webview);
                        } else {
                            RelativeLayout.LayoutParams layout_child_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                            question_textview.setId(layout_child_id[i]);

                            // The first child again has no anchor; later ones go under
                            // Answer_tag_<i-1>.
                            if (i != 0) {
                                layout_child_params.addRule(RelativeLayout.BELOW, mainContent.findViewWithTag("Answer_tag_" + (i - 1)).getId());
                            }

                            question_textview.setLayoutParams(layout_child_params);
                            question_textview.setTextColor(Color.BLACK);
                            question_textview.setPadding(padding, padding, padding, padding);

                            String ques_string = ques.getCau_hoi();

                            ques_string = ques_string.replaceAll(Pattern.quote("<p>"), "");
                            ques_string = ques_string.replaceAll(Pattern.quote("</p>"), "");

                            ques_string = ques_string.replaceAll(Pattern.quote("<div>"), "");
                            ques_string = ques_string.replaceAll(Pattern.quote("</div>"), "");

                            question_textview.setText(Html.fromHtml("<b>" + ques.getStt() + ". " + ques_string + "</b>"));

                            mainContent.addView(question_textview);
                        }

                        // The last child's answer layout id anchors the buttons.
                        final int backID = addAnswerLayout(ques, inflater, question_webview, question_textview, i);

                        // Buttons are built with the last child only.
                        if (i == listChildQuestions.size() - 1) {
                            ImageView next_image = new ImageView(getActivity());

                            next_image.setImageResource(R.drawable.btn_next);
                            next_image.setAdjustViewBounds(true);

                            RelativeLayout.LayoutParams next_image_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                    padding * 5);

                            next_image_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            next_image_params.addRule(RelativeLayout.BELOW, backID);
                            next_image_params.bottomMargin = padding;
                            next_image_params.rightMargin = padding;
                            next_image_params.topMargin = padding;

                            next_image.setLayoutParams(next_image_params);
                            next_image.setTag("NEXT_BUTTON");

                            mainContent.addView(next_image);

                            // Hidden on the first question until the test starts.
                            if (pos == 0) {
                                next_image.setVisibility(View.GONE);
                            }

                            // Same Next behaviour as the other branches.
                            next_image.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    switch (event.getAction()) {
                                        case MotionEvent.ACTION_DOWN:
                                            v.setAlpha(0.5f);
                                            break;

                                        case MotionEvent.ACTION_UP:
                                            v.setAlpha(1f);

                                            hideSoftKeyboard();
                                            checkAnswer(ques);

                                            // Forward within the listening part, or on to reading
                                            // after the last question.
                                            if (pos < listQuestions.size() - 1) {
                                                pos += 1;

                                                MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                                                MySharePreferences.editor = MySharePreferences.preferences.edit();
                                                MySharePreferences.editor.putInt("TEST_" + testID + "_SAVE", 1);

                                                int part_1_current_ques = MySharePreferences.preferences.getInt("TEST_" + testID + "_PART_1_CURRENT_QUES", 0);

                                                if (pos > part_1_current_ques) {
                                                    MySharePreferences.editor.putInt("TEST_" + testID + "_CURRENT_PART", 1);
                                                    MySharePreferences.editor.putInt("TEST_" + testID + "_PART_1_CURRENT_QUES", pos);
                                                }
                                                MySharePreferences.editor.putInt("TEST_" + testID + "_TIME_REMAIN", ((MainActivity) getActivity()).test_time);
                                                MySharePreferences.editor.commit();

                                                TestListeningFragment fragment = TestListeningFragment.newInstance(testID, pos);
                                                ((MainActivity) getActivity()).showQuangCaoFull(fragment, 1);
                                            } else {
                                                MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                                                MySharePreferences.editor = MySharePreferences.preferences.edit();
                                                int part_2_current_ques = MySharePreferences.preferences.getInt("TEST_" + testID + "_PART_2_CURRENT_QUES", 0);
                                                if (part_2_current_ques == 0) {
                                                    MySharePreferences.editor.putInt("TEST_" + testID + "_CURRENT_PART", 2);
                                                    MySharePreferences.editor.putInt("TEST_" + testID + "_PART_2_CURRENT_QUES", 0);
                                                }
                                                MySharePreferences.editor.putInt("TEST_" + testID + "_TIME_REMAIN", ((MainActivity) getActivity()).test_time);
                                                MySharePreferences.editor.commit();

                                                ((MainActivity) getActivity()).isCountTime = false;

                                                TestReadingFragment fragment = TestReadingFragment.newInstance(testID, 0);
                                                ((MainActivity) getActivity()).showQuangCaoFull(fragment, 1);
                                            }

                                            GoogleAnalytic.sendActiontracker(MainActivity.mTracker, "Test Screen", "Press button", "Next");
                                            break;

                                        case MotionEvent.ACTION_CANCEL:
                                            v.setAlpha(1f);
                                            return false;
                                    }

                                    return true;
                                }
                            });

                            // Previous only after the first question.
                            if (pos > 0) {
                                ImageView previous_image = new ImageView(getActivity());

                                previous_image.setImageResource(R.drawable.btn_previous);
                                previous_image.setAdjustViewBounds(true);

                                RelativeLayout.LayoutParams previous_image_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                        padding * 5);

                                previous_image_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                previous_image_params.addRule(RelativeLayout.BELOW, backID);
                                previous_image_params.bottomMargin = padding;
                                previous_image_params.leftMargin = padding;
                                previous_image_params.topMargin = padding;

                                previous_image.setLayoutParams(previous_image_params);
                                previous_image.setTag("PREVIOUS_BUTTON");

                                mainContent.addView(previous_image);

                                // Same Previous behaviour as the other branches.
                                previous_image.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        switch (event.getAction()) {
                                            case MotionEvent.ACTION_DOWN:
                                                v.setAlpha(0.5f);
                                                break;

                                            case MotionEvent.ACTION_UP:
                                                v.setAlpha(1f);

                                                hideSoftKeyboard();
                                                savePressBack();

                                                MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                                                MySharePreferences.editor = MySharePreferences.preferences.edit();
                                                MySharePreferences.editor.putInt("TEST_" + testID + "_TIME_REMAIN", ((MainActivity) getActivity()).test_time);
                                                MySharePreferences.editor.commit();

                                                // Keeps pos from going below 0 on a repeated
                                                // release.
                                                if (pos > 0) {
                                                    pos -= 1;

                                                    TestListeningFragment fragment = TestListeningFragment.newInstance(testID, pos);
                                                    ((MainActivity) getActivity()).showQuangCaoFull(fragment, 2);
                                                }

                                                GoogleAnalytic.sendActiontracker(MainActivity.mTracker, "Test Screen", "Press button", "Previous");
                                                break;

                                            case MotionEvent.ACTION_CANCEL:
                                                v.setAlpha(1f);
                                                return false;
                                        }

                                        return true;
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }

        // The fragment listens to its own seek bar: dragging stops the update loop and the new
        // position is applied when the finger lifts.
        songProgressBar = (AppCompatSeekBar) rootView.findViewById(R.id.music_seekbar);
        songProgressBar.setOnSeekBarChangeListener(this);

        // The player and SongUtilities must exist before initQuestion, which may call playSong and
        // start the update loop.
        initMusic();

        // Lets this fragment take part in the options menu so onPrepareOptionsMenu and
        // onOptionsItemSelected run.
        setHasOptionsMenu(true);

        ((MainActivity) getActivity()).getSupportActionBar().show();

        ((MainActivity) getActivity()).mToolbar.setBackgroundColor(Color.WHITE);

        ((MainActivity) getActivity()).actionBarTitle.setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).actionBarTitle.setTextColor(Color.rgb(0xF9, 0xA6, 0x1A));
        ((MainActivity) getActivity()).actionBarTitle.setText(getString(R.string.test_listen));
        ((MainActivity) getActivity()).actionBarTitleImage.setVisibility(View.INVISIBLE);
        ((MainActivity) getActivity()).actionBarIconImage.setVisibility(View.GONE);

        ((MainActivity) getActivity()).mToolbar.setNavigationIcon(R.drawable.ic_action_back_orange);

        // Runs after every view exists, because it may show NEXT_BUTTON and PREVIOUS_BUTTON by tag
        // and start the audio.
        initQuestion();

        // Hides the activity's mAdView while the soft keyboard is open and shows it again when it
        // closes, each time only if that view exists.
        new SoftKeyboardStateWatcher(this.rootView).
                addSoftKeyboardStateListener(new SoftKeyboardStateWatcher.SoftKeyboardStateListener() {

                    @Override
                    public void onSoftKeyboardOpened(int keyboardHeightInPx) {
                        if (((MainActivity) getActivity()).mAdView != null) {
                            ((MainActivity) getActivity()).mAdView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onSoftKeyboardClosed() {
                        if (((MainActivity) getActivity()).mAdView != null) {
                            ((MainActivity) getActivity()).mAdView.setVisibility(View.VISIBLE);
                        }
                    }
                });

        // The inflated view is returned, not the inner layout kept in this.rootView.
        return rootView;
    }

    /**
     * Adds the answer widgets for the child numbered pos (a child index; the question index is
     * read as this.pos) under that child's question view, restores any saved choice or text, and
     * tags the layout Answer_tag_<pos> so the next child can anchor to it. The type comes from
     * getDang_cau_hoi: 2 two dots, 5 three choices as text or images, 8 four choices, 11 a
     * one-line box with optional A–D lines above it, 14 a multi-line area. Returns the layout id
     * for the last child only, 0 otherwise.
     */
    public int addAnswerLayout(final Question ques, LayoutInflater inflater, final WebView question_webview, final TextView question_textview, int pos) {
        // The static preferences field is set here because every restore read below uses it.
        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        // parseInt throws NumberFormatException if the type is not a number; a number with no case
        // adds nothing and falls through to return 0.
        int dang_cau_hoi = Integer.parseInt(ques.getDang_cau_hoi());

        switch (dang_cau_hoi) {
            case 2: {
                // Inflated with a null parent, so the RelativeLayout params set below are the only
                // ones it has.
                View answer_layout = inflater.inflate(R.layout.true_false_pattern, null);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    answer_layout.setId(ViewUlti.generateViewId());
                } else {
                    answer_layout.setId(View.generateViewId());
                }

                RelativeLayout.LayoutParams answer_layout_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

                // The anchor is whichever view onCreateView added for this child, chosen with the
                // same src test.
                if (ques.getCau_hoi().contains("src")) {
                    answer_layout_params.addRule(RelativeLayout.BELOW, question_webview.getId());
                } else {
                    answer_layout_params.addRule(RelativeLayout.BELOW, question_textview.getId());
                }

                answer_layout.setLayoutParams(answer_layout_params);
                // This tag is what the next child and Next's lookups use to find the layout.
                answer_layout.setTag("Answer_tag_" + pos);

                final ImageView button_true = (ImageView) answer_layout.findViewById(R.id.true_dot_image);
                final ImageView button_false = (ImageView) answer_layout.findViewById(R.id.false_dot_image);

                // Touches are ignored once choice 1 is already selected. On release this dot
                // fills, the other empties and the child records 1, which checkAnswer and
                // savePressBack read later. ACTION_DOWN returns true so the release is delivered.
                button_true.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (ques.getSelected() == 1)
                            return false;

                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                return true;

                            case MotionEvent.ACTION_UP:
                                button_true.setImageResource(R.drawable.dot_fill);
                                button_false.setImageResource(R.drawable.dot_empty);
                                ques.setSelected(1);
                                break;

                            case MotionEvent.ACTION_CANCEL:
                                return false;
                        }
                        return true;
                    }
                });

                // The same for the second dot, which records 2.
                button_false.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (ques.getSelected() == 2)
                            return false;

                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                return true;

                            case MotionEvent.ACTION_UP:
                                button_true.setImageResource(R.drawable.dot_empty);
                                button_false.setImageResource(R.drawable.dot_fill);
                                ques.setSelected(2);
                                break;

                            case MotionEvent.ACTION_CANCEL:
                                return false;
                        }
                        return true;
                    }
                });

                // Added before the restore; the restore only changes drawables and the child's
                // selection.
                mainContent.addView(answer_layout);

                // Key format TEST_<id>_LISTEN_QUESTION_<question>_SELECT_<child>: test 7, question
                // 2, child 0 gives TEST_7_LISTEN_QUESTION_2_SELECT_0. The default -1 means nothing
                // saved, leaving both dots as in the layout and the child's selection untouched.
                int select = MySharePreferences.preferences.getInt("TEST_" + testID + "_LISTEN_QUESTION_" + this.pos + "_SELECT_" + pos, -1);

                if (select == 1) {
                    // Only the saved dot is set to dot_fill; the other keeps the layout's
                    // drawable.
                    button_true.setImageResource(R.drawable.dot_fill);
                    ques.setSelected(1);
                } else if (select == 2) {
                    button_false.setImageResource(R.drawable.dot_fill);
                    ques.setSelected(2);
                }

                // Only the last child's id is returned, as the anchor for Next and Previous.
                if (pos == listChildQuestions.size() - 1) {
                    return answer_layout.getId();
                }

                break;
            }

            case 5: {
                // Answer A alone decides the layout: if it contains .jpg, .png or .jpeg in
                // all-lower or all-upper case, all three answers are shown as images; other
                // spellings of the extension fall to the text layout.
                String a = ques.getAnswer_a();

                if (a.contains(".jpg") || a.contains(".JPG") || a.contains(".png") || a.contains(".PNG")
                        || a.contains(".jpeg") || a.contains(".JPEG")) {
                    // Three WebViews hold the image answers, each next to its own dot.
                    View answer_layout = inflater.inflate(R.layout.select_image_abc_pattern, null);

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        answer_layout.setId(ViewUlti.generateViewId());
                    } else {
                        answer_layout.setId(View.generateViewId());
                    }

                    RelativeLayout.LayoutParams answer_layout_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);

                    if (ques.getCau_hoi().contains("src")) {
                        answer_layout_params.addRule(RelativeLayout.BELOW, question_webview.getId());
                    } else {
                        answer_layout_params.addRule(RelativeLayout.BELOW, question_textview.getId());
                    }

                    answer_layout.setLayoutParams(answer_layout_params);
                    answer_layout.setTag("Answer_tag_" + pos);

                    final WebView answers_A = (WebView) answer_layout.findViewById(R.id.answer_A);
                    final WebView answers_B = (WebView) answer_layout.findViewById(R.id.answer_B);
                    final WebView answers_C = (WebView) answer_layout.findViewById(R.id.answer_C);

                    // Same scroll bar style, transparent background and font size as the child
                    // question WebViews.
                    answers_A.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                    answers_B.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                    answers_C.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

                    answers_A.setBackgroundColor(Color.TRANSPARENT);
                    answers_B.setBackgroundColor(Color.TRANSPARENT);
                    answers_C.setBackgroundColor(Color.TRANSPARENT);

                    answers_A.getSettings().setDefaultFontSize(20);
                    answers_B.getSettings().setDefaultFontSize(20);
                    answers_C.getSettings().setDefaultFontSize(20);

                    // Each answer view redraws once more 1000 after its page finishes, like the
                    // question views.
                    answers_A.setWebViewClient(new WebViewClient() {
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            answers_A.postInvalidateDelayed(1000);
                        }
                    });

                    answers_B.setWebViewClient(new WebViewClient() {
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            answers_B.postInvalidateDelayed(1000);
                        }
                    });

                    answers_C.setWebViewClient(new WebViewClient() {
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            answers_C.postInvalidateDelayed(1000);
                        }
                    });

                    String image_a = "";

                    if (SongUtilities.checkAudio(ques.getAnswer_a())) {
                        String full_path_a = "content://com.telvadex.hsk" + Environment.getExternalStorageDirectory() + "/" + "HSKPractice" + "/" + ques.getAnswer_a();
                        image_a = "<img src='" + full_path_a + "'/>";
                    } else {
                        image_a = "<img src='" + AnalyticsApplication.SERVER_URL + "images/" + ques.getAnswer_a() + "'/>";
                    }

                    String image_b = "";

                    if (SongUtilities.checkAudio(ques.getAnswer_b())) {
                        String full_path_b = "content://com.telvadex.hsk" + Environment.getExternalStorageDirectory() + "/" + "HSKPractice" + "/" + ques.getAnswer_b();
                        image_b = "<img src='" + full_path_b + "'/>";
                    } else {
                        image_b = "<img src='" + AnalyticsApplication.SERVER_URL + "images/" + ques.getAnswer_b() + "'/>";
                    }

                    String image_c = "";

                    if (SongUtilities.checkAudio(ques.getAnswer_c())) {
                        String full_path_c = "content://com.telvadex.hsk" + Environment.getExternalStorageDirectory() + "/" + "HSKPractice" + "/" + ques.getAnswer_c();
                        image_c = "<img src='" + full_path_c + "'/>";
                    } else {
                        image_c = "<img src='" + AnalyticsApplication.SERVER_URL + "images/" + ques.getAnswer_c() + "'/>";
                    }

                    // A bold letter is put before each image, e.g. <b>A. </b><img src='...'/>.
                    image_a = "<b>A. </b>" + image_a;
                    image_b = "<b>B. </b>" + image_b;
                    image_c = "<b>C. </b>" + image_c;

                    // Set html format sent to Webview
                    image_a = "<html><body style=\"background-color: transparent;\"><div align = \"justify\"><style>img{max-width: 100%; width:auto; height: auto;}</style>" + image_a + "</div></body></html>";
                    image_b = "<html><body style=\"background-color: transparent;\"><div align = \"justify\"><style>img{max-width: 100%; width:auto; height: auto;}</style>" + image_b + "</div></body></html>";
                    image_c = "<html><body style=\"background-color: transparent;\"><div align = \"justify\"><style>img{max-width: 100%; width:auto; height: auto;}</style>" + image_c + "</div></body></html>";

                    // Loaded with a null base URL, so the absolute addresses built above are what
                    // make the images load.
                    answers_A.loadDataWithBaseURL(null, String.format(" %s ", image_a), "text/html", "UTF-8", null);
                    answers_B.loadDataWithBaseURL(null, String.format(" %s ", image_b), "text/html", "UTF-8", null);
                    answers_C.loadDataWithBaseURL(null, String.format(" %s ", image_c), "text/html", "UTF-8", null);

                    // The dots, not the image views, take the touches.
                    final ImageView button_A = (ImageView) answer_layout.findViewById(R.id.answer_A_dot_image);
                    final ImageView button_B = (ImageView) answer_layout.findViewById(R.id.answer_B_dot_image);
                    final ImageView button_C = (ImageView) answer_layout.findViewById(R.id.answer_C_dot_image);

                    // The three dots work as one group: a release fills the touched dot, empties
                    // the others and stores 1, 2 or 3 in the child; touching the dot already
                    // selected is ignored.
                    button_A.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (ques.getSelected() == 1)
                                return false;

                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    return true;

                                case MotionEvent.ACTION_UP:
                                    button_A.setImageResource(R.drawable.dot_fill);
                                    button_B.setImageResource(R.drawable.dot_empty);
                                    button_C.setImageResource(R.drawable.dot_empty);
                                    ques.setSelected(1);
                                    break;

                                case MotionEvent.ACTION_CANCEL:
                                    return false;
                            }
                            return true;
                        }
                    });

                    button_B.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (ques.getSelected() == 2)
                                return false;

                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    return true;

                                case MotionEvent.ACTION_UP:
                                    button_A.setImageResource(R.drawable.dot_empty);
                                    button_B.setImageResource(R.drawable.dot_fill);
                                    button_C.setImageResource(R.drawable.dot_empty);
                                    ques.setSelected(2);
                                    break;

                                case MotionEvent.ACTION_CANCEL:
                                    return false;
                            }
                            return true;
                        }
                    });

                    button_C.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (ques.getSelected() == 3)
                                return false;

                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    return true;

                                case MotionEvent.ACTION_UP:
                                    button_A.setImageResource(R.drawable.dot_empty);
                                    button_B.setImageResource(R.drawable.dot_empty);
                                    button_C.setImageResource(R.drawable.dot_fill);
                                    ques.setSelected(3);
                                    break;

                                case MotionEvent.ACTION_CANCEL:
                                    return false;
                            }
                            return true;
                        }
                    });

                    // The saved choice 1–3 is restored on the matching dot; -1 leaves all dots as
                    // in the layout.
                    int select = MySharePreferences.preferences.getInt("TEST_" + testID + "_LISTEN_QUESTION_" + this.pos + "_SELECT_" + pos, -1);

                    if (select == 1) {
                        button_A.setImageResource(R.drawable.dot_fill);
                        ques.setSelected(1);
                    } else if (select == 2) {
                        button_B.setImageResource(R.drawable.dot_fill);
                        ques.setSelected(2);
                    } else if (select == 3) {
                        button_C.setImageResource(R.drawable.dot_fill);
                        ques.setSelected(3);
                    }

                    // Here the layout is added after the restore; the order makes no difference to
                    // what is shown.
                    mainContent.addView(answer_layout);

                    // Only the last child's id is returned.
                    if (pos == listChildQuestions.size() - 1) {
                        return answer_layout.getId();
                    }
                } else {
                    // Text answers: three TextViews labelled A, B and C, each with a dot.
                    View answer_layout = inflater.inflate(R.layout.select_abc_pattern, null);

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        answer_layout.setId(ViewUlti.generateViewId());
                    } else {
                        answer_layout.setId(View.generateViewId());
                    }

                    RelativeLayout.LayoutParams answer_layout_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);

                    if (ques.getCau_hoi().contains("src")) {
                        answer_layout_params.addRule(RelativeLayout.BELOW, question_webview.getId());
                    } else {
                        answer_layout_params.addRule(RelativeLayout.BELOW, question_textview.getId());
                    }

                    answer_layout.setLayoutParams(answer_layout_params);
                    answer_layout.setTag("Answer_tag_" + pos);

                    TextView answers_A = (TextView) answer_layout.findViewById(R.id.answer_A);
                    TextView answers_B = (TextView) answer_layout.findViewById(R.id.answer_B);
                    TextView answers_C = (TextView) answer_layout.findViewById(R.id.answer_C);

                    answers_A.setText("A. " + ques.getAnswer_a());
                    answers_B.setText("B. " + ques.getAnswer_b());
                    answers_C.setText("C. " + ques.getAnswer_c());

                    // When the child text contains src the three text lines are hidden and only
                    // the dots remain next to what the child's WebView shows.
                    if (ques.getCau_hoi().contains("src")) {
                        answers_A.setVisibility(View.GONE);
                        answers_B.setVisibility(View.GONE);
                        answers_C.setVisibility(View.GONE);
                    }

                    final ImageView button_A = (ImageView) answer_layout.findViewById(R.id.answer_A_dot_image);
                    final ImageView button_B = (ImageView) answer_layout.findViewById(R.id.answer_B_dot_image);
                    final ImageView button_C = (ImageView) answer_layout.findViewById(R.id.answer_C_dot_image);

                    // Same single-choice group as the image layout, storing 1, 2 or 3.
                    button_A.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (ques.getSelected() == 1)
                                return false;

                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    return true;

                                case MotionEvent.ACTION_UP:
                                    button_A.setImageResource(R.drawable.dot_fill);
                                    button_B.setImageResource(R.drawable.dot_empty);
                                    button_C.setImageResource(R.drawable.dot_empty);
                                    ques.setSelected(1);
                                    break;

                                case MotionEvent.ACTION_CANCEL:
                                    return false;
                            }
                            return true;
                        }
                    });

                    button_B.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (ques.getSelected() == 2)
                                return false;

                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    return true;

                                case MotionEvent.ACTION_UP:
                                    button_A.setImageResource(R.drawable.dot_empty);
                                    button_B.setImageResource(R.drawable.dot_fill);
                                    button_C.setImageResource(R.drawable.dot_empty);
                                    ques.setSelected(2);
                                    break;

                                case MotionEvent.ACTION_CANCEL:
                                    return false;
                            }
                            return true;
                        }
                    });

                    button_C.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (ques.getSelected() == 3)
                                return false;

                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    return true;

                                case MotionEvent.ACTION_UP:
                                    button_A.setImageResource(R.drawable.dot_empty);
                                    button_B.setImageResource(R.drawable.dot_empty);
                                    button_C.setImageResource(R.drawable.dot_fill);
                                    ques.setSelected(3);
                                    break;

                                case MotionEvent.ACTION_CANCEL:
                                    return false;
                            }
                            return true;
                        }
                    });

                    // Restore of the saved choice 1–3, as in the image layout.
                    int select = MySharePreferences.preferences.getInt("TEST_" + testID + "_LISTEN_QUESTION_" + this.pos + "_SELECT_" + pos, -1);

                    if (select == 1) {
                        button_A.setImageResource(R.drawable.dot_fill);
                        ques.setSelected(1);
                    } else if (select == 2) {
                        button_B.setImageResource(R.drawable.dot_fill);
                        ques.setSelected(2);
                    } else if (select == 3) {
                        button_C.setImageResource(R.drawable.dot_fill);
                        ques.setSelected(3);
                    }

                    mainContent.addView(answer_layout);

                    // Only the last child's id is returned.
                    if (pos == listChildQuestions.size() - 1) {
                        return answer_layout.getId();
                    }
                }

                break;
            }

            case 8: {
                // Four text choices A–D, each with a dot.
                View answer_layout = inflater.inflate(R.layout.select_abcd_pattern, null);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    answer_layout.setId(ViewUlti.generateViewId());
                } else {
                    answer_layout.setId(View.generateViewId());
                }

                RelativeLayout.LayoutParams answer_layout_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

                if (ques.getCau_hoi().contains("src")) {
                    answer_layout_params.addRule(RelativeLayout.BELOW, question_webview.getId());
                } else {
                    answer_layout_params.addRule(RelativeLayout.BELOW, question_textview.getId());
                }

                answer_layout.setLayoutParams(answer_layout_params);
                answer_layout.setTag("Answer_tag_" + pos);

                TextView answers_A = (TextView) answer_layout.findViewById(R.id.answer_A);
                TextView answers_B = (TextView) answer_layout.findViewById(R.id.answer_B);
                TextView answers_C = (TextView) answer_layout.findViewById(R.id.answer_C);
                TextView answers_D = (TextView) answer_layout.findViewById(R.id.answer_D);

                // Answers are shown as plain text with a letter label; no HTML is parsed here.
                answers_A.setText("A. " + ques.getAnswer_a());
                answers_B.setText("B. " + ques.getAnswer_b());
                answers_C.setText("C. " + ques.getAnswer_c());
                answers_D.setText("D. " + ques.getAnswer_d());

                final ImageView button_A1 = (ImageView) answer_layout.findViewById(R.id.answer_A_dot_image);
                final ImageView button_B1 = (ImageView) answer_layout.findViewById(R.id.answer_B_dot_image);
                final ImageView button_C1 = (ImageView) answer_layout.findViewById(R.id.answer_C_dot_image);
                final ImageView button_D1 = (ImageView) answer_layout.findViewById(R.id.answer_D_dot_image);

                // A release fills the touched dot, empties the other three and stores 1–4 in the
                // child; touching the selected dot is ignored.
                button_A1.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (ques.getSelected() == 1)
                            return false;

                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                return true;

                            case MotionEvent.ACTION_UP:
                                button_A1.setImageResource(R.drawable.dot_fill);
                                button_B1.setImageResource(R.drawable.dot_empty);
                                button_C1.setImageResource(R.drawable.dot_empty);
                                button_D1.setImageResource(R.drawable.dot_empty);
                                ques.setSelected(1);
                                break;

                            case MotionEvent.ACTION_CANCEL:
                                return false;
                        }
                        return true;
                    }
                });

                button_B1.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (ques.getSelected() == 2)
                            return false;

                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                return true;

                            case MotionEvent.ACTION_UP:
                                button_A1.setImageResource(R.drawable.dot_empty);
                                button_B1.setImageResource(R.drawable.dot_fill);
                                button_C1.setImageResource(R.drawable.dot_empty);
                                button_D1.setImageResource(R.drawable.dot_empty);
                                ques.setSelected(2);
                                break;

                            case MotionEvent.ACTION_CANCEL:
                                return false;
                        }
                        return true;
                    }
                });

                button_C1.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (ques.getSelected() == 3)
                            return false;

                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                return true;

                            case MotionEvent.ACTION_UP:
                                button_A1.setImageResource(R.drawable.dot_empty);
                                button_B1.setImageResource(R.drawable.dot_empty);
                                button_C1.setImageResource(R.drawable.dot_fill);
                                button_D1.setImageResource(R.drawable.dot_empty);
                                ques.setSelected(3);
                                break;

                            case MotionEvent.ACTION_CANCEL:
                                return false;
                        }
                        return true;
                    }
                });

                button_D1.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (ques.getSelected() == 4)
                            return false;

                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                return true;

                            case MotionEvent.ACTION_UP:
                                button_A1.setImageResource(R.drawable.dot_empty);
                                button_B1.setImageResource(R.drawable.dot_empty);
                                button_C1.setImageResource(R.drawable.dot_empty);
                                button_D1.setImageResource(R.drawable.dot_fill);
                                ques.setSelected(4);
                                break;

                            case MotionEvent.ACTION_CANCEL:
                                return false;
                        }
                        return true;
                    }
                });

                mainContent.addView(answer_layout);

                // The saved choice 1–4 is restored; -1 leaves all dots as in the layout.
                int select = MySharePreferences.preferences.getInt("TEST_" + testID + "_LISTEN_QUESTION_" + this.pos + "_SELECT_" + pos, -1);

                if (select == 1) {
                    button_A1.setImageResource(R.drawable.dot_fill);
                    ques.setSelected(1);
                } else if (select == 2) {
                    button_B1.setImageResource(R.drawable.dot_fill);
                    ques.setSelected(2);
                } else if (select == 3) {
                    button_C1.setImageResource(R.drawable.dot_fill);
                    ques.setSelected(3);
                } else if (select == 4) {
                    button_D1.setImageResource(R.drawable.dot_fill);
                    ques.setSelected(4);
                }

                // Only the last child's id is returned.
                if (pos == listChildQuestions.size() - 1) {
                    return answer_layout.getId();
                }

                break;
            }

            // The A–D lines are plain TextViews, built only when answer A is non-empty; B, C and D
            // are each skipped when null or empty, and each line goes under the nearest line above
            // it that exists. Example: A and C present, B empty: C goes under A, and the text box
            // under C.
            case 11: {
                TextView answer_A = null;
                TextView answer_B = null;
                TextView answer_C = null;
                TextView answer_D = null;

                // With no answer A, no lines are built at all, even if B, C or D have text.
                if (ques.getAnswer_a() != null && !ques.getAnswer_a().equals("")) {
                    int padding = (int) ScreenUlti.getPx(getActivity(), 10);

                    answer_A = new TextView(getActivity());
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        answer_A.setId(ViewUlti.generateViewId());
                    } else {
                        answer_A.setId(View.generateViewId());
                    }

                    RelativeLayout.LayoutParams answer_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);

                    if (ques.getCau_hoi().contains("src")) {
                        answer_params.addRule(RelativeLayout.BELOW, question_webview.getId());
                    } else {
                        answer_params.addRule(RelativeLayout.BELOW, question_textview.getId());
                    }

                    answer_A.setLayoutParams(answer_params);
                    answer_A.setPadding(padding, padding, padding, padding);
                    answer_A.setTextColor(Color.BLACK);

                    answer_A.setText("A. " + ques.getAnswer_a());

                    mainContent.addView(answer_A);

                    if (ques.getAnswer_b() != null && !ques.getAnswer_b().equals("")) {
                        answer_B = new TextView(getActivity());
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            answer_B.setId(ViewUlti.generateViewId());
                        } else {
                            answer_B.setId(View.generateViewId());
                        }

                        answer_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);

                        answer_params.addRule(RelativeLayout.BELOW, answer_A.getId());

                        answer_B.setLayoutParams(answer_params);
                        answer_B.setPadding(padding, padding, padding, padding);
                        answer_B.setTextColor(Color.BLACK);

                        answer_B.setText("B. " + ques.getAnswer_b());

                        mainContent.addView(answer_B);
                    }

                    if (ques.getAnswer_c() != null && !ques.getAnswer_c().equals("")) {
                        answer_C = new TextView(getActivity());
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            answer_C.setId(ViewUlti.generateViewId());
                        } else {
                            answer_C.setId(View.generateViewId());
                        }

                        answer_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);

                        if (answer_B != null) {
                            answer_params.addRule(RelativeLayout.BELOW, answer_B.getId());
                        } else {
                            answer_params.addRule(RelativeLayout.BELOW, answer_A.getId());
                        }

                        answer_C.setLayoutParams(answer_params);
                        answer_C.setPadding(padding, padding, padding, padding);
                        answer_C.setTextColor(Color.BLACK);

                        answer_C.setText("C. " + ques.getAnswer_c());

                        mainContent.addView(answer_C);
                    }

                    if (ques.getAnswer_d() != null && !ques.getAnswer_d().equals("")) {
                        answer_D = new TextView(getActivity());
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            answer_D.setId(ViewUlti.generateViewId());
                        } else {
                            answer_D.setId(View.generateViewId());
                        }

                        answer_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);

                        if (answer_C != null) {
                            answer_params.addRule(RelativeLayout.BELOW, answer_C.getId());
                        } else if (answer_B != null) {
                            answer_params.addRule(RelativeLayout.BELOW, answer_B.getId());
                        } else {
                            answer_params.addRule(RelativeLayout.BELOW, answer_A.getId());
                        }

                        answer_D.setLayoutParams(answer_params);
                        answer_D.setPadding(padding, padding, padding, padding);
                        answer_D.setTextColor(Color.BLACK);

                        answer_D.setText("D. " + ques.getAnswer_d());

                        mainContent.addView(answer_D);
                    }
                }

                // The text box follows the last line built, or the child's question view when
                // there are none.
                View answer_layout = inflater.inflate(R.layout.textbox_pattern, null);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    answer_layout.setId(ViewUlti.generateViewId());
                } else {
                    answer_layout.setId(View.generateViewId());
                }

                RelativeLayout.LayoutParams answer_layout_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

                if (answer_A != null) {
                    if (answer_D != null) {
                        answer_layout_params.addRule(RelativeLayout.BELOW, answer_D.getId());
                    } else if (answer_C != null) {
                        answer_layout_params.addRule(RelativeLayout.BELOW, answer_C.getId());
                    } else if (answer_B != null) {
                        answer_layout_params.addRule(RelativeLayout.BELOW, answer_B.getId());
                    } else {
                        answer_layout_params.addRule(RelativeLayout.BELOW, answer_A.getId());
                    }
                } else {
                    if (ques.getCau_hoi().contains("src")) {
                        answer_layout_params.addRule(RelativeLayout.BELOW, question_webview.getId());
                    } else {
                        answer_layout_params.addRule(RelativeLayout.BELOW, question_textview.getId());
                    }
                }

                answer_layout.setLayoutParams(answer_layout_params);
                answer_layout.setTag("Answer_tag_" + pos);

                // The box keeps whatever the user types; nothing is checked until Next or
                // finishAndShowScore.
                EditText text_view = (EditText) answer_layout.findViewById(R.id.text_box);

                // Textbox_<pos> is how checkAnswer and savePressBack find this box; the child
                // index keeps the tag unique on the screen.
                text_view.setTag("Textbox_" + pos);

                // The saved raw text is restored; with nothing saved the box starts empty.
                String text_answer = MySharePreferences.preferences.getString("TEST_" + testID + "_LISTEN_QUESTION_" + this.pos + "_TEXTBOX_" + pos, "");
                text_view.setText(text_answer);

                mainContent.addView(answer_layout);

                // Only the last child's id is returned.
                if (pos == listChildQuestions.size() - 1) {
                    return answer_layout.getId();
                }

                break;
            }

            case 14: {
                // A multi-line text area, placed directly under the child's question view.
                View answer_layout = inflater.inflate(R.layout.textarea_pattern, null);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    answer_layout.setId(ViewUlti.generateViewId());
                } else {
                    answer_layout.setId(View.generateViewId());
                }

                RelativeLayout.LayoutParams answer_layout_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

                if (ques.getCau_hoi().contains("src")) {
                    answer_layout_params.addRule(RelativeLayout.BELOW, question_webview.getId());
                } else {
                    answer_layout_params.addRule(RelativeLayout.BELOW, question_textview.getId());
                }

                answer_layout.setLayoutParams(answer_layout_params);
                answer_layout.setTag("Answer_tag_" + pos);

                EditText text_view = (EditText) answer_layout.findViewById(R.id.text_area);

                // TextArea_<pos> is how checkAnswer and savePressBack find this area.
                text_view.setTag("TextArea_" + pos);

                // The saved raw text is restored under the TEXTAREA_ key; empty when nothing is
                // saved.
                String text_answer = MySharePreferences.preferences.getString("TEST_" + testID + "_LISTEN_QUESTION_" + this.pos + "_TEXTAREA_" + pos, "");
                text_view.setText(text_answer);

                mainContent.addView(answer_layout);

                // Only the last child's id is returned.
                if (pos == listChildQuestions.size() - 1) {
                    return answer_layout.getId();
                }

                break;
            }
        }

        // Reached for every child but the last, and for any type without a case.
        return 0;
    }

    /**
     * Scores every child of the current question and keeps the running total
     * TEST_<id>_LISTEN_RIGHT_ANSWER in step with answer changes. A correct answer adds 1 and sets
     * ADDED_<i> only when ADDED_<i> is not set yet. A wrong answer subtracts 1 only when ADDED_<i>
     * is set, then clears it. An answer graded as before changes nothing.
     * Example: correct on the first Next gives +1 and ADDED = 1; changed to wrong later gives -1
     * and ADDED = 0; pressing Next again unchanged gives 0.
     */
    public void checkAnswer(Question ques) {
        // Only the given child's type is read; every child of this question is graded with that
        // type, so a question's children are treated as one type.
        int dang_cau_hoi = Integer.parseInt(ques.getDang_cau_hoi());

        // Number of children answered right in this call; the per-question flag at the end
        // compares it with the child count.
        int right_answer = 0;

        switch (dang_cau_hoi) {
            case 2: {
                for (int i = 0; i < listChildQuestions.size(); i++) {
                    String dap_an = listChildQuestions.get(i).getDap_an();
                    boolean check;

                    // Type 2: key A needs selection 1 and key B selection 2; any other key is
                    // never right, and a child with neither selection counts as wrong.
                    if (dap_an.equals("A")) {
                        check = listChildQuestions.get(i).getSelected() == 1;
                    } else {
                        check = dap_an.equals("B") && listChildQuestions.get(i).getSelected() == 2;
                    }

                    if (check) {
                        right_answer++;

                        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                        MySharePreferences.editor = MySharePreferences.preferences.edit();

                        // Counted only while ADDED_<i> shows the child is not counted yet, so
                        // whatever Previous saved in between, a right answer counts once.
                        if (MySharePreferences.preferences.getInt("TEST_" + testID + "_LISTEN_QUESTION_" + pos + "_ADDED_" + i, 0) != 1) {
                            int number_of_right_answer = MySharePreferences.preferences.getInt("TEST_" + testID + "_LISTEN_RIGHT_ANSWER", 0);
                            number_of_right_answer += 1;
                            MySharePreferences.editor.putInt("TEST_" + testID + "_LISTEN_RIGHT_ANSWER", number_of_right_answer);

                            MySharePreferences.editor.putInt("TEST_" + testID + "_LISTEN_QUESTION_" + pos + "_ADDED_" + i, 1);
                        }

                        // The current choice is saved either way, so addAnswerLayout restores what
                        // the user has now.
                        MySharePreferences.editor.putInt("TEST_" + testID + "_LISTEN_QUESTION_" + pos + "_SELECT_" + i, listChildQuestions.get(i).getSelected());
                        MySharePreferences.editor.commit();
                    } else {
                        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                        MySharePreferences.editor = MySharePreferences.preferences.edit();

                        // Wrong: the total drops only when this child had been counted; with ADDED
                        // 0 it stays, so the total never goes below what was counted.
                        int ques_added = MySharePreferences.preferences.getInt("TEST_" + testID + "_LISTEN_QUESTION_" + pos + "_ADDED_" + i, 0);
                        if (ques_added == 1) {
                            int number_of_right_answer = MySharePreferences.preferences.getInt("TEST_" + testID + "_LISTEN_RIGHT_ANSWER", 0);
                            number_of_right_answer -= 1;
                            MySharePreferences.editor.putInt("TEST_" + testID + "_LISTEN_RIGHT_ANSWER", number_of_right_answer);

                            MySharePreferences.editor.putInt("TEST_" + testID + "_LISTEN_QUESTION_" + pos + "_ADDED_" + i, 0);
                        }

                        // The choice is stored even when wrong, so a later visit shows it.
                        MySharePreferences.editor.putInt("TEST_" + testID + "_LISTEN_QUESTION_" + pos + "_SELECT_" + i, listChildQuestions.get(i).getSelected());
                        MySharePreferences.editor.commit();
                    }
                }

                break;
            }

            case 5: {
                for (int i = 0; i < listChildQuestions.size(); i++) {
                    String dap_an = listChildQuestions.get(i).getDap_an();
                    boolean check;

                    // Type 5: keys A, B and C need selections 1, 2 and 3; any other key is never
                    // right.
                    if (dap_an.equals("A")) {
                        check = listChildQuestions.get(i).getSelected() == 1;
                    } else if (dap_an.equals("B")) {
                        check = listChildQuestions.get(i).getSelected() == 2;
                    } else {
                        check = dap_an.equals("C") && listChildQuestions.get(i).getSelected() == 3;
                    }

                    if (check) {
                        right_answer++;

                        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                        MySharePreferences.editor = MySharePreferences.preferences.edit();

                        // The same count-once rule as type 2.
                        if (MySharePreferences.preferences.getInt("TEST_" + testID + "_LISTEN_QUESTION_" + pos + "_ADDED_" + i, 0) != 1) {
                            int number_of_right_answer = MySharePreferences.preferences.getInt("TEST_" + testID + "_LISTEN_RIGHT_ANSWER", 0);
                            number_of_right_answer += 1;
                            MySharePreferences.editor.putInt("TEST_" + testID + "_LISTEN_RIGHT_ANSWER", number_of_right_answer);

                            MySharePreferences.editor.putInt("TEST_" + testID + "_LISTEN_QUESTION_" + pos + "_ADDED_" + i, 1);
                        }

                        MySharePreferences.editor.putInt("TEST_" + testID + "_LISTEN_QUESTION_" + pos + "_SELECT_" + i, listChildQuestions.get(i).getSelected());
                        MySharePreferences.editor.commit();
                    } else {
                        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                        MySharePreferences.editor = MySharePreferences.preferences.edit();

                        // The same undo rule as type 2 when an answer turns wrong.
                        int ques_added = MySharePreferences.preferences.getInt("TEST_" + testID + "_LISTEN_QUESTION_" + pos + "_ADDED_" + i, 0);
                        if (ques_added == 1) {
                            int number_of_right_answer = MySharePreferences.preferences.getInt("TEST_" + testID + "_LISTEN_RIGHT_ANSWER", 0);
                            number_of_right_answer -= 1;
                            MySharePreferences.editor.putInt("TEST_" + testID + "_LISTEN_RIGHT_ANSWER", number_of_right_answer);

                            MySharePreferences.editor.putInt("TEST_" + testID + "_LISTEN_QUESTION_" + pos + "_ADDED_" + i, 0);
                        }

                        MySharePreferences.editor.putInt("TEST_" + testID + "_LISTEN_QUESTION_" + pos + "_SELECT_" + i, listChildQuestions.get(i).getSelected());
                        MySharePreferences.editor.commit();
                    }
                }

                break;
            }

            case 8: {
                for (int i = 0; i < listChildQuestions.size(); i++) {
                    String dap_an = listChildQuestions.get(i).getDap_an();
                    boolean check;
                    // Type 8: keys A–D need selections 1–4; any other key is never right.
                    if (dap_an.equals("A")) {
                        check = listChildQuestions.get(i).getSelected() == 1;
                    } else if (dap_an.equals("B")) {
                        check = listChildQuestions.get(i).getSelected() == 2;
                    } else if (dap_an.equals("C")) {
                        check = listChildQuestions.get(i).getSelected() == 3;
                    } else {
                        check = dap_an.equals("D") && listChildQuestions.get(i).getSelected() == 4;
                    }

                    if (check) {
                        right_answer++;

                        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                        MySharePreferences.editor = MySharePreferences.preferences.edit();

                        // The same count-once rule.
                        if (MySharePreferences.preferences.getInt("TEST_" + testID + "_LISTEN_QUESTION_" + pos + "_ADDED_" + i, 0) != 1) {
                            int number_of_right_answer = MySharePreferences.preferences.getInt("TEST_" + testID + "_LISTEN_RIGHT_ANSWER", 0);
                            number_of_right_answer += 1;
                            MySharePreferences.editor.putInt("TEST_" + testID + "_LISTEN_RIGHT_ANSWER", number_of_right_answer);

                            MySharePreferences.editor.putInt("TEST_" + testID + "_LISTEN_QUESTION_" + pos + "_ADDED_" + i, 1);
                        }

                        MySharePreferences.editor.putInt("TEST_" + testID + "_LISTEN_QUESTION_" + pos + "_SELECT_" + i, listChildQuestions.get(i).getSelected());
                        MySharePreferences.editor.commit();
                    } else {
                        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                        MySharePreferences.editor = MySharePreferences.preferences.edit();

                        // The same undo rule.
                        int ques_added = MySharePreferences.preferences.getInt("TEST_" + testID + "_LISTEN_QUESTION_" + pos + "_ADDED_" + i, 0);
                        if (ques_added == 1) {
                            int number_of_right_answer = MySharePreferences.preferences.getInt("TEST_" + testID + "_LISTEN_RIGHT_ANSWER", 0);
                            number_of_right_answer -= 1;
                            MySharePreferences.editor.putInt("TEST_" + testID + "_LISTEN_RIGHT_ANSWER", number_of_right_answer);

                            MySharePreferences.editor.putInt("TEST_" + testID + "_LISTEN_QUESTION_" + pos + "_ADDED_" + i, 0);
                        }

                        MySharePreferences.editor.putInt("TEST_" + testID + "_LISTEN_QUESTION_" + pos + "_SELECT_" + i, listChildQuestions.get(i).getSelected());
                        MySharePreferences.editor.commit();
                    }
                }

                break;
            }

            case 11: {
                for (int i = 0; i < listChildQuestions.size(); i++) {
                    String dap_an = listChildQuestions.get(i).getDap_an();
                    // Text answers match after lower-casing and trimming both sides: key " Abc "
                    // matches typed "abc "; inner spaces and punctuation must match exactly.
                    dap_an = dap_an.toLowerCase().trim();

                    // The box is found by the tag addAnswerLayout gave it; the raw typed text, not
                    // the lowered one, is what gets stored.
                    EditText text_view = (EditText) mainContent.findViewWithTag("Textbox_" + i);
                    String user_answer = text_view.getText().toString();
                    user_answer = user_answer.toLowerCase().trim();

                    if (user_answer.equals(dap_an)) {
                        right_answer++;

                        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                        MySharePreferences.editor = MySharePreferences.preferences.edit();

                        // The same count-once rule as the choice types.
                        if (MySharePreferences.preferences.getInt("TEST_" + testID + "_LISTEN_QUESTION_" + pos + "_ADDED_" + i, 0) != 1) {
                            int number_of_right_answer = MySharePreferences.preferences.getInt("TEST_" + testID + "_LISTEN_RIGHT_ANSWER", 0);
                            number_of_right_answer += 1;
                            MySharePreferences.editor.putInt("TEST_" + testID + "_LISTEN_RIGHT_ANSWER", number_of_right_answer);

                            MySharePreferences.editor.putInt("TEST_" + testID + "_LISTEN_QUESTION_" + pos + "_ADDED_" + i, 1);
                        }

                        // Stored whether right or wrong, so the box is refilled on the next visit.
                        MySharePreferences.editor.putString("TEST_" + testID + "_LISTEN_QUESTION_" + pos + "_TEXTBOX_" + i, text_view.getText().toString());
                        MySharePreferences.editor.commit();
                    } else {
                        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                        MySharePreferences.editor = MySharePreferences.preferences.edit();

                        // The same undo rule.
                        int ques_added = MySharePreferences.preferences.getInt("TEST_" + testID + "_LISTEN_QUESTION_" + pos + "_ADDED_" + i, 0);
                        if (ques_added == 1) {
                            int number_of_right_answer = MySharePreferences.preferences.getInt("TEST_" + testID + "_LISTEN_RIGHT_ANSWER", 0);
                            number_of_right_answer -= 1;
                            MySharePreferences.editor.putInt("TEST_" + testID + "_LISTEN_RIGHT_ANSWER", number_of_right_answer);

                            MySharePreferences.editor.putInt("TEST_" + testID + "_LISTEN_QUESTION_" + pos + "_ADDED_" + i, 0);
                        }

                        MySharePreferences.editor.putString("TEST_" + testID + "_LISTEN_QUESTION_" + pos + "_TEXTBOX_" + i, text_view.getText().toString());
                        MySharePreferences.editor.commit();
                    }
                }

                break;
            }

            case 14: {
                for (int i = 0; i < listChildQuestions.size(); i++) {
                    String dap_an = listChildQuestions.get(i).getDap_an();
                    // Same lower-case and trim matching as the text box, against the text area
                    // tagged TextArea_<i>.
                    dap_an = dap_an.toLowerCase().trim();

                    EditText text_view = (EditText) mainContent.findViewWithTag("TextArea_" + i);
                    String user_answer = text_view.getText().toString();
                    user_answer = user_answer.toLowerCase().trim();

                    if (user_answer.equals(dap_an)) {
                        right_answer++;
                        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                        MySharePreferences.editor = MySharePreferences.preferences.edit();

                        // The same count-once rule.
                        if (MySharePreferences.preferences.getInt("TEST_" + testID + "_LISTEN_QUESTION_" + pos + "_ADDED_" + i, 0) != 1) {
                            int number_of_right_answer = MySharePreferences.preferences.getInt("TEST_" + testID + "_LISTEN_RIGHT_ANSWER", 0);
                            number_of_right_answer += 1;
                            MySharePreferences.editor.putInt("TEST_" + testID + "_LISTEN_RIGHT_ANSWER", number_of_right_answer);

                            MySharePreferences.editor.putInt("TEST_" + testID + "_LISTEN_QUESTION_" + pos + "_ADDED_" + i, 1);
                        }

                        MySharePreferences.editor.putString("TEST_" + testID + "_LISTEN_QUESTION_" + pos + "_TEXTAREA_" + i, text_view.getText().toString());
                        MySharePreferences.editor.commit();
                    } else {
                        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                        MySharePreferences.editor = MySharePreferences.preferences.edit();

                        // The same undo rule.
                        int ques_added = MySharePreferences.preferences.getInt("TEST_" + testID + "_LISTEN_QUESTION_" + pos + "_ADDED_" + i, 0);
                        if (ques_added == 1) {
                            int number_of_right_answer = MySharePreferences.preferences.getInt("TEST_" + testID + "_LISTEN_RIGHT_ANSWER", 0);
                            number_of_right_answer -= 1;
                            MySharePreferences.editor.putInt("TEST_" + testID + "_LISTEN_RIGHT_ANSWER", number_of_right_answer);

                            MySharePreferences.editor.putInt("TEST_" + testID + "_LISTEN_QUESTION_" + pos + "_ADDED_" + i, 0);
                        }

                        MySharePreferences.editor.putString("TEST_" + testID + "_LISTEN_QUESTION_" + pos + "_TEXTAREA_" + i, text_view.getText().toString());
                        MySharePreferences.editor.commit();
                    }
                }

                break;
            }
        }

        // The question is flagged 1 only when every child is correct, else 0. A question with no
        // children is flagged too, since 0 equals 0.
        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        MySharePreferences.editor = MySharePreferences.preferences.edit();

        // Example: three children with three right store 1; with two right, 0.
        MySharePreferences.editor.putInt("TEST_" + testID + "_LISTEN_QUESTION_" + pos, right_answer == listChildQuestions.size() ? 1 : 0);
        MySharePreferences.editor.commit();
    }

    /**
     * Stores the current choice or typed text of every child under the SELECT_, TEXTBOX_ or
     * TEXTAREA_ keys for this question and leaves the scores and ADDED flags alone. The type comes
     * from the question itself, whereas checkAnswer takes it from a child. Types with no case
     * store nothing.
     */
    public void savePressBack() {
        int dang_cau_hoi = Integer.parseInt(question.getDang_cau_hoi());

        switch (dang_cau_hoi) {
            case 2: {
                MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                // One editor serves the whole loop; each commit writes every edit made so far, so
                // the last one holds them all.
                MySharePreferences.editor = MySharePreferences.preferences.edit();

                for (int i = 0; i < listChildQuestions.size(); i++) {
                    // Stores the selection exactly as held by the child, so addAnswerLayout
                    // restores the same dot.
                    MySharePreferences.editor.putInt("TEST_" + testID + "_LISTEN_QUESTION_" + pos + "_SELECT_" + i, listChildQuestions.get(i).getSelected());
                    MySharePreferences.editor.commit();
                }

                break;
            }

            case 5: {
                MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                MySharePreferences.editor = MySharePreferences.preferences.edit();

                for (int i = 0; i < listChildQuestions.size(); i++) {
                    MySharePreferences.editor.putInt("TEST_" + testID + "_LISTEN_QUESTION_" + pos + "_SELECT_" + i, listChildQuestions.get(i).getSelected());
                    MySharePreferences.editor.commit();
                }

                break;
            }

            case 8: {
                MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                MySharePreferences.editor = MySharePreferences.preferences.edit();

                for (int i = 0; i < listChildQuestions.size(); i++) {
                    MySharePreferences.editor.putInt("TEST_" + testID + "_LISTEN_QUESTION_" + pos + "_SELECT_" + i, listChildQuestions.get(i).getSelected());
                    MySharePreferences.editor.commit();
                }

                break;
            }

            case 11: {
                MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                MySharePreferences.editor = MySharePreferences.preferences.edit();

                for (int i = 0; i < listChildQuestions.size(); i++) {

                    // Boxes are found by their Textbox_<i> tags, so this must run while this
                    // fragment's views are still in mainContent.
                    EditText text_view = (EditText) mainContent.findViewWithTag("Textbox_" + i);

                    MySharePreferences.editor.putString("TEST_" + testID + "_LISTEN_QUESTION_" + pos + "_TEXTBOX_" + i, text_view.getText().toString());
                    MySharePreferences.editor.commit();
                }

                break;
            }

            case 14: {
                MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                MySharePreferences.editor = MySharePreferences.preferences.edit();

                for (int i = 0; i < listChildQuestions.size(); i++) {
                    // Text areas are found by their TextArea_<i> tags, under the same condition.
                    EditText text_view = (EditText) mainContent.findViewWithTag("TextArea_" + i);

                    MySharePreferences.editor.putString("TEST_" + testID + "_LISTEN_QUESTION_" + pos + "_TEXTAREA_" + i, text_view.getText().toString());
                    MySharePreferences.editor.commit();
                }

                break;
            }
        }
    }

    /**
     * The keyboard is hidden from whichever view holds focus; with no focused view there is no
     * window token to pass, so nothing is done.
     */
    public void hideSoftKeyboard() {
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Uses the shared main menu; onPrepareOptionsMenu then picks which items show on this screen.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_main, menu);
    }

    /**
     * Of the four items named here only action_none stays visible on this screen.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_setup).setVisible(false);

        menu.findItem(R.id.action_list).setVisible(false);

        menu.findItem(R.id.action_share).setVisible(false);

        menu.findItem(R.id.action_none).setVisible(true);
    }

    /**
     * action_settings and action_setup are taken with no action; the toolbar's home arrow opens
     * the save dialog through onBackPress.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_settings:
                return true;
            case R.id.action_setup:
                return true;

            case android.R.id.home:
                onBackPress();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Freezes the test (pause = 1, audio paused, timer off) and offers to save and leave, finish
     * and score, or cancel.
     */
    public void onBackPress() {
        hideSoftKeyboard();

        // pause = 1 stops onPause, onResume and the runnables from restarting audio or timer while
        // the dialog is up.
        pause = 1;

        if (mp != null) {
            if (mp.isPlaying()) {
                mp.pause();
                volumeImage.setImageResource(R.drawable.sound_off);
            }
        }

        ((MainActivity) getActivity()).isCountTime = false;

        // Save goes through saveTestAndQuit, finish through finishAndShowScore.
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
                // Cancel restarts the audio only when it had been started, is not playing and has
                // not finished; the timer comes back only when audio had been started.
                if (mp != null) {
                    if (!mp.isPlaying() && played == 1) {
                        if (play_done == 0) {
                            mp.start();
                            volumeImage.setImageResource(R.drawable.sound_on);
                        }

                        ((MainActivity) getActivity()).isCountTime = true;
                    }
                }

                // pause is cleared in every cancel case, so the runnables and lifecycle callbacks
                // work normally again.
                pause = 0;
            }
        }).
                show(getActivity().getSupportFragmentManager(), "Dialog Save");
    }

    /**
     * Goes back to TestFragment for the current level through showQuangCaoFull with mode 2, the
     * same mode Previous uses.
     */
    public void onBack() {
        TestFragment fragment = TestFragment.newInstance(MainActivity.current_level);
        ((MainActivity) getActivity()).showQuangCaoFull(fragment, 2);
    }

    /**
     * Saves the resumable state and leaves: the answers on screen (as Previous does), the SAVE
     * flag, the furthest question reached, the listening total and the remaining time.
     */
    public void saveTestAndQuit() {
        // Runs first, while the answer views are still in mainContent.
        savePressBack();
        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        MySharePreferences.editor = MySharePreferences.preferences.edit();

        MySharePreferences.editor.putInt("TEST_" + testID + "_SAVE", 1);

        // Same furthest-question rule as Next: the stored position moves only forward.
        int part_1_current_ques = MySharePreferences.preferences.getInt("TEST_" + testID + "_PART_1_CURRENT_QUES", 0);

        if (pos > part_1_current_ques) {
            MySharePreferences.editor.putInt("TEST_" + testID + "_CURRENT_PART", 1);
            MySharePreferences.editor.putInt("TEST_" + testID + "_PART_1_CURRENT_QUES", pos);
        }

        // The number of listening questions is stored along with the position.
        MySharePreferences.editor.putInt("TEST_" + testID + "_PART_1_TOTAL_QUES", listQuestions.size());
        MySharePreferences.editor.putInt("TEST_" + testID + "_TIME_REMAIN", ((MainActivity) getActivity()).test_time);
        MySharePreferences.editor.commit();

        GoogleAnalytic.sendActiontracker(MainActivity.mTracker, "Test Screen", "Press Button", "Save Test And Quit");

        // finish = 1 stops a pending startTest run from starting the timer again.
        finish = 1;

        ((MainActivity) getActivity()).stopTest();

        // Leaves through onBack after the test is stopped on the activity.
        onBack();
    }

    /**
     * Grades the question on screen as Next does, marks the test finished and unlocked, turns the
     * stored right-answer counts into points for the test's level, and shows the score dialog.
     */
    public void finishAndShowScore() {
        // The last child only supplies the type; all children of the question on screen are
        // graded, so it counts even without a Next press. It needs at least one child, since
        // get(size - 1) throws IndexOutOfBoundsException on an empty list.
        checkAnswer(listChildQuestions.get(listChildQuestions.size() - 1));
        // Stops a pending startTest from restarting the timer behind the score dialog.
        finish = 1;
        ((MainActivity) getActivity()).isCountTime = false;

        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        MySharePreferences.editor = MySharePreferences.preferences.edit();

        // Reading's count is whatever the reading part stored, 0 if it was never reached.
        int listen_right_answer = MySharePreferences.preferences.getInt("TEST_" + testID + "_LISTEN_RIGHT_ANSWER", 0);
        int read_right_answer = MySharePreferences.preferences.getInt("TEST_" + testID + "_READ_RIGHT_ANSWER", 0);

        // FINISH and UNLOCK are both set to 1 before the score is shown.
        MySharePreferences.editor.putInt("TEST_" + testID + "_FINISH", 1);
        MySharePreferences.editor.putInt("TEST_" + testID + "_UNLOCK", 1);
        MySharePreferences.editor.commit();

        int listen_right_total = 0;
        int read_right_total = 0;
        // The writing score is read as stored and added without scaling.
        int write_right_total = MySharePreferences.preferences.getInt("TEST_" + testID + "_WRITE_RIGHT_TOTAL_SCORE", 0);

        int level_of_test = MySharePreferences.getLevelOfTest(getActivity(), testID);

        // Each level multiplies the counts by its factor and the int cast truncates: level 2 with
        // 13 listening right gives (int)(13 * 2.86f) = 37; level 3 with 7 reading right gives
        // (int)(7 * 3.334f) = 23; level 1 with 20 right gives 100. Level 0 or a level outside 1–6
        // leaves both at 0.
        if (level_of_test > 0) {
            switch (level_of_test) {
                case 1: {
                    listen_right_total = listen_right_answer * 5;
                    read_right_total = read_right_answer * 5;
                    break;
                }

                case 2: {
                    listen_right_total = (int) (listen_right_answer * 2.86f);
                    read_right_total = read_right_answer * 4;
                    break;
                }

                case 3: {
                    listen_right_total = (int) (listen_right_answer * 2.5f);
                    read_right_total = (int) (read_right_answer * 3.334f);
                    break;
                }

                case 4: {
                    listen_right_total = (int) (listen_right_answer * 2.223f);
                    read_right_total = (int) (read_right_answer * 2.5f);
                    break;
                }

                case 5: {
                    listen_right_total = (int) (listen_right_answer * 2.223f);
                    read_right_total = (int) (read_right_answer * 2.223f);
                    break;
                }

                case 6: {
                    listen_right_total = listen_right_answer * 2;
                    read_right_total = read_right_answer * 2;
                    break;
                }
            }
        }

        // The total is the sum of the three parts; all values are passed as strings.
        ScoreReportDialogFragment.newInstance(
                (listen_right_total + read_right_total + write_right_total) + "",
                listen_right_total + "",
                read_right_total + "",
                write_right_total + "",
                new DialogCallBack() {
                    @Override
                    public void onDismiss() {
                        ((MainActivity) getActivity()).stopTest();
                        // Dismissing the score dialog stops the test and returns to TestFragment.
                        onBack();
                    }

                    @Override
                    public void onOk() {
                        // OK opens the answer report for this test on top.
                        AnswerReportDialogFragment.newInstance(testID, null).
                                show(getActivity().getSupportFragmentManager(), "Dialog_Answer");
                    }
                }
        ).
                show(getActivity().getSupportFragmentManager(), "Dialog Score");

        // One analytics event per scoring.
        GoogleAnalytic.sendActiontracker(MainActivity.mTracker, "Test Screen", "Press Button", "Finish And Show Score");
    }

    /**
     * Creates the player only when none exists, and always a new SongUtilities helper.
     */
    private void initMusic() {
        if (mp == null) {
            mp = new MediaPlayer();
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    // At the end of the audio the update loop stops, the bar shows 100 and
                    // play_done = 1 keeps onResume and the cancel callback from replaying it.
                    mHandler.removeCallbacks(mUpdateTimeTask);
                    songProgressBar.setProgress(100);
                    play_done = 1;
                    volumeImage.setImageResource(R.drawable.sound_off);
                }
            });
        }

        utils = new SongUtilities();
    }

    /**
     * Starts timer and audio for this fragment. With test_time 0 on the activity, a stored
     * TIME_REMAIN above 0 restarts the timer only when pos > 0; otherwise the display loop is
     * restarted. Then for pos > 0 the audio plays at once and test_time is reloaded from
     * TIME_REMAIN, unless the test is finished. For pos 0 a fresh test waits 3000 for startTest,
     * while a resumed one plays at once, shows the buttons and reloads the stored time.
     */
    public void initQuestion() {
        if (((MainActivity) getActivity()).test_time == 0) {
            MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
            int time = MySharePreferences.preferences.getInt("TEST_" + testID + "_TIME_REMAIN", 0);

            // A stored time of 0 means nothing was saved; the later steps decide what happens.
            if (time > 0) {
                if (pos > 0) {
                    ((MainActivity) getActivity()).test_time = time;
                    ((MainActivity) getActivity()).startTest();

                    // Remove then post, so only one display loop runs.
                    mHandler.removeCallbacks(displayTime);
                    mHandler.post(displayTime);
                }
            }
        } else {
            // The timer is already running on the activity; only the display loop is restarted for
            // the new time view.
            mHandler.removeCallbacks(displayTime);
            mHandler.post(displayTime);
        }

        // A finished test gets no audio and no restarted timer.
        if (pos > 0) {
            if (!((MainActivity) getActivity()).isFinishTest) {
                // played keeps a second playSong from resetting the audio.
                if (mp != null && question != null) {
                    if (played == 0) {
                        playSong(question.getAudio());
                        played = 1;
                    }
                }

                MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                // TIME_REMAIN was written by Next or Previous just before this fragment was built,
                // so the countdown goes on from there; with nothing stored it reads 0.
                int time = MySharePreferences.preferences.getInt("TEST_" + testID + "_TIME_REMAIN", 0);

                ((MainActivity) getActivity()).test_time = time;
                ((MainActivity) getActivity()).startTest();
            }
        } else {
            MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
            int part_1_current_ques = MySharePreferences.preferences.getInt("TEST_" + testID + "_PART_1_CURRENT_QUES", 0);

            // PART_1_CURRENT_QUES stays 0 until Next or a save has gone past question 0, so 0
            // means a fresh test: startTest sets the full time after 3000.
            if (part_1_current_ques == 0) {
                mHandler.postDelayed(startTest, 3000);
            } else {
                if (mp != null && question != null) {
                    if (played == 0) {
                        playSong(question.getAudio());
                        played = 1;
                    }
                }

                // A resumed test shows Next at once, since startTest will not run to show it.
                mainContent.findViewWithTag("NEXT_BUTTON").setVisibility(View.VISIBLE);

                if (pos > 0) {
                    mainContent.findViewWithTag("PREVIOUS_BUTTON").setVisibility(View.VISIBLE);
                }

                MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                // The resumed test goes on with the stored remaining time.
                int time = MySharePreferences.preferences.getInt("TEST_" + testID + "_TIME_REMAIN", 0);

                ((MainActivity) getActivity()).test_time = time;
                ((MainActivity) getActivity()).startTest();
            }
        }
    }

    /**
     * Resets the player, points it at the file in HSKPractice on external storage when
     * SongUtilities.checkAudio returns true for the name, else at SERVER_URL followed by audio/,
     * prepares it and starts the bar loop; the prepared listener starts playback and shows
     * sound_on. Errors from the data source or preparation are printed and swallowed, so the bar
     * loop does not start.
     */
    public void playSong(String audio) {
        try {
            // reset returns the player to its idle state, which setDataSource requires.
            mp.reset();

            if (SongUtilities.checkAudio(audio)) {
                File sdcard_path = new File(Environment.getExternalStorageDirectory().getPath(), "HSKPractice");

                if (!sdcard_path.exists()) {
                    if (sdcard_path.mkdir()) {
                        sdcard_path.mkdirs();
                    }
                }

                // Example: the name q1.mp3 gives <external storage>/HSKPractice/q1.mp3.
                File file = new File(sdcard_path + File.separator + audio);
                mp.setDataSource(file.getPath());
            } else {
                // Remote audio is read from SERVER_URL followed by audio/ and the name.
                mp.setDataSource(AnalyticsApplication.SERVER_URL + "audio/" + audio);
            }

            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                    volumeImage.setImageResource(R.drawable.sound_on);
                }
            });

            // prepare is the blocking form, so the bar is set up only after it returns without
            // throwing.
            mp.prepare();

            songProgressBar.setProgress(0);
            // Max 100 matches the 0–100 values mUpdateTimeTask writes.
            songProgressBar.setMax(100);
            updateProgressBar();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The first update runs after 100; the task then reposts itself.
     */
    public void updateProgressBar() {
        mHandler.postDelayed(mUpdateTimeTask, 100);
    }

    /**
     * Seeking is applied only when the touch ends, so changes during a drag do nothing.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops the update loop during a drag so it does not move the thumb under the finger.
        mHandler.removeCallbacks(mUpdateTimeTask);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The bar value is turned back into a position with SongUtilities, the player seeks there,
        // and the loop restarts.
        mHandler.removeCallbacks(mUpdateTimeTask);
        int totalDuration = mp.getDuration();
        int currentPosition = utils.progressToTimer(seekBar.getProgress(), totalDuration);

        mp.seekTo(currentPosition);

        updateProgressBar();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Skipped while a dialog holds the test, since that path has already paused audio and
        // timer.
        if (pause == 1)
            return;

        if (mp != null) {
            if (mp.isPlaying()) {
                // Only audio that was started and has not finished is paused, so onResume knows
                // what to restart.
                if (played == 1 && play_done == 0) {
                    mp.pause();
                    volumeImage.setImageResource(R.drawable.sound_off);
                }
            }
        }

        ((MainActivity) getActivity()).isCountTime = false;
        // onPause = 1 tells onResume to undo this and makes the runnables wait.
        onPause = 1;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Nothing is restarted while a dialog holds the test; its own callbacks handle that.
        if (pause == 1)
            return;

        // Only a pause made by onPause is undone: unfinished audio restarts and the timer turns
        // back on.
        if (onPause == 1) {
            if (mp != null) {
                if (!mp.isPlaying()) {
                    if (played == 1 && play_done == 0) {
                        mp.start();
                        volumeImage.setImageResource(R.drawable.sound_on);
                    }
                }
            }

            ((MainActivity) getActivity()).isCountTime = true;
            // Cleared so the waiting runnables go on.
            onPause = 0;
        }

        // The screen name is sent on every resume outside a dialog.
        GoogleAnalytic.sendScreenName(MainActivity.mTracker, "Test Screen");
    }

    @Override
    public void onDestroy() {
        // Releases the player and removes every queued task, so nothing runs against this fragment
        // after it is destroyed.
        super.onDestroy();

        if (mp != null) {
            // Only a playing player is stopped; one whose audio failed to load is only released.
            if (mp.isPlaying()) {
                mp.stop();
            }
            // release frees the player, and null makes the null checks elsewhere skip it.
            mp.release();
            mp = null;
        }

        // All four runnables are removed, including mUpdateTimeTask, which would call the released
        // player.
        if (mHandler != null) {
            mHandler.removeCallbacks(mUpdateTimeTask);
            mHandler.removeCallbacks(startTest);
            mHandler.removeCallbacks(displayTime);
            mHandler.removeCallbacks(checkInternetConnection);
        }

        // The keyboard is hidden so it does not stay over the next screen.
        hideSoftKeyboard();
    }
}

/*
 * Shows one item of a test's reading part, builds its question and answer views in code, grades
 * them, and keeps progress in the "MyPref" shared preferences under keys that start with "TEST_"
 * plus the test id. onCreateView loads the item at pos and its child questions, adds a header,
 * then for each child a question view and an answer widget from addAnswerLayout, each stacked
 * below the one before by view id or tag. Next, Submit and finishAndShowScore grade through
 * checkAnswer, while Previous and saveTestAndQuit store answers ungraded through savePressBack.
 * Navigation builds a new fragment and hands it to MainActivity.showQuangCaoFull instead of
 * redrawing this one. A 100 ms clock and a connectivity poll run on mHandler and share test_time,
 * isCountTime and isFinishTest with MainActivity.
 */
package com.telvadex.hsk.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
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
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * Fragment for a single reading item. Next and Previous build a fresh instance for the
 * neighbouring pos, so the fields below live only as long as one item is on screen. The pause and
 * onPause flags decide whether lifecycle calls and the connectivity poll may touch MainActivity's
 * isCountTime.
 */
public class TestReadingFragment extends Fragment {
    /**
     * Argument key under which newInstance stores the test id that onCreate reads back into
     * testID.
     */
    private static final String ARG_PARAM1 = "param1";
    /**
     * Argument key for the item position that onCreate reads back into pos.
     */
    private static final String ARG_PARAM2 = "param2";

    /**
     * Test id. Every preference key this class reads or writes starts with "TEST_" + testID, so an
     * id of "7" gives keys such as "TEST_7_READ_RIGHT_ANSWER".
     */
    private String testID;
    /**
     * Index of the shown item in listQuestions, and also part of per-item keys such as
     * "_READ_QUESTION_" + pos. Next and Previous change it just before they build the neighbouring
     * fragment, so any code that reads pos after that step sees the neighbour's index.
     */
    private int pos;

    /**
     * Root layout handed to SoftKeyboardStateWatcher, which reports when the keyboard opens and
     * closes.
     */
    RelativeLayout rootView;
    /**
     * Container for every view built in code. The tag lookups for "Answer_tag_", "Textbox_" and
     * "TextArea_" search only inside it, so those views must be added here.
     */
    RelativeLayout mainContent;
    /**
     * Clock label that displayTime redraws from MainActivity.test_time.
     */
    TextView timeTitle;

    /**
     * Set to 1 by saveTestAndQuit and finishAndShowScore once the test is left from this screen.
     */
    int finish = 0;
    /**
     * Set to 1 by onPause when it stops the clock, and cleared by onResume. onResume restarts the
     * clock only when this flag shows that onPause stopped it.
     */
    int onPause = 0;
    /**
     * Hold flag. While it is 1, onPause and onResume leave isCountTime alone, and the connectivity
     * poll keeps waiting instead of showing its dialog. onBackPress, the poll and Submit set it;
     * only the cancel button of the save dialog clears it.
     */
    int pause = 0;

    /**
     * Item at pos in listQuestions. Its cau_hoi fills the header, its id selects the children, and
     * savePressBack reads its type.
     */
    Question question;

    /**
     * Reading items of the test, filled through MySharePreferences.getTestReading. Its size tells
     * Next whether another item follows, and saveTestAndQuit stores that size.
     */
    ArrayList<Question> listQuestions = new ArrayList<>();
    /**
     * Child questions of the item. A child's position in this list is the index used in view tags
     * and in the "_SELECT_", "_TEXTBOX_", "_TEXTAREA_" and "_ADDED_" keys, so the order must stay
     * the same between visits for saved answers to land on the right child.
     */
    ArrayList<Question> listChildQuestions = new ArrayList<>();

    /**
     * Runs both runnables below. A no-argument Handler posts to the looper of the thread that
     * builds the fragment, and onDestroy removes both runnables from it.
     */
    private Handler mHandler = new Handler();

    /**
     * Clock loop. It redraws the label every 100 ms from MainActivity.test_time until MainActivity
     * sets isFinishTest. Then it hides the keyboard, shows a one-button dialog and stops posting
     * itself.
     */
    private final Runnable displayTime = new Runnable() {
        public void run() {
            // The label shows whatever test_time holds; the counting happens in MainActivity, and
            // this runnable only reads the value.
            timeTitle.setText(TimeUlti.convertTime(((MainActivity) getActivity()).test_time));
            // Re-posting itself keeps the loop going. initQuestion removes pending copies before
            // it posts, so only one chain runs at a time.
            if (!((MainActivity) getActivity()).isFinishTest) {
                mHandler.postDelayed(this, 100);
            } else {
                // Closes the keyboard first so it does not stay open over the dialog.
                hideSoftKeyboard();

                // OK and dismiss both end in finishAndShowScore, so the score appears however the
                // dialog is closed.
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
                // Drops any pending copy of this runnable. This branch does not re-post, so the
                // clock display stops here.
                mHandler.removeCallbacks(this);
            }
        }
    };

    /**
     * Created in onCreateView if it is absent; only the connectivity poll uses it.
     */
    ConnectionDetector connectionDetector;
    /**
     * Connectivity poll, first posted three seconds after onCreateView. While online it checks
     * again every second. While offline and onPause or pause is 1, it waits three seconds and
     * checks again. Otherwise it stops polling. Before stopping, if MainActivity's
     * test_full_audio_resource or test_full_image_resource is not 1, it holds the test and offers
     * a dialog that saves and quits.
     */
    private final Runnable checkInternetConnection = new Runnable() {
        public void run() {
            // isConnectingToInternet decides between the one-second online loop and the offline
            // handling below.
            if (!connectionDetector.isConnectingToInternet()) {
                // The fragment is paused, so the offline handling waits three seconds rather than
                // showing a dialog over a hidden screen.
                if (onPause == 1) {
                    mHandler.postDelayed(this, 3000);
                } else {
                    // Another dialog or a finished submit holds the test, so the poll waits
                    // instead of adding a second dialog.
                    if (pause == 1) {
                        mHandler.postDelayed(this, 3000);
                    } else {
                        // Offline and not held: the dialog appears when at least one of the two
                        // resource flags is not 1. When both are 1, the poll stops below without
                        // any dialog.
                        if (MainActivity.test_full_audio_resource != 1 || MainActivity.test_full_image_resource != 1) {
                            hideSoftKeyboard();

                            // The hold is set before the dialog appears, so onResume cannot
                            // restart the clock while the dialog is up.
                            pause = 1;
                            ((MainActivity) getActivity()).isCountTime = false;
                            // Both callbacks lead to saveTestAndQuit, so answers and remaining
                            // time are stored whichever way the dialog is closed.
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
                        // Reached in both offline cases that are not held. After one such check
                        // the poll does not run again for this fragment.
                        mHandler.removeCallbacks(this);
                    }
                }
            } else {
                // Online: check again in one second.
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Builds the fragment with the test id and item index in its arguments, which onCreate reads
     * back. Next and Previous call it with pos plus or minus one.
     */
    public static TestReadingFragment newInstance(String param1, int param2) {
        TestReadingFragment fragment = new TestReadingFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putInt(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Copies the arguments into testID and pos. Without arguments, testID stays null and pos stays
     * 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            testID = getArguments().getString(ARG_PARAM1);
            pos = getArguments().getInt(ARG_PARAM2);
        }
    }

    /**
     * Builds the whole screen in code. It loads the item at pos and its children, adds a header
     * chosen by the item's cau_hoi, then for each child a question view and the widget from
     * addAnswerLayout. After the last child it adds the Previous button and Next or Submit. It
     * then sets the toolbar, starts the clock through initQuestion and hooks keyboard events. The
     * layout is inflated without being attached, so the container attaches the returned view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_test_reading, container, false);

        // Fills listQuestions for this test through MySharePreferences.getTestReading. The list
        // starts empty because each fragment instance creates its own.
        MySharePreferences.getTestReading(getActivity(), listQuestions, testID);
        // pos must be a valid index into the loaded list, since ArrayList.get throws
        // IndexOutOfBoundsException otherwise.
        question = listQuestions.get(pos);

        // Loads the children for this item's id. Their order sets the index used in tags and keys.
        MySharePreferences.getTestReadingChild(getActivity(), listChildQuestions, testID, question.getId());

        // Creates the detector once per fragment instance, before the poll first runs.
        if (connectionDetector == null) connectionDetector = new ConnectionDetector(getActivity());

        // First connectivity check in three seconds; after that the runnable schedules itself.
        mHandler.postDelayed(checkInternetConnection, 3000);

        // The clock label. initQuestion sets its text before the first tick.
        timeTitle = (TextView) root.findViewById(R.id.music_time);

        rootView = (RelativeLayout) root.findViewById(R.id.layout);

        //MainContent to add question, answers and buttons
        mainContent = (RelativeLayout) root.findViewById(R.id.main_content);

        // Four cases follow. A null value adds no views at all. Text containing "src" gets a
        // web-view header. Other non-empty text gets a plain text header. An empty string starts
        // the children at the top.
        String cauHoi = question.getCau_hoi();
        if (cauHoi != null) {
            // Any "src" in the text selects the web view, not just img tags, so HTML with media is
            // rendered as a page.
            if (cauHoi.contains("src")) {
                // Header view. It is final because its anonymous client below refers to it.
                final MyWebview myWebview1 = new MyWebview(getActivity());

                RelativeLayout.LayoutParams my_webView_params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

                // Two fifths of the screen height, dividing first. For a height of 1923 px, 1923 /
                // 5 = 384 and 2 * 384 = 768, whereas 2 * 1923 / 5 would give 769.
                my_webView_params.height = 2 * (ScreenUlti.getScreenHeight(getActivity()) / 5);

                // Side margins of ScreenUlti.getPx(..., 10), cast to int.
                my_webView_params.leftMargin = (int) ScreenUlti.getPx(getActivity(), 10);
                my_webView_params.rightMargin = (int) ScreenUlti.getPx(getActivity(), 10);

                myWebview1.setLayoutParams(my_webView_params);
                // The scrollbar is drawn over the content inside the view, so it takes no width
                // from the page.
                myWebview1.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                // Light orange fill behind the header, unlike the child web views, which are
                // transparent.
                myWebview1.setBackgroundColor(Color.rgb(255, 212, 143));
                myWebview1.setScrollbarFadingEnabled(false);
                myWebview1.getSettings().setDefaultFontSize(20);
                // Asks for a redraw one second after a page finishes loading, so a view drawn
                // before its content arrived is painted again.
                myWebview1.setWebViewClient(new WebViewClient() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onPageFinished(final WebView view, final String url) {
                        super.onPageFinished(view, url);
                        myWebview1.postInvalidateDelayed(1000);
                    }
                });

                // Image sources are rewritten only when "img" appears; other src attributes pass
                // through as written.
                if (cauHoi.contains("img")) {
                    // Lets the view load the local files that the rewritten sources point to.
                    myWebview1.getSettings().setAllowFileAccess(true);

                    // Jsoup only lists the img src values here. The replacements work on the raw
                    // string, so the markup keeps its original form.
                    Document doc = Jsoup.parse(cauHoi);
                    Elements imgElement = doc.select("img");
                    for (int index = 0; index < imgElement.size(); index++) {
                        String src = imgElement.get(index).attr("src");

                        // A src that SongUtilities.checkAudio accepts points into the practice
                        // folder under external storage through a content URI. Any other src is
                        // fetched from SERVER_URL + "images/".
                        if (SongUtilities.checkAudio(src)) {
                            String imageURL = "content://com.telvadex.hsk" + Environment.getExternalStorageDirectory() + "/HSKPractice/" + src;
                            // Pattern.quote matches the old value literally, so dots in a file
                            // name are not regex wildcards. Both double-quoted and single-quoted
                            // forms are replaced.
                            cauHoi = cauHoi.replaceAll(Pattern.quote("src=\"" + src), "src=\"" + imageURL);
                            cauHoi = cauHoi.replaceAll(Pattern.quote("src='" + src), "src='" + imageURL);
                        } else {
                            // Example: for src a.png, the text src="a.png becomes src=" followed
                            // by SERVER_URL, images/ and a.png. The closing quote is untouched
                            // because only the part up to the name is matched.
                            cauHoi = cauHoi.replaceAll(Pattern.quote("src=\"" + src), "src=\"" + AnalyticsApplication.SERVER_URL + "images/" + src);
                            cauHoi = cauHoi.replaceAll(Pattern.quote("src='" + src), "src='" + AnalyticsApplication.SERVER_URL + "images/" + src);
                        }

                        // replaceAll rewrites every empty alt at once. On the first pass they all
                        // become my_image_0, and later passes find none left to change.
                        cauHoi = cauHoi.replaceAll(Pattern.quote("alt=\"\""), "alt=\"my_image_" + index + "\"");
                        cauHoi = cauHoi.replaceAll(Pattern.quote("alt=''"), "alt='my_image_" + index + "'");
                    }

                }

                // Wraps the text in a page with a transparent body, justified text and images
                // capped at the view width.
                String htmltext = "<html><body style=\"background-color: transparent;\"><div align = \"justify\"><style>img{max-width: 100%; width:auto; height: auto;}</style>" + cauHoi + "</div></body></html>";
                // The format only pads the page with one space on each side.
                cauHoi = String.format(" %s ", htmltext);
                // The image URLs built above are absolute, so the null base URL does not affect
                // them.
                myWebview1.loadDataWithBaseURL(null, cauHoi, "text/html", "UTF-8", null);

                // View.generateViewId exists from API 17; below that, ViewUlti supplies ids. The
                // id is needed because the first child is placed BELOW this view.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    myWebview1.setId(ViewUlti.generateViewId());
                } else {
                    myWebview1.setId(View.generateViewId());
                }

                // Added before the children so their layout rules can refer to its id.
                mainContent.addView(myWebview1);

                //Define Views
                int padding = (int) ScreenUlti.getPx(getActivity(), 10);
                // One id per child, made before the loop so each child's view can take its id when
                // it is built.
                int[] viewIDs = new int[listChildQuestions.size()];
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    for (int index = 0; index < viewIDs.length; index++)
                        viewIDs[index] = ViewUlti.generateViewId();
                } else {
                    for (int index = 0; index < viewIDs.length; index++) viewIDs[index] = View.generateViewId();
                }

                //Add child content
                for (int index = 0; index < listChildQuestions.size(); index++) {
                    // Child at this index. The button handlers built after the last child capture
                    // it, so they pass the last child to checkAnswer.
                    Question ques = listChildQuestions.get(index);
                    // Both views are made for every child but only one is added. The other is
                    // still passed to addAnswerLayout, which repeats the same "src" test to pick
                    // the one on screen.
                    final WebView myWebview = new WebView(getActivity());
                    TextView questionTextView = new TextView(getActivity());
                    // Same "src" rule as the header: a child with media is shown as HTML, and any
                    // other child as a text view.
                    if (ques.getCau_hoi().contains("src")) {
                        //Add webview
                        RelativeLayout.LayoutParams child_webView_params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);

                        // The first child sits under the header. Later children sit under the
                        // answer widget that addAnswerLayout tagged for the child before.
                        if (index == 0) {
                            child_webView_params.addRule(RelativeLayout.BELOW, myWebview1.getId());
                        } else {
                            // The lookup needs the previous child's answer widget to be in
                            // mainContent already, which holds because addAnswerLayout ran on the
                            // earlier pass. A child type with no case there leaves no tag, and the
                            // lookup then returns null.
                            child_webView_params.addRule(RelativeLayout.BELOW, mainContent
                                    .findViewWithTag("Answer_tag_" + (index - 1)).getId());
                        }
                        // Id from the array, so addAnswerLayout can place this child's answer
                        // below it.
                        myWebview.setId(viewIDs[index]);
                        myWebview.setLayoutParams(child_webView_params);
                        myWebview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                        myWebview.setBackgroundColor(Color.TRANSPARENT);
                        myWebview.getSettings().setDefaultFontSize(20);
                        // Same delayed redraw as the header.
                        myWebview.setWebViewClient(new WebViewClient() {
                            @SuppressLint("NewApi")
                            @Override
                            public void onPageFinished(final WebView view, final String url) {
                                super.onPageFinished(view, url);
                                myWebview.postInvalidateDelayed(1000);
                            }
                        });

                        // Removes opening and closing p and div tags from the child text before
                        // the number is added.
                        String tempTitle = ques.getCau_hoi().replaceAll(Pattern.quote("<p>"), "").replaceAll(Pattern.quote("</p>"), "")
                                .replaceAll(Pattern.quote("<div>"), "").replaceAll(Pattern.quote("</div>"), "");

                        String textLoad;
                        // Example: stt 3 and the text "Read" give "<b>3. </b><br/>Read", a bold
                        // number above the question.
                        textLoad = "<b>" + ques.getStt() + ". " + "</b><br/>" + tempTitle;

                        // Same image rewriting as the header, applied to this child's text.
                        if (textLoad.contains("img")) {
                            myWebview.getSettings().setAllowFileAccess(true);

                            Document doc = Jsoup.parse(textLoad);
                            Elements imgElement = doc.select("img");
                            // index2 counts images within this child and feeds the alt names.
                            for (int index2 = 0; index2 < imgElement.size(); index2++) {
                                String src = imgElement.get(index2).attr("src");

                                if (SongUtilities.checkAudio(src)) {
                                    String imageURL = "content://com.telvadex.hsk" + Environment.getExternalStorageDirectory() + "/HSKPractice/" + src;
                                    textLoad = textLoad.replaceAll(Pattern.quote("src=\"" + src), "src=\"" + imageURL);
                                    textLoad = textLoad.replaceAll(Pattern.quote("src='" + src), "src='" + imageURL);
                                } else {
                                    textLoad = textLoad.replaceAll(Pattern.quote("src=\"" + src), "src=\"" + AnalyticsApplication.SERVER_URL + "images/" + src);
                                    textLoad = textLoad.replaceAll(Pattern.quote("src='" + src), "src='" + AnalyticsApplication.SERVER_URL + "images/" + src);
                                }

                                // As in the header, every empty alt takes the number of the first
                                // pass, 0.
                                textLoad = textLoad.replaceAll(Pattern.quote("alt=\"\""), "alt=\"my_image_" + index2 + "\"");
                                textLoad = textLoad.replaceAll(Pattern.quote("alt=''"), "alt='my_image_" + index2 + "'");
                            }
                        }

                        // Same page wrapper as the header, with a transparent background.
                        String html = "<html><body style=\"background-color: transparent;\"><div align = \"justify\"><style>img{max-width: 100%; width:auto; height: auto;}</style>" + textLoad + "</div></body></html>";
                        textLoad = String.format(" %s ", html);
                        myWebview.loadDataWithBaseURL(null, textLoad, "text/html", "UTF-8", null);

                        // Added before addAnswerLayout runs, so the answer can be placed below it.
                        mainContent.addView(myWebview);
                    } else {
                        //Add text view
                        RelativeLayout.LayoutParams questionTextView_params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);

                        // Id set before the rule below, so the answer widget can point to this
                        // view.
                        questionTextView.setId(viewIDs[index]);
                        // First child under the header; later children under the previous answer
                        // widget.
                        if (index == 0) {
                            questionTextView_params.addRule(RelativeLayout.BELOW, myWebview1.getId());
                        } else {
                            questionTextView_params.addRule(RelativeLayout.BELOW, mainContent
                                    .findViewWithTag("Answer_tag_" + (index - 1)).getId());
                        }
                        questionTextView.setLayoutParams(questionTextView_params);
                        questionTextView.setTextColor(Color.BLACK);
                        // Same padding value that the buttons use for their margins.
                        questionTextView.setPadding(padding, padding, padding, padding);

                        String tempTitle = ques.getCau_hoi().replaceAll(Pattern.quote("<p>"), "").replaceAll(Pattern.quote("</p>"), "")
                                .replaceAll(Pattern.quote("<div>"), "").replaceAll(Pattern.quote("</div>"), "");

                        // Example: stt 3 and "<p>Read</p>" give "<b>3. Read</b>", shown bold
                        // through Html.fromHtml.
                        questionTextView.setText(Html.fromHtml("<b>" + ques.getStt() + ". " + tempTitle + "</b>"));

                        // Added before addAnswerLayout refers to its id.
                        mainContent.addView(questionTextView);
                    }

                    //Add answer content
                    int answer_id = addAnswerLayout(ques, inflater, myWebview, questionTextView, index);

                    //Add button
                    if (index == listChildQuestions.size() - 1) {
                        // Buttons are built after the last child only, because answer_id is
                        // non-zero just for that child.
                        ImageView nextBtn = new ImageView(getActivity());
                        nextBtn.setImageResource(R.drawable.btn_next);
                        nextBtn.setAdjustViewBounds(true);

                        // Button height is five paddings. The width follows the image, because
                        // adjustViewBounds keeps its ratio.
                        RelativeLayout.LayoutParams nextBtn_params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT, padding * 5);

                        nextBtn_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        // Below the last child's answer widget. If addAnswerLayout had no case for
                        // that child, answer_id stays 0.
                        nextBtn_params.addRule(RelativeLayout.BELOW, answer_id);
                        nextBtn_params.bottomMargin = padding;
                        nextBtn_params.rightMargin = padding;
                        nextBtn_params.topMargin = padding;

                        nextBtn.setLayoutParams(nextBtn_params);
                        mainContent.addView(nextBtn);

                        // Level from MySharePreferences.getLevelOfTest. Below 3, the final reading
                        // item gets Submit instead of Next.
                        int currentLevel = MySharePreferences.getLevelOfTest(getActivity(), testID);

                        // Last item and a level below 3: Next is hidden, and Submit takes its
                        // place.
                        if (pos == listQuestions.size() - 1 && currentLevel < 3) {
                            nextBtn.setVisibility(View.GONE);
                            ImageView submitBtn = new ImageView(getActivity());
                            submitBtn.setImageResource(R.drawable.submit);
                            submitBtn.setAdjustViewBounds(true);
                            // Shares nextBtn_params, so Submit sits exactly where Next would be.
                            submitBtn.setLayoutParams(nextBtn_params);
                            mainContent.addView(submitBtn);

                            // Submit asks for confirmation, then grades, marks the test finished
                            // and unlocked, and offers the score.
                            submitBtn.setOnTouchListener(new View.OnTouchListener() {
                                public boolean onTouch(View v, MotionEvent event) {
                                    switch (event.getAction()) {
                                        case MotionEvent.ACTION_DOWN:
                                            // Half alpha while pressed, back to full on release or
                                            // cancel.
                                            v.setAlpha(0.5f);
                                            break;
                                        case MotionEvent.ACTION_UP:
                                            // Release: restores alpha, hides the keyboard and
                                            // opens the confirmation.
                                            v.setAlpha(1f);

                                            hideSoftKeyboard();

                                            // Made non-cancelable below, so the user must pick one
                                            // of the two buttons. The second button does nothing,
                                            // and the test continues.
                                            ConfirmDialogFragment2 confirmDialog = ConfirmDialogFragment2.newInstance("Bạn có chắc muốn nộp bài không?", "Có", "Không", new
                                                    ConfirmDialogCallBack() {
                                                        @Override
                                                        public void onAccept() {
                                                            // Grades with the last child captured above.
                                                            // checkAnswer ends by making
                                                            // MySharePreferences.editor a fresh editor on
                                                            // MyPref, which the writes below reuse.
                                                            checkAnswer(ques);

                                                            ((MainActivity) getActivity()).isCountTime = false;
                                                            // Held from here on, so neither onResume nor the
                                                            // connectivity check restarts the finished test.
                                                            pause = 1;

                                                            MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                                                            // These writes go through the editor that
                                                            // checkAnswer left open. TIME_REMAIN 0, FINISH 1 and
                                                            // UNLOCK 1 are committed together.
                                                            MySharePreferences.editor.putInt("TEST_" + testID + "_TIME_REMAIN", 0);
                                                            MySharePreferences.editor.putInt("TEST_" + testID + "_FINISH", 1);
                                                            MySharePreferences.editor.putInt("TEST_" + testID + "_UNLOCK", 1);
                                                            MySharePreferences.editor.commit();

                                                            // Congratulations dialog. Dismissing it returns to
                                                            // the test list; OK shows the score.
                                                            GuideDialogFragment.newInstance("Xin chúc mừng", "Bạn đã hoàn thành bài thi này!", "OK", new
                                                                    DialogCallBack() {
                                                                        @Override
                                                                        public void onDismiss() {
                                                                            onBack();
                                                                        }

                                                                        @Override
                                                                        public void onOk() {
                                                                            ((MainActivity) getActivity()).isCountTime = false;

                                                                            MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                                                                            // Listening and writing results come from keys
                                                                            // written by the other parts of the test; the
                                                                            // reading count comes from checkAnswer.
                                                                            int correctListening = MySharePreferences.preferences.getInt("TEST_" + testID + "_LISTEN_RIGHT_ANSWER", 0);
                                                                            int correctReading = MySharePreferences.preferences.getInt("TEST_" + testID + "_READ_RIGHT_ANSWER", 0);
                                                                            int correctWritingScore = MySharePreferences.preferences.getInt("TEST_" + testID + "_WRITE_RIGHT_TOTAL_SCORE", 0);

                                                                            int Listening = 0;
                                                                            int Reading = 0;
                                                                            int currentLevel = MySharePreferences.getLevelOfTest(getActivity(), testID);
                                                                            // Each level scales the right answers by its own
                                                                            // factor and truncates with the int cast. A level
                                                                            // outside 1 to 6 leaves both values at 0.
                                                                            if (currentLevel > 0) {
                                                                                switch (currentLevel) {
                                                                                    case 1:
                                                                                        // Level 1: five points per answer, so 12 right gives
                                                                                        // 60.
                                                                                        Listening = correctListening * 5;
                                                                                        Reading = correctReading * 5;
                                                                                        break;
                                                                                    case 2:
                                                                                        // Level 2 listening: 35 right gives 35 * 2.86 =
                                                                                        // 100.1, cast to 100. Reading scores four points per
                                                                                        // answer.
                                                                                        Listening = (int) (correctListening * 2.86f);
                                                                                        Reading = correctReading * 4;
                                                                                        break;
                                                                                    case 3:
                                                                                        // Level 3: 30 reading answers give 30 * 3.334 =
                                                                                        // 100.02, cast to 100. 7 listening answers give
                                                                                        // 17.5, cast to 17.
                                                                                        Listening = (int) (correctListening * 2.5f);
                                                                                        Reading = (int) (correctReading * 3.334f);
                                                                                        break;
                                                                                    case 4:
                                                                                        // Level 4: 10 listening answers give 22.23, cast to
                                                                                        // 22. Reading is 2.5 each, so 9 answers give 22.5,
                                                                                        // cast to 22.
                                                                                        Listening = (int) (correctListening * 2.223f);
                                                                                        Reading = (int) (correctReading * 2.5f);
                                                                                        break;
                                                                                    case 5:
                                                                                        // Level 5 uses 2.223 for both parts, so 45 right
                                                                                        // gives 100.035, cast to 100.
                                                                                        Listening = (int) (correctListening * 2.223f);
                                                                                        Reading = (int) (correctReading * 2.223f);
                                                                                        break;
                                                                                    case 6:
                                                                                        // Level 6: two points per answer.
                                                                                        Listening = correctListening * 2;
                                                                                        Reading = correctReading * 2;
                                                                                        break;
                                                                                }
                                                                            }

                                                                            // The writing score is added as stored, without
                                                                            // scaling.
                                                                            int Total = Listening + Reading + correctWritingScore;

                                                                            // The values are passed as strings. Dismissing the
                                                                            // score dialog stops the test and returns; OK opens
                                                                            // the answer report for this test.
                                                                            ScoreReportDialogFragment dialog = ScoreReportDialogFragment.newInstance("" + Total, "" + Listening, "" + Reading, "" + correctWritingScore, new
                                                                                    DialogCallBack() {
                                                                                        @Override
                                                                                        public void onDismiss() {
                                                                                            ((MainActivity) getActivity()).stopTest();
                                                                                            // stopTest runs first, so the clock stops before the
                                                                                            // test list appears.
                                                                                            onBack();
                                                                                        }

                                                                                        @Override
                                                                                        public void onOk() {
                                                                                            // The answer report opens over the score dialog,
                                                                                            // keyed by the test id.
                                                                                            AnswerReportDialogFragment answerDialog = AnswerReportDialogFragment.newInstance(testID, null);
                                                                                            answerDialog.show(getActivity().getSupportFragmentManager(), "Dialog_Answer");
                                                                                        }
                                                                                    });

                                                                            dialog.show(getActivity().getSupportFragmentManager(), "Dialog Score");
                                                                        }
                                                                    }).show(getActivity().getSupportFragmentManager(), "Dialog Info");
                                                        }

                                                        @Override
                                                        public void onCancel() {

                                                        }
                                                    });

                                            // Back presses and outside taps cannot close it, so
                                            // only the two buttons can.
                                            confirmDialog.setCancelable(false);
                                            confirmDialog.show(getActivity().getSupportFragmentManager(), "Dialog confirm");

                                            // The event is sent on release, before the user
                                            // answers the dialog.
                                            GoogleAnalytic.sendActiontracker(MainActivity.mTracker, "Test Screen", "Press button", "Submit");

                                            break;
                                        // A cancelled gesture restores alpha and returns false, so
                                        // nothing is graded.
                                        case MotionEvent.ACTION_CANCEL:
                                            v.setAlpha(1f);
                                            return false;
                                    }
                                    // Consuming down and move events keeps this view receiving the
                                    // gesture until its release.
                                    return true;
                                }
                            });
                        }

                        // Next grades the children, then moves to the next reading item. After the
                        // last item it either finishes (level below 3) or opens the writing part.
                        nextBtn.setOnTouchListener(new View.OnTouchListener() {
                            public boolean onTouch(View v, MotionEvent event) {
                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN:
                                        v.setAlpha(0.5f);
                                        break;
                                    case MotionEvent.ACTION_UP:
                                        v.setAlpha(1f);

                                        hideSoftKeyboard();

                                        // Grading happens before pos changes, so the keys use the
                                        // index of the item just answered.
                                        checkAnswer(ques);

                                        // Another reading item follows this one.
                                        if (pos < listQuestions.size() - 1) {
                                            // pos now names the next item, and both the keys below
                                            // and the new fragment use it.
                                            pos++;
                                            // Save progress
                                            MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                                            // Opens a new editor on MyPref for the progress
                                            // writes.
                                            MySharePreferences.editor = MySharePreferences.preferences.edit();

                                            // SAVE = 1 marks that this test has saved progress.
                                            MySharePreferences.editor.putInt("TEST_" + testID + "_SAVE", 1);

                                            // Keeps the furthest item reached. With
                                            // PART_2_CURRENT_QUES at 4, moving to 4 changes
                                            // nothing, while moving to 5 stores 5 and sets
                                            // CURRENT_PART to 2.
                                            int currentQuestion = MySharePreferences.preferences.getInt("TEST_" + testID + "_PART_2_CURRENT_QUES", 0);
                                            if (pos > currentQuestion) {
                                                MySharePreferences.editor.putInt("TEST_" + testID + "_CURRENT_PART", 2);
                                                MySharePreferences.editor.putInt("TEST_" + testID + "_PART_2_CURRENT_QUES", pos);
                                            }

                                            // The remaining time is saved with the progress, so a
                                            // resumed test continues the clock from here.
                                            MySharePreferences.editor.putInt("TEST_" + testID + "_TIME_REMAIN", ((MainActivity) getActivity()).test_time);

                                            MySharePreferences.editor.commit();

                                            // A new instance for the new pos is handed to
                                            // showQuangCaoFull with 1.
                                            TestReadingFragment frag = TestReadingFragment.newInstance(testID, pos);

                                            ((MainActivity) getActivity()).showQuangCaoFull(frag, 1);
                                        } else {
                                            // The level is read again at press time.
                                            int currentLevel = MySharePreferences.getLevelOfTest(getActivity(), testID);

                                            if (currentLevel < 3) {
                                                ((MainActivity) getActivity()).isCountTime = false;

                                                MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);

                                                // Same finishing writes as Submit, through the
                                                // editor that checkAnswer left open.
                                                MySharePreferences.editor.putInt("TEST_" + testID + "_TIME_REMAIN", 0);
                                                MySharePreferences.editor.putInt("TEST_" + testID + "_FINISH", 1);
                                                MySharePreferences.editor.putInt("TEST_" + testID + "_UNLOCK", 1);
                                                MySharePreferences.editor.commit();

                                                // Same congratulations and score flow as Submit.
                                                GuideDialogFragment.newInstance("Xin chúc mừng", "Bạn đã hoàn thành bài thi này!", "OK", new DialogCallBack() {
                                                    @Override
                                                    public void onDismiss() {
                                                        onBack();
                                                    }

                                                    @Override
                                                    public void onOk() {
                                                        ((MainActivity) getActivity()).isCountTime = false;

                                                        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                                                        int correctListening = MySharePreferences.preferences.getInt("TEST_" + testID + "_LISTEN_RIGHT_ANSWER", 0);
                                                        int correctReading = MySharePreferences.preferences.getInt("TEST_" + testID + "_READ_RIGHT_ANSWER", 0);
                                                        int correctWritingScore = MySharePreferences.preferences.getInt("TEST_" + testID + "_WRITE_RIGHT_TOTAL_SCORE", 0);

                                                        int Listening = 0;
                                                        int Reading = 0;
                                                        int currentLevel = MySharePreferences.getLevelOfTest(getActivity(), testID);
                                                        if (currentLevel > 0) {
                                                            switch (currentLevel) {
                                                                case 1:
                                                                    Listening = correctListening * 5;
                                                                    Reading = correctReading * 5;
                                                                    break;
                                                                case 2:
                                                                    Listening = (int) (correctListening * 2.86f);
                                                                    Reading = correctReading * 4;
                                                                    break;
                                                                case 3:
                                                                    Listening = (int) (correctListening * 2.5f);
                                                                    Reading = (int) (correctReading * 3.334f);
                                                                    break;
                                                                case 4:
                                                                    Listening = (int) (correctListening * 2.223f);
                                                                    Reading = (int) (correctReading * 2.5f);
                                                                    break;
                                                                case 5:
                                                                    Listening = (int) (correctListening * 2.223f);
                                                                    Reading = (int) (correctReading * 2.223f);
                                                                    break;
                                                                case 6:
                                                                    Listening = correctListening * 2;
                                                                    Reading = correctReading * 2;
                                                                    break;
                                                            }
                                                        }

                                                        int Total = Listening + Reading + correctWritingScore;

                                                        ScoreReportDialogFragment dialog = ScoreReportDialogFragment.newInstance("" + Total, "" + Listening, "" + Reading, "" + correctWritingScore, new DialogCallBack() {
                                                            @Override
                                                            public void onDismiss() {
                                                                ((MainActivity) getActivity()).stopTest();
                                                                onBack();
                                                            }

                                                            @Override
                                                            public void onOk() {
                                                                AnswerReportDialogFragment answerDialog = AnswerReportDialogFragment.newInstance(testID, null);
                                                                answerDialog.show(getActivity().getSupportFragmentManager(), "Dialog_Answer");
                                                            }
                                                        });

                                                        dialog.show(getActivity().getSupportFragmentManager(), "Dialog Score");
                                                    }
                                                }).show(getActivity().getSupportFragmentManager(), "Dialog Info");
                                            } else {
                                                // Save progress
                                                MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                                                // Level 3 or above: after the last reading item, the
                                                // writing part follows.
                                                MySharePreferences.editor = MySharePreferences.preferences.edit();
                                                // A PART_3_CURRENT_QUES of 0 means no writing item
                                                // is recorded. Only then is CURRENT_PART set to 3
                                                // and the writing index written as 0, so a saved
                                                // writing position is not overwritten.
                                                int check = MySharePreferences.preferences.getInt("TEST_" + testID + "_PART_3_CURRENT_QUES", 0);
                                                if (check == 0) {
                                                    MySharePreferences.editor.putInt("TEST_" + testID + "_CURRENT_PART", 3);
                                                    MySharePreferences.editor.putInt("TEST_" + testID + "_PART_3_CURRENT_QUES", 0);
                                                }
                                                // The time is saved before the clock stops below.
                                                MySharePreferences.editor.putInt("TEST_" + testID + "_TIME_REMAIN", ((MainActivity) getActivity()).test_time);
                                                MySharePreferences.editor.commit();

                                                ((MainActivity) getActivity()).isCountTime = false;

                                                // The writing part opens at index 0, whatever
                                                // PART_3_CURRENT_QUES holds.
                                                TestWritingFragment frag = TestWritingFragment.newInstance(testID, 0);
                                                ((MainActivity) getActivity()).showQuangCaoFull(frag, 1);
                                            }
                                        }

                                        // Sent after navigation, on every release.
                                        GoogleAnalytic.sendActiontracker(MainActivity.mTracker, "Test Screen", "Press button", "Next");
                                        break;
                                    // Cancelled press: alpha restored, with no grading and no
                                    // navigation.
                                    case MotionEvent.ACTION_CANCEL: {
                                        v.setAlpha(1f);
                                        return false;
                                    }
                                }
                                return true;
                            }
                        });

                        // Previous button, placed at the left under the last answer widget and the
                        // same height as Next.
                        ImageView prevBtn = new ImageView(getActivity());
                        prevBtn.setImageResource(R.drawable.btn_previous);
                        prevBtn.setAdjustViewBounds(true);

                        RelativeLayout.LayoutParams prevBtn_params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT, padding * 5);
                        // Left edge of mainContent, mirroring Next on the right.
                        prevBtn_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        prevBtn_params.addRule(RelativeLayout.BELOW, answer_id);
                        prevBtn_params.bottomMargin = padding;
                        prevBtn_params.leftMargin = padding;
                        prevBtn_params.topMargin = padding;

                        prevBtn.setLayoutParams(prevBtn_params);

                        prevBtn.setTag("PREVIOUS_BUTTON");

                        mainContent.addView(prevBtn);
                        // Previous stores the current choices without grading and saves the time.
                        // It then shows the item before, or the last listening item when this is
                        // the first reading item.
                        prevBtn.setOnTouchListener(new View.OnTouchListener() {
                            public boolean onTouch(View v, MotionEvent event) {
                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN:
                                        v.setAlpha(0.5f);
                                        break;
                                    case MotionEvent.ACTION_UP:
                                        v.setAlpha(1f);

                                        hideSoftKeyboard();

                                        // savePressBack keeps the choices and text but leaves
                                        // READ_RIGHT_ANSWER and the _ADDED_ flags as the last
                                        // grading set them.
                                        savePressBack();

                                        // Save progress
                                        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                                        MySharePreferences.editor = MySharePreferences.preferences.edit();
                                        // Only the remaining time is written here; SAVE and the
                                        // resume position are left unchanged.
                                        MySharePreferences.editor.putInt("TEST_" + testID + "_TIME_REMAIN", ((MainActivity) getActivity()).test_time);
                                        MySharePreferences.editor.commit();

                                        // Not the first reading item, so the previous reading item
                                        // is shown.
                                        if (pos > 0) {
                                            pos--;

                                            TestReadingFragment frag = TestReadingFragment.newInstance(testID, pos);

                                            ((MainActivity) getActivity()).showQuangCaoFull(frag, 2);
                                        } else {
                                            // First reading item: Previous goes to the listening
                                            // part. With 10 listening items, the listening
                                            // fragment opens at index 9, its last one.
                                            int position = MySharePreferences.getTestListeningParentTotalQues(getActivity(), testID);

                                            TestListeningFragment frag = TestListeningFragment.newInstance(testID, position - 1);

                                            ((MainActivity) getActivity()).showQuangCaoFull(frag, 2);
                                        }

                                        // The event is sent for both targets.
                                        GoogleAnalytic.sendActiontracker(MainActivity.mTracker, "Test Screen", "Press button", "Previous");
                                        break;
                                    case MotionEvent.ACTION_CANCEL: {
                                        v.setAlpha(1f);
                                        return false;
                                    }
                                }
                                return true;
                            }
                        });
                    }
                }
            } else if (!cauHoi.equals("")) {
                // Add statement question
                TextView statementTextView = new TextView(getActivity());
                // Statement header for text without "src": a full-width TextView filled through
                // Html.fromHtml.
                RelativeLayout.LayoutParams statementTextView_params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

                statementTextView.setLayoutParams(statementTextView_params);

                // The header needs an id because the first child is placed below it.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    statementTextView.setId(ViewUlti.generateViewId());
                } else {
                    statementTextView.setId(View.generateViewId());
                }

                statementTextView.setTextColor(Color.BLACK);
                // padding is declared again because each branch has its own scope; it is ten
                // units, cast to int.
                int padding = (int) ScreenUlti.getPx(getActivity(), 10);
                statementTextView.setPadding(padding, padding, padding, padding);

                // No src appears in this text, so there are no image sources to rewrite.
                statementTextView.setText(Html.fromHtml(cauHoi));

                // Added before the children refer to its id.
                mainContent.addView(statementTextView);

                //Define Views
                int[] viewIDs = new int[listChildQuestions.size()];
                // One id per child, chosen by API level as for the header.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    for (int index = 0; index < viewIDs.length; index++)
                        viewIDs[index] = ViewUlti.generateViewId();
                } else {
                    for (int index = 0; index < viewIDs.length; index++) viewIDs[index] = View.generateViewId();
                }

                //Add child content
                for (int index = 0; index < listChildQuestions.size(); index++) {
                    // The last child in the loop is the one captured by the button handlers and
                    // passed to checkAnswer.
                    Question ques = listChildQuestions.get(index);
                    final WebView myWebview = new WebView(getActivity());
                    TextView questionTextView = new TextView(getActivity());
                    // A child containing "src" is still rendered as HTML in a transparent web
                    // view, even under a text header.
                    if (ques.getCau_hoi().contains("src")) {
                        //Add webview
                        RelativeLayout.LayoutParams my_webView_params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);

                        // The first child goes below the statement text; later children go below
                        // the previous answer widget.
                        if (index == 0) {
                            my_webView_params.addRule(RelativeLayout.BELOW, statementTextView.getId());
                        } else {
                            // Needs the tag that addAnswerLayout set on the previous pass.
                            my_webView_params.addRule(RelativeLayout.BELOW, mainContent
                                    .findViewWithTag("Answer_tag_" + (index - 1)).getId());
                        }
                        // Id from the array, used by addAnswerLayout for the answer below.
                        myWebview.setId(viewIDs[index]);
                        myWebview.setLayoutParams(my_webView_params);
                        myWebview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                        myWebview.setBackgroundColor(Color.TRANSPARENT);
                        myWebview.getSettings().setDefaultFontSize(20);
                        // Redraws one second after the page finishes loading.
                        myWebview.setWebViewClient(new WebViewClient() {
                            @SuppressLint("NewApi")
                            @Override
                            public void onPageFinished(final WebView view, final String url) {
                                super.onPageFinished(view, url);
                                myWebview.postInvalidateDelayed(1000);
                            }
                        });

                        // Same tag stripping as in the web-view branch.
                        String tempTitle = ques.getCau_hoi().replaceAll(Pattern.quote("<p>"), "").replaceAll(Pattern.quote("</p>"), "")
                                .replaceAll(Pattern.quote("<div>"), "").replaceAll(Pattern.quote("</div>"), "");

                        String textLoad;
                        // Bold number on its own line, then the question.
                        textLoad = "<b>" + ques.getStt() + ". " + "</b><br/>" + tempTitle;

                        // Image rewriting: a local content URI for sources checkAudio accepts,
                        // server images otherwise.
                        if (textLoad.contains("img")) {
                            myWebview.getSettings().setAllowFileAccess(true);

                            Document doc = Jsoup.parse(textLoad);
                            Elements imgElement = doc.select("img");
                            for (int index2 = 0; index2 < imgElement.size(); index2++) {
                                String src = imgElement.get(index2).attr("src");

                                if (SongUtilities.checkAudio(src)) {
                                    String imageURL = "content://com.telvadex.hsk" + Environment.getExternalStorageDirectory() + "/HSKPractice/" + src;
                                    textLoad = textLoad.replaceAll(Pattern.quote("src=\"" + src), "src=\"" + imageURL);
                                    textLoad = textLoad.replaceAll(Pattern.quote("src='" + src), "src='" + imageURL);
                                } else {
                                    textLoad = textLoad.replaceAll(Pattern.quote("src=\"" + src), "src=\"" + AnalyticsApplication.SERVER_URL + "images/" + src);
                                    textLoad = textLoad.replaceAll(Pattern.quote("src='" + src), "src='" + AnalyticsApplication.SERVER_URL + "images/" + src);
                                }

                                // Empty alt values are filled on the first pass, all with index 0.
                                textLoad = textLoad.replaceAll(Pattern.quote("alt=\"\""), "alt=\"my_image_" + index2 + "\"");
                                textLoad = textLoad.replaceAll(Pattern.quote("alt=''"), "alt='my_image_" + index2 + "'");
                            }
                        }

                        // Transparent page wrapper with width-capped images.
                        String html = "<html><body style=\"background-color: transparent;\"><div align = \"justify\"><style>img{max-width: 100%; width:auto; height: auto;}</style>" + textLoad + "</div></body></html>";
                        textLoad = String.format(" %s ", html);
                        // Loaded as UTF-8 HTML with no base URL.
                        myWebview.loadDataWithBaseURL(null, textLoad, "text/html", "UTF-8", null);

                        mainContent.addView(myWebview);
                    } else {
                        //Add text view
                        RelativeLayout.LayoutParams questionTextView_params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);

                        // Id set before the layout rules, so the answer can be placed below this
                        // view.
                        questionTextView.setId(viewIDs[index]);
                        if (index == 0) {
                            questionTextView_params.addRule(RelativeLayout.BELOW, statementTextView.getId());
                        } else {
                            questionTextView_params.addRule(RelativeLayout.BELOW, mainContent
                                    .findViewWithTag("Answer_tag_" + (index - 1)).getId());
                        }
                        questionTextView.setLayoutParams(questionTextView_params);
                        questionTextView.setTextColor(Color.BLACK);
                        questionTextView.setPadding(padding, padding, padding, padding);

                        String tempTitle = ques.getCau_hoi().replaceAll(Pattern.quote("<p>"), "").replaceAll(Pattern.quote("</p>"), "")
                                .replaceAll(Pattern.quote("<div>"), "").replaceAll(Pattern.quote("</div>"), "");

                        // The whole line is bold, including the number prefix.
                        questionTextView.setText(Html.fromHtml("<b>" + ques.getStt() + ". " + tempTitle + "</b>"));

                        mainContent.addView(questionTextView);
                    }

                    //Add answer content
                    int answer_id = addAnswerLayout(ques, inflater, myWebview, questionTextView, index);

                    //Add button
                    if (index == listChildQuestions.size() - 1) {
                        // After the last child only: Previous and Next or Submit, under the last
                        // answer widget.
                        ImageView nextBtn = new ImageView(getActivity());
                        nextBtn.setImageResource(R.drawable.btn_next);
                        nextBtn.setAdjustViewBounds(true);

                        RelativeLayout.LayoutParams nextBtn_params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT, padding * 5);

                        nextBtn_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        nextBtn_params.addRule(RelativeLayout.BELOW, answer_id);
                        nextBtn_params.bottomMargin = padding;
                        nextBtn_params.rightMargin = padding;
                        nextBtn_params.topMargin = padding;

                        nextBtn.setLayoutParams(nextBtn_params);
                        mainContent.addView(nextBtn);

                        // The level decides whether Submit replaces Next on the last item.
                        int currentLevel = MySharePreferences.getLevelOfTest(getActivity(), testID);

                        // Same rule as the first branch: last item and a level below 3 gives
                        // Submit.
                        if (pos == listQuestions.size() - 1 && currentLevel < 3) {
                            nextBtn.setVisibility(View.GONE);
                            ImageView submitBtn = new ImageView(getActivity());
                            submitBtn.setImageResource(R.drawable.submit);
                            submitBtn.setAdjustViewBounds(true);
                            submitBtn.setLayoutParams(nextBtn_params);
                            mainContent.addView(submitBtn);

                            // Submit handler with the same effect as in the first branch: confirm,
                            // grade, write finish keys, congratulate, then score.
                            submitBtn.setOnTouchListener(new View.OnTouchListener() {
                                public boolean onTouch(View v, MotionEvent event) {
                                    switch (event.getAction()) {
                                        case MotionEvent.ACTION_DOWN:
                                            v.setAlpha(0.5f);
                                            break;
                                        case MotionEvent.ACTION_UP:
                                            v.setAlpha(1f);

                                            hideSoftKeyboard();

                                            ConfirmDialogFragment2 confirmDialog = ConfirmDialogFragment2.newInstance("Bạn có chắc muốn nộp bài không?", "Có", "Không", new
                                                    ConfirmDialogCallBack() {
                                                        @Override
                                                        public void onAccept() {
                                                            // The last child's type picks the grading branch for
                                                            // all children.
                                                            checkAnswer(ques);

                                                            ((MainActivity) getActivity()).isCountTime = false;
                                                            // Same hold as the first branch's Submit.
                                                            pause = 1;

                                                            MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                                                            // Zero time left, finished and unlocked, committed
                                                            // through the editor left by checkAnswer.
                                                            MySharePreferences.editor.putInt("TEST_" + testID + "_TIME_REMAIN", 0);
                                                            MySharePreferences.editor.putInt("TEST_" + testID + "_FINISH", 1);
                                                            MySharePreferences.editor.putInt("TEST_" + testID + "_UNLOCK", 1);
                                                            MySharePreferences.editor.commit();

                                                            // Dismiss returns to the list; OK computes and shows
                                                            // the score.
                                                            GuideDialogFragment.newInstance("Xin chúc mừng", "Bạn đã hoàn thành bài thi này!", "OK", new
                                                                    DialogCallBack() {
                                                                        @Override
                                                                        public void onDismiss() {
                                                                            onBack();
                                                                        }

                                                                        @Override
                                                                        public void onOk() {
                                                                            ((MainActivity) getActivity()).isCountTime = false;

                                                                            MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                                                                            // Stored counts for listening and reading, plus the
                                                                            // stored writing score.
                                                                            int correctListening = MySharePreferences.preferences.getInt("TEST_" + testID + "_LISTEN_RIGHT_ANSWER", 0);
                                                                            int correctReading = MySharePreferences.preferences.getInt("TEST_" + testID + "_READ_RIGHT_ANSWER", 0);
                                                                            int correctWritingScore = MySharePreferences.preferences.getInt("TEST_" + testID + "_WRITE_RIGHT_TOTAL_SCORE", 0);

                                                                            int Listening = 0;
                                                                            int Reading = 0;
                                                                            int currentLevel = MySharePreferences.getLevelOfTest(getActivity(), testID);
                                                                            // Levels 1 to 6 have factors; any other level gives
                                                                            // 0 for both scaled parts.
                                                                            if (currentLevel > 0) {
                                                                                switch (currentLevel) {
                                                                                    case 1:
                                                                                        Listening = correctListening * 5;
                                                                                        Reading = correctReading * 5;
                                                                                        break;
                                                                                    case 2:
                                                                                        // For 20 listening answers, 20 * 2.86 = 57.2, cast
                                                                                        // to 57.
                                                                                        Listening = (int) (correctListening * 2.86f);
                                                                                        Reading = correctReading * 4;
                                                                                        break;
                                                                                    case 3:
                                                                                        Listening = (int) (correctListening * 2.5f);
                                                                                        Reading = (int) (correctReading * 3.334f);
                                                                                        break;
                                                                                    case 4:
                                                                                        Listening = (int) (correctListening * 2.223f);
                                                                                        Reading = (int) (correctReading * 2.5f);
                                                                                        break;
                                                                                    case 5:
                                                                                        Listening = (int) (correctListening * 2.223f);
                                                                                        Reading = (int) (correctReading * 2.223f);
                                                                                        break;
                                                                                    case 6:
                                                                                        Listening = correctListening * 2;
                                                                                        Reading = correctReading * 2;
                                                                                        break;
                                                                                }
                                                                            }

                                                                            // Sum of scaled listening, scaled reading and the
                                                                            // raw writing score, e.g. 57 + 40 + 0 = 97.
                                                                            int Total = Listening + Reading + correctWritingScore;

                                                                            // Score dialog. Dismiss stops the test and goes
                                                                            // back; OK opens the answer report.
                                                                            ScoreReportDialogFragment dialog = ScoreReportDialogFragment.newInstance("" + Total, "" + Listening, "" + Reading, "" + correctWritingScore, new
                                                                                    DialogCallBack() {
                                                                                        @Override
                                                                                        public void onDismiss() {
                                                                                            ((MainActivity) getActivity()).stopTest();
                                                                                            onBack();
                                                                                        }

                                                                                        @Override
                                                                                        public void onOk() {
                                                                                            AnswerReportDialogFragment answerDialog = AnswerReportDialogFragment.newInstance(testID, null);
                                                                                            answerDialog.show(getActivity().getSupportFragmentManager(), "Dialog_Answer");
                                                                                        }
                                                                                    });

                                                                            dialog.show(getActivity().getSupportFragmentManager(), "Dialog Score");
                                                                        }
                                                                    }).show(getActivity().getSupportFragmentManager(), "Dialog Info");
                                                        }

                                                        @Override
                                                        public void onCancel() {

                                                        }
                                                    });

                                            // Back presses and outside touches cannot cancel it.
                                            confirmDialog.setCancelable(false);
                                            confirmDialog.show(getActivity().getSupportFragmentManager(), "Dialog confirm");

                                            GoogleAnalytic.sendActiontracker(MainActivity.mTracker, "Test Screen", "Press button", "Submit");

                                            break;
                                        case MotionEvent.ACTION_CANCEL:
                                            v.setAlpha(1f);
                                            return false;
                                    }
                                    return true;
                                }
                            });
                        }

                        // Next handler, with the same flow as the first branch.
                        nextBtn.setOnTouchListener(new View.OnTouchListener() {
                            public boolean onTouch(View v, MotionEvent event) {
                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN:
                                        v.setAlpha(0.5f);
                                        break;
                                    case MotionEvent.ACTION_UP:
                                        v.setAlpha(1f);

                                        hideSoftKeyboard();

                                        // Grades before pos moves.
                                        checkAnswer(ques);
                                        // More reading items remain.
                                        if (pos < listQuestions.size() - 1) {
                                            pos++;
                                            // Save progress
                                            MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                                            MySharePreferences.editor = MySharePreferences.preferences.edit();

                                            MySharePreferences.editor.putInt("TEST_" + testID + "_SAVE", 1);

                                            // The resume index only grows; a lower pos leaves the
                                            // stored one in place.
                                            int currentQuestion = MySharePreferences.preferences.getInt("TEST_" + testID + "_PART_2_CURRENT_QUES", 0);
                                            if (pos > currentQuestion) {
                                                MySharePreferences.editor.putInt("TEST_" + testID + "_CURRENT_PART", 2);
                                                MySharePreferences.editor.putInt("TEST_" + testID + "_PART_2_CURRENT_QUES", pos);
                                            }

                                            // Current clock value saved for resume.
                                            MySharePreferences.editor.putInt("TEST_" + testID + "_TIME_REMAIN", ((MainActivity) getActivity()).test_time);

                                            MySharePreferences.editor.commit();

                                            // Fragment for the next item, shown through
                                            // showQuangCaoFull with 1.
                                            TestReadingFragment frag = TestReadingFragment.newInstance(testID, pos);

                                            ((MainActivity) getActivity()).showQuangCaoFull(frag, 1);
                                        } else {
                                            // After the last item, the level picks finishing or
                                            // the writing part.
                                            int currentLevel = MySharePreferences.getLevelOfTest(getActivity(), testID);

                                            if (currentLevel < 3) {
                                                ((MainActivity) getActivity()).isCountTime = false;

                                                MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);

                                                // Finish writes through the editor that checkAnswer
                                                // opened.
                                                MySharePreferences.editor.putInt("TEST_" + testID + "_TIME_REMAIN", 0);
                                                MySharePreferences.editor.putInt("TEST_" + testID + "_FINISH", 1);
                                                MySharePreferences.editor.putInt("TEST_" + testID + "_UNLOCK", 1);
                                                MySharePreferences.editor.commit();

                                                // Congratulations, then the score, as with Submit.
                                                GuideDialogFragment.newInstance("Xin chúc mừng", "Bạn đã hoàn thành bài thi này!", "OK", new DialogCallBack() {
                                                    @Override
                                                    public void onDismiss() {
                                                        onBack();
                                                    }

                                                    @Override
                                                    public void onOk() {
                                                        ((MainActivity) getActivity()).isCountTime = false;

                                                        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                                                        // Reads the three stored results for scoring.
                                                        int correctListening = MySharePreferences.preferences.getInt("TEST_" + testID + "_LISTEN_RIGHT_ANSWER", 0);
                                                        int correctReading = MySharePreferences.preferences.getInt("TEST_" + testID + "_READ_RIGHT_ANSWER", 0);
                                                        int correctWritingScore = MySharePreferences.preferences.getInt("TEST_" + testID + "_WRITE_RIGHT_TOTAL_SCORE", 0);

                                                        int Listening = 0;
                                                        int Reading = 0;
                                                        int currentLevel = MySharePreferences.getLevelOfTest(getActivity(), testID);
                                                        if (currentLevel > 0) {
                                                            switch (currentLevel) {
                                                                case 1:
                                                                    Listening = correctListening * 5;
                                                                    Reading = correctReading * 5;
                                                                    break;
                                                                case 2:
                                                                    // Level 2 with 10 listening answers gives 28.6, cast
                                                                    // to 28.
                                                                    Listening = (int) (correctListening * 2.86f);
                                                                    Reading = correctReading * 4;
                                                                    break;
                                                                case 3:
                                                                    Listening = (int) (correctListening * 2.5f);
                                                                    Reading = (int) (correctReading * 3.334f);
                                                                    break;
                                                                case 4:
                                                                    Listening = (int) (correctListening * 2.223f);
                                                                    Reading = (int) (correctReading * 2.5f);
                                                                    break;
                                                                case 5:
                                                                    Listening = (int) (correctListening * 2.223f);
                                                                    Reading = (int) (correctReading * 2.223f);
                                                                    break;
                                                                case 6:
                                                                    Listening = correctListening * 2;
                                                                    Reading = correctReading * 2;
                                                                    break;
                                                            }
                                                        }

                                                        int Total = Listening + Reading + correctWritingScore;

                                                        // Score dialog with the same callbacks as above.
                                                        ScoreReportDialogFragment dialog = ScoreReportDialogFragment.newInstance("" + Total, "" + Listening, "" + Reading, "" + correctWritingScore, new DialogCallBack() {
                                                            @Override
                                                            public void onDismiss() {
                                                                ((MainActivity) getActivity()).stopTest();
                                                                onBack();
                                                            }

                                                            @Override
                                                            public void onOk() {
                                                                AnswerReportDialogFragment answerDialog = AnswerReportDialogFragment.newInstance(testID, null);
                                                                answerDialog.show(getActivity().getSupportFragmentManager(), "Dialog_Answer");
                                                            }
                                                        });

                                                        dialog.show(getActivity().getSupportFragmentManager(), "Dialog Score");
                                                    }
                                                }).show(getActivity().getSupportFragmentManager(), "Dialog Info");
                                            } else {
                                                // Save progress
                                                MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                                                MySharePreferences.editor = MySharePreferences.preferences.edit();
                                                // Sets CURRENT_PART to 3 and the writing index to 0
                                                // only while the writing index is still 0.
                                                int check = MySharePreferences.preferences.getInt("TEST_" + testID + "_PART_3_CURRENT_QUES", 0);
                                                if (check == 0) {
                                                    MySharePreferences.editor.putInt("TEST_" + testID + "_CURRENT_PART", 3);
                                                    MySharePreferences.editor.putInt("TEST_" + testID + "_PART_3_CURRENT_QUES", 0);
                                                }
                                                MySharePreferences.editor.putInt("TEST_" + testID + "_TIME_REMAIN", ((MainActivity) getActivity()).test_time);
                                                MySharePreferences.editor.commit();

                                                ((MainActivity) getActivity()).isCountTime = false;

                                                // Opens the writing part at index 0.
                                                TestWritingFragment frag = TestWritingFragment.newInstance(testID, 0);
                                                ((MainActivity) getActivity()).showQuangCaoFull(frag, 1);
                                            }
                                        }

                                        GoogleAnalytic.sendActiontracker(MainActivity.mTracker, "Test Screen", "Press button", "Next");
                                        break;
                                    case MotionEvent.ACTION_CANCEL: {
                                        v.setAlpha(1f);
                                        return false;
                                    }
                                }
                                return true;
                            }
                        });

                        // Previous button, left aligned under the last answer widget.
                        ImageView prevBtn = new ImageView(getActivity());
                        prevBtn.setImageResource(R.drawable.btn_previous);
                        prevBtn.setAdjustViewBounds(true);

                        RelativeLayout.LayoutParams prevBtn_params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT, padding * 5);
                        prevBtn_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        prevBtn_params.addRule(RelativeLayout.BELOW, answer_id);
                        prevBtn_params.bottomMargin = padding;
                        prevBtn_params.leftMargin = padding;
                        prevBtn_params.topMargin = padding;

                        prevBtn.setLayoutParams(prevBtn_params);

                        prevBtn.setTag("PREVIOUS_BUTTON");

                        mainContent.addView(prevBtn);
                        // Previous handler: saves choices and time, then goes back one item or to
                        // the listening part.
                        prevBtn.setOnTouchListener(new View.OnTouchListener() {
                            public boolean onTouch(View v, MotionEvent event) {
                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN:
                                        v.setAlpha(0.5f);
                                        break;
                                    case MotionEvent.ACTION_UP:
                                        v.setAlpha(1f);

                                        hideSoftKeyboard();

                                        // Stores the children's selections or text, ungraded.
                                        savePressBack();

                                        // Save progress
                                        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                                        MySharePreferences.editor = MySharePreferences.preferences.edit();
                                        MySharePreferences.editor.putInt("TEST_" + testID + "_TIME_REMAIN", ((MainActivity) getActivity()).test_time);
                                        MySharePreferences.editor.commit();

                                        // Within the reading part, goes to pos - 1.
                                        if (pos > 0) {
                                            pos--;

                                            TestReadingFragment frag = TestReadingFragment.newInstance(testID, pos);

                                            ((MainActivity) getActivity()).showQuangCaoFull(frag, 2);
                                        } else {
                                            // From the first reading item, opens the last
                                            // listening item, whose index is the count minus one.
                                            int position = MySharePreferences.getTestListeningParentTotalQues(getActivity(), testID);

                                            TestListeningFragment frag = TestListeningFragment.newInstance(testID, position - 1);

                                            ((MainActivity) getActivity()).showQuangCaoFull(frag, 2);
                                        }

                                        GoogleAnalytic.sendActiontracker(MainActivity.mTracker, "Test Screen", "Press button", "Previous");
                                        break;
                                    case MotionEvent.ACTION_CANCEL: {
                                        v.setAlpha(1f);
                                        return false;
                                    }
                                }
                                return true;
                            }
                        });
                    }
                }
            } else {
                //Define Views
                int padding = (int) ScreenUlti.getPx(getActivity(), 10);
                // No header here because cau_hoi is empty, so the children start at the top of
                // mainContent.
                int[] viewIDs = new int[listChildQuestions.size()];
                // One id per child, chosen by API level.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    for (int index = 0; index < viewIDs.length; index++)
                        viewIDs[index] = ViewUlti.generateViewId();
                } else {
                    for (int index = 0; index < viewIDs.length; index++) viewIDs[index] = View.generateViewId();
                }

                //Add child content
                for (int index = 0; index < listChildQuestions.size(); index++) {
                    // Child at this index; the last one is captured by the buttons.
                    Question ques = listChildQuestions.get(index);
                    final WebView myWebview = new WebView(getActivity());
                    TextView questionTextView = new TextView(getActivity());
                    // Web view or text view per child, using the same "src" test that
                    // addAnswerLayout uses.
                    if (ques.getCau_hoi().contains("src")) {
                        //Add webview
                        RelativeLayout.LayoutParams my_webView_params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);

                        // Without a header, the first child gets no BELOW rule and sits at the top
                        // of the RelativeLayout. Later children go under the previous answer
                        // widget.
                        if (index != 0) {
                            my_webView_params.addRule(RelativeLayout.BELOW, mainContent
                                    .findViewWithTag("Answer_tag_" + (index - 1)).getId());
                        }
                        // Id used by addAnswerLayout to place the answer under this view.
                        myWebview.setId(viewIDs[index]);
                        myWebview.setLayoutParams(my_webView_params);
                        myWebview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                        myWebview.setBackgroundColor(Color.TRANSPARENT);
                        myWebview.getSettings().setDefaultFontSize(20);
                        // Redraws one second after the page finishes loading.
                        myWebview.setWebViewClient(new WebViewClient() {
                            @SuppressLint("NewApi")
                            @Override
                            public void onPageFinished(final WebView view, final String url) {
                                super.onPageFinished(view, url);
                                myWebview.postInvalidateDelayed(1000);
                            }
                        });

                        // Strips p and div tags before the number prefix is added.
                        String tempTitle = ques.getCau_hoi().replaceAll(Pattern.quote("<p>"), "").replaceAll(Pattern.quote("</p>"), "")
                                .replaceAll(Pattern.quote("<div>"), "").replaceAll(Pattern.quote("</div>"), "");

                        String textLoad;
                        // Bold number, a line break, then the question HTML.
                        textLoad = "<b>" + ques.getStt() + ". " + "</b><br/>" + tempTitle;

                        if (textLoad.contains("img")) {
                            myWebview.getSettings().setAllowFileAccess(true);

                            Document doc = Jsoup.parse(textLoad);
                            Elements imgElement = doc.select("img");
                            // For each img src: a local content URI or a server image URL, in both
                            // quote styles.
                            for (int index2 = 0; index2 < imgElement.size(); index2++) {
                                String src = imgElement.get(index2).attr("src");

                                if (SongUtilities.checkAudio(src)) {
                                    String imageURL = "content://com.telvadex.hsk" + Environment.getExternalStorageDirectory() + "/HSKPractice/" + src;
                                    textLoad = textLoad.replaceAll(Pattern.quote("src=\"" + src), "src=\"" + imageURL);
                                    textLoad = textLoad.replaceAll(Pattern.quote("src='" + src), "src='" + imageURL);
                                } else {
                                    textLoad = textLoad.replaceAll(Pattern.quote("src=\"" + src), "src=\"" + AnalyticsApplication.SERVER_URL + "images/" + src);
                                    textLoad = textLoad.replaceAll(Pattern.quote("src='" + src), "src='" + AnalyticsApplication.SERVER_URL + "images/" + src);
                                }

                                // The first pass fills every empty alt with my_image_0.
                                textLoad = textLoad.replaceAll(Pattern.quote("alt=\"\""), "alt=\"my_image_" + index2 + "\"");
                                textLoad = textLoad.replaceAll(Pattern.quote("alt=''"), "alt='my_image_" + index2 + "'");
                            }
                        }

                        String html = "<html><body style=\"background-color: transparent;\"><div align = \"justify\"><style>img{max-width: 100%; width:auto; height: auto;}</style>" + textLoad + "</div></body></html>";
                        textLoad = String.format(" %s ", html);
                        // Padded page loaded with no base URL.
                        myWebview.loadDataWithBaseURL(null, textLoad, "text/html", "UTF-8", null);

                        mainContent.addView(myWebview);
                    } else {
                        //Add text view
                        RelativeLayout.LayoutParams questionTextView_params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);

                        // Id set before the rules.
                        questionTextView.setId(viewIDs[index]);
                        // Only later children need a BELOW rule in this branch.
                        if (index != 0) {
                            questionTextView_params.addRule(RelativeLayout.BELOW, mainContent
                                    .findViewWithTag("Answer_tag_" + (index - 1)).getId());
                        }
                        questionTextView.setLayoutParams(questionTextView_params);
                        questionTextView.setTextColor(Color.BLACK);
                        questionTextView.setPadding(padding, padding, padding, padding);

                        String tempTitle = ques.getCau_hoi().replaceAll(Pattern.quote("<p>"), "").replaceAll(Pattern.quote("</p>"), "")
                                .replaceAll(Pattern.quote("<div>"), "").replaceAll(Pattern.quote("</div>"), "");

                        // Bold number and text through Html.fromHtml.
                        questionTextView.setText(Html.fromHtml("<b>" + ques.getStt() + ". " + tempTitle + "</b>"));

                        mainContent.addView(questionTextView);
                    }

                    //Add answer content
                    int answer_id = addAnswerLayout(ques, inflater, myWebview, questionTextView, index);

                    //Add button
                    if (index == listChildQuestions.size() - 1) {
                        // Buttons are built once, after the last child.
                        ImageView nextBtn = new ImageView(getActivity());
                        nextBtn.setImageResource(R.drawable.btn_next);
                        nextBtn.setAdjustViewBounds(true);

                        RelativeLayout.LayoutParams nextBtn_params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT, padding * 5);

                        nextBtn_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        nextBtn_params.addRule(RelativeLayout.BELOW, answer_id);
                        nextBtn_params.bottomMargin = padding;
                        nextBtn_params.rightMargin = padding;
                        nextBtn_params.topMargin = padding;

                        nextBtn.setLayoutParams(nextBtn_params);
                        mainContent.addView(nextBtn);

                        // Level for the Submit decision.
                        int currentLevel = MySharePreferences.getLevelOfTest(getActivity(), testID);

                        // Submit replaces Next on the last item when the level is below 3.
                        if (pos == listQuestions.size() - 1 && currentLevel < 3) {
                            nextBtn.setVisibility(View.GONE);
                            ImageView submitBtn = new ImageView(getActivity());
                            submitBtn.setImageResource(R.drawable.submit);
                            submitBtn.setAdjustViewBounds(true);
                            submitBtn.setLayoutParams(nextBtn_params);
                            mainContent.addView(submitBtn);

                            // Submit handler, with the same flow as the other branches.
                            submitBtn.setOnTouchListener(new View.OnTouchListener() {
                                public boolean onTouch(View v, MotionEvent event) {
                                    switch (event.getAction()) {
                                        case MotionEvent.ACTION_DOWN:
                                            v.setAlpha(0.5f);
                                            break;
                                        case MotionEvent.ACTION_UP:
                                            v.setAlpha(1f);

                                            hideSoftKeyboard();

                                            ConfirmDialogFragment2 confirmDialog = ConfirmDialogFragment2.newInstance("Bạn có chắc muốn nộp bài không?", "Có", "Không", new
                                                    ConfirmDialogCallBack() {
                                                        @Override
                                                        public void onAccept() {
                                                            // Grades all children with the last child's type.
                                                            checkAnswer(ques);

                                                            ((MainActivity) getActivity()).isCountTime = false;
                                                            // Holds the test from here on.
                                                            pause = 1;

                                                            MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                                                            // Writes through the editor that checkAnswer left on
                                                            // MyPref.
                                                            MySharePreferences.editor.putInt("TEST_" + testID + "_TIME_REMAIN", 0);
                                                            MySharePreferences.editor.putInt("TEST_" + testID + "_FINISH", 1);
                                                            MySharePreferences.editor.putInt("TEST_" + testID + "_UNLOCK", 1);
                                                            MySharePreferences.editor.commit();

                                                            // Congratulations dialog; OK shows the score.
                                                            GuideDialogFragment.newInstance("Xin chúc mừng", "Bạn đã hoàn thành bài thi này!", "OK", new
                                                                    DialogCallBack() {
                                                                        @Override
                                                                        public void onDismiss() {
                                                                            onBack();
                                                                        }

                                                                        @Override
                                                                        public void onOk() {
                                                                            ((MainActivity) getActivity()).isCountTime = false;

                                                                            MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                                                                            // Stored counts used for scoring.
                                                                            int correctListening = MySharePreferences.preferences.getInt("TEST_" + testID + "_LISTEN_RIGHT_ANSWER", 0);
                                                                            int correctReading = MySharePreferences.preferences.getInt("TEST_" + testID + "_READ_RIGHT_ANSWER", 0);
                                                                            int correctWritingScore = MySharePreferences.preferences.getInt("TEST_" + testID + "_WRITE_RIGHT_TOTAL_SCORE", 0);

                                                                            int Listening = 0;
                                                                            int Reading = 0;
                                                                            int currentLevel = MySharePreferences.getLevelOfTest(getActivity(), testID);
                                                                            // Same level factors as above; outside 1 to 6, both
                                                                            // parts are 0.
                                                                            if (currentLevel > 0) {
                                                                                switch (currentLevel) {
                                                                                    case 1:
                                                                                        Listening = correctListening * 5;
                                                                                        Reading = correctReading * 5;
                                                                                        break;
                                                                                    case 2:
                                                                                        Listening = (int) (correctListening * 2.86f);
                                                                                        Reading = correctReading * 4;
                                                                                        break;
                                                                                    case 3:
                                                                                        // 12 listening answers at level 3 give 12 * 2.5 =
                                                                                        // 30.
                                                                                        Listening = (int) (correctListening * 2.5f);
                                                                                        Reading = (int) (correctReading * 3.334f);
                                                                                        break;
                                                                                    case 4:
                                                                                        Listening = (int) (correctListening * 2.223f);
                                                                                        Reading = (int) (correctReading * 2.5f);
                                                                                        break;
                                                                                    case 5:
                                                                                        Listening = (int) (correctListening * 2.223f);
                                                                                        Reading = (int) (correctReading * 2.223f);
                                                                                        break;
                                                                                    case 6:
                                                                                        Listening = correctListening * 2;
                                                                                        Reading = correctReading * 2;
                                                                                        break;
                                                                                }
                                                                            }

                                                                            // Sum of the two scaled parts and the stored writing
                                                                            // score.
                                                                            int Total = Listening + Reading + correctWritingScore;

                                                                            // Score dialog; dismiss stops the test and goes
                                                                            // back.
                                                                            ScoreReportDialogFragment dialog = ScoreReportDialogFragment.newInstance("" + Total, "" + Listening, "" + Reading, "" + correctWritingScore, new
                                                                                    DialogCallBack() {
                                                                                        @Override
                                                                                        public void onDismiss() {
                                                                                            ((MainActivity) getActivity()).stopTest();
                                                                                            onBack();
                                                                                        }

                                                                                        @Override
                                                                                        public void onOk() {
                                                                                            AnswerReportDialogFragment answerDialog = AnswerReportDialogFragment.newInstance(testID, null);
                                                                                            answerDialog.show(getActivity().getSupportFragmentManager(), "Dialog_Answer");
                                                                                        }
                                                                                    });

                                                                            dialog.show(getActivity().getSupportFragmentManager(), "Dialog Score");
                                                                        }
                                                                    }).show(getActivity().getSupportFragmentManager(), "Dialog Info");
                                                        }

                                                        @Override
                                                        public void onCancel() {

                                                        }
                                                    });

                                            // Not cancelable, so only the two buttons close it.
                                            confirmDialog.setCancelable(false);
                                            confirmDialog.show(getActivity().getSupportFragmentManager(), "Dialog confirm");

                                            GoogleAnalytic.sendActiontracker(MainActivity.mTracker, "Test Screen", "Press button", "Submit");

                                            break;
                                        case MotionEvent.ACTION_CANCEL:
                                            v.setAlpha(1f);
                                            return false;
                                    }
                                    return true;
                                }
                            });
                        }

                        // Next handler for this branch.
                        nextBtn.setOnTouchListener(new View.OnTouchListener() {
                            public boolean onTouch(View v, MotionEvent event) {
                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN:
                                        v.setAlpha(0.5f);
                                        break;
                                    case MotionEvent.ACTION_UP:
                                        v.setAlpha(1f);

                                        hideSoftKeyboard();

                                        // Grades before pos changes.
                                        checkAnswer(ques);

                                        // Moves within the reading part while items remain.
                                        if (pos < listQuestions.size() - 1) {
                                            pos++;
                                            // Save progress
                                            MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                                            MySharePreferences.editor = MySharePreferences.preferences.edit();

                                            MySharePreferences.editor.putInt("TEST_" + testID + "_SAVE", 1);

                                            // The furthest item reached is kept.
                                            int currentQuestion = MySharePreferences.preferences.getInt("TEST_" + testID + "_PART_2_CURRENT_QUES", 0);
                                            if (pos > currentQuestion) {
                                                MySharePreferences.editor.putInt("TEST_" + testID + "_CURRENT_PART", 2);
                                                MySharePreferences.editor.putInt("TEST_" + testID + "_PART_2_CURRENT_QUES", pos);
                                            }

                                            MySharePreferences.editor.putInt("TEST_" + testID + "_TIME_REMAIN", ((MainActivity) getActivity()).test_time);

                                            MySharePreferences.editor.commit();

                                            // New instance for the next item.
                                            TestReadingFragment frag = TestReadingFragment.newInstance(testID, pos);

                                            ((MainActivity) getActivity()).showQuangCaoFull(frag, 1);
                                        } else {
                                            // End of the reading part: the level decides what
                                            // follows.
                                            int currentLevel = MySharePreferences.getLevelOfTest(getActivity(), testID);

                                            if (currentLevel < 3) {
                                                ((MainActivity) getActivity()).isCountTime = false;

                                                MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);

                                                // Finish keys, written through the editor that
                                                // checkAnswer left.
                                                MySharePreferences.editor.putInt("TEST_" + testID + "_TIME_REMAIN", 0);
                                                MySharePreferences.editor.putInt("TEST_" + testID + "_FINISH", 1);
                                                MySharePreferences.editor.putInt("TEST_" + testID + "_UNLOCK", 1);
                                                MySharePreferences.editor.commit();

                                                // Congratulations, then the score.
                                                GuideDialogFragment.newInstance("Xin chúc mừng", "Bạn đã hoàn thành bài thi này!", "OK", new DialogCallBack() {
                                                    @Override
                                                    public void onDismiss() {
                                                        onBack();
                                                    }

                                                    @Override
                                                    public void onOk() {
                                                        ((MainActivity) getActivity()).isCountTime = false;

                                                        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                                                        // Stored counts for scoring.
                                                        int correctListening = MySharePreferences.preferences.getInt("TEST_" + testID + "_LISTEN_RIGHT_ANSWER", 0);
                                                        int correctReading = MySharePreferences.preferences.getInt("TEST_" + testID + "_READ_RIGHT_ANSWER", 0);
                                                        int correctWritingScore = MySharePreferences.preferences.getInt("TEST_" + testID + "_WRITE_RIGHT_TOTAL_SCORE", 0);

                                                        int Listening = 0;
                                                        int Reading = 0;
                                                        int currentLevel = MySharePreferences.getLevelOfTest(getActivity(), testID);
                                                        // Scaling by level, truncated by the int casts.
                                                        if (currentLevel > 0) {
                                                            switch (currentLevel) {
                                                                case 1:
                                                                    Listening = correctListening * 5;
                                                                    Reading = correctReading * 5;
                                                                    break;
                                                                case 2:
                                                                    Listening = (int) (correctListening * 2.86f);
                                                                    Reading = correctReading * 4;
                                                                    break;
                                                                case 3:
                                                                    Listening = (int) (correctListening * 2.5f);
                                                                    Reading = (int) (correctReading * 3.334f);
                                                                    break;
                                                                case 4:
                                                                    Listening = (int) (correctListening * 2.223f);
                                                                    Reading = (int) (correctReading * 2.5f);
                                                                    break;
                                                                case 5:
                                                                    Listening = (int) (correctListening * 2.223f);
                                                                    // Level 5 reading: 20 * 2.223 = 44.46, cast to 44.
                                                                    Reading = (int) (correctReading * 2.223f);
                                                                    break;
                                                                case 6:
                                                                    Listening = correctListening * 2;
                                                                    Reading = correctReading * 2;
                                                                    break;
                                                            }
                                                        }

                                                        int Total = Listening + Reading + correctWritingScore;

                                                        // Score dialog with the same callbacks.
                                                        ScoreReportDialogFragment dialog = ScoreReportDialogFragment.newInstance("" + Total, "" + Listening, "" + Reading, "" + correctWritingScore, new DialogCallBack() {
                                                            @Override
                                                            public void onDismiss() {
                                                                ((MainActivity) getActivity()).stopTest();
                                                                onBack();
                                                            }

                                                            @Override
                                                            public void onOk() {
                                                                AnswerReportDialogFragment answerDialog = AnswerReportDialogFragment.newInstance(testID, null);
                                                                answerDialog.show(getActivity().getSupportFragmentManager(), "Dialog_Answer");
                                                            }
                                                        });

                                                        dialog.show(getActivity().getSupportFragmentManager(), "Dialog Score");
                                                    }
                                                }).show(getActivity().getSupportFragmentManager(), "Dialog Info");
                                            } else {
                                                // Save progress
                                                MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                                                MySharePreferences.editor = MySharePreferences.preferences.edit();
                                                // The writing index is checked before CURRENT_PART
                                                // is moved to 3.
                                                int check = MySharePreferences.preferences.getInt("TEST_" + testID + "_PART_3_CURRENT_QUES", 0);
                                                if (check == 0) {
                                                    MySharePreferences.editor.putInt("TEST_" + testID + "_CURRENT_PART", 3);
                                                    MySharePreferences.editor.putInt("TEST_" + testID + "_PART_3_CURRENT_QUES", 0);
                                                }
                                                // Time saved for resume.
                                                MySharePreferences.editor.putInt("TEST_" + testID + "_TIME_REMAIN", ((MainActivity) getActivity()).test_time);
                                                MySharePreferences.editor.commit();

                                                ((MainActivity) getActivity()).isCountTime = false;

                                                // Writing part at index 0.
                                                TestWritingFragment frag = TestWritingFragment.newInstance(testID, 0);
                                                ((MainActivity) getActivity()).showQuangCaoFull(frag, 1);
                                            }
                                        }

                                        GoogleAnalytic.sendActiontracker(MainActivity.mTracker, "Test Screen", "Press button", "Next");
                                        break;
                                    case MotionEvent.ACTION_CANCEL: {
                                        v.setAlpha(1f);
                                        return false;
                                    }
                                }
                                return true;
                            }
                        });

                        // Previous button on the left.
                        ImageView prevBtn = new ImageView(getActivity());
                        prevBtn.setImageResource(R.drawable.btn_previous);
                        prevBtn.setAdjustViewBounds(true);

                        RelativeLayout.LayoutParams prevBtn_params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT, padding * 5);
                        prevBtn_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        prevBtn_params.addRule(RelativeLayout.BELOW, answer_id);
                        prevBtn_params.bottomMargin = padding;
                        prevBtn_params.leftMargin = padding;
                        prevBtn_params.topMargin = padding;

                        prevBtn.setLayoutParams(prevBtn_params);

                        prevBtn.setTag("PREVIOUS_BUTTON");

                        mainContent.addView(prevBtn);
                        // Previous handler: saves ungraded, saves time, then navigates back.
                        prevBtn.setOnTouchListener(new View.OnTouchListener() {
                            public boolean onTouch(View v, MotionEvent event) {
                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN:
                                        v.setAlpha(0.5f);
                                        break;
                                    case MotionEvent.ACTION_UP:
                                        v.setAlpha(1f);

                                        hideSoftKeyboard();

                                        // Saves without grading.
                                        savePressBack();

                                        // Save progress
                                        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                                        MySharePreferences.editor = MySharePreferences.preferences.edit();
                                        MySharePreferences.editor.putInt("TEST_" + testID + "_TIME_REMAIN", ((MainActivity) getActivity()).test_time);
                                        MySharePreferences.editor.commit();

                                        // Previous reading item.
                                        if (pos > 0) {
                                            pos--;

                                            TestReadingFragment frag = TestReadingFragment.newInstance(testID, pos);

                                            ((MainActivity) getActivity()).showQuangCaoFull(frag, 2);
                                        } else {
                                            // The last listening item's index is the stored count
                                            // minus one.
                                            int position = MySharePreferences.getTestListeningParentTotalQues(getActivity(), testID);

                                            TestListeningFragment frag = TestListeningFragment.newInstance(testID, position - 1);

                                            ((MainActivity) getActivity()).showQuangCaoFull(frag, 2);
                                        }

                                        // Event sent after either navigation.
                                        GoogleAnalytic.sendActiontracker(MainActivity.mTracker, "Test Screen", "Press button", "Previous");
                                        break;
                                    case MotionEvent.ACTION_CANCEL: {
                                        v.setAlpha(1f);
                                        return false;
                                    }
                                }
                                return true;
                            }
                        });
                    }
                }
            }
        }

        // Turns on the options menu callbacks, so onCreateOptionsMenu and onPrepareOptionsMenu run
        // for this fragment. The lines after it show the action bar in white with an orange title
        // from R.string.test_read, keep the title image's space while hiding it, drop the icon and
        // set an orange back arrow.
        setHasOptionsMenu(true);
        ((MainActivity) getActivity()).getSupportActionBar().show();
        ((MainActivity) getActivity()).mToolbar.setBackgroundColor(Color.WHITE);

        ((MainActivity) getActivity()).actionBarTitle.setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).actionBarTitle.setTextColor(Color.rgb(249, 166, 26));
        ((MainActivity) getActivity()).actionBarTitle.setText(getString(R.string.test_read));

        ((MainActivity) getActivity()).actionBarTitleImage.setVisibility(View.INVISIBLE);
        ((MainActivity) getActivity()).actionBarIconImage.setVisibility(View.GONE);
        ((MainActivity) getActivity()).mToolbar.setNavigationIcon(R.drawable.ic_action_back_orange);

        // Runs after the views exist, because initQuestion writes to timeTitle.
        initQuestion();

        // Watches rootView for the keyboard. MainActivity's ad view is hidden while the keyboard
        // is open and shown again when it closes, if the ad view exists.
        new SoftKeyboardStateWatcher(rootView)
                .addSoftKeyboardStateListener(new SoftKeyboardStateWatcher.SoftKeyboardStateListener() {
                    @Override
                    public void onSoftKeyboardOpened(int keyboardHeightInPx) {
                        // Null check, since mAdView may not be set.
                        if (((MainActivity) getActivity()).mAdView != null)
                            ((MainActivity) getActivity()).mAdView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onSoftKeyboardClosed() {
                        if (((MainActivity) getActivity()).mAdView != null)
                            ((MainActivity) getActivity()).mAdView.setVisibility(View.VISIBLE);
                    }
                });

        // The inflated root, not yet attached; the container adds it.
        return root;
    }

    /**
     * Adds the answer widget for one child to mainContent, below that child's question view, and
     * tags it "Answer_tag_" + index so the next child can sit below it. The child's type picks the
     * widget: 2 a true/false pair, 5 three options as text or images, 8 four options, 11 an
     * optional option list plus a text box, 14 a text area. Saved choices or text for this pos and
     * index are restored. It returns the widget's id for the last child and 0 otherwise, and
     * onCreateView uses that id to place the buttons.
     */
    public int addAnswerLayout(final Question ques, LayoutInflater inflater, WebView myWebView, TextView questionTextView, final int index) {
        // 0 is returned for every child but the last, and for a type with no case.
        int answer_id = 0;
        // parseInt throws NumberFormatException for a type that is not a number.
        int questionType = Integer.parseInt(ques.getDang_cau_hoi());
        switch (questionType) {
            case 2:
                // Inflated with no parent, so the layout params set below take effect when it is
                // added.
                View answer_view = inflater.inflate(R.layout.true_false_pattern, null);

                // The next child's question view is placed below this widget's id, and so are the
                // buttons when this is the last child.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    answer_view.setId(ViewUlti.generateViewId());
                } else {
                    answer_view.setId(View.generateViewId());
                }

                RelativeLayout.LayoutParams answer_view_params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

                // The same "src" test as in onCreateView picks whichever of the two views was
                // added; the other has no id.
                if (ques.getCau_hoi().contains("src")) {
                    answer_view_params.addRule(RelativeLayout.BELOW, myWebView.getId());
                } else {
                    answer_view_params.addRule(RelativeLayout.BELOW, questionTextView.getId());
                }
                answer_view.setLayoutParams(answer_view_params);
                // Tag that the next child's question view looks up in mainContent.
                answer_view.setTag("Answer_tag_" + index);

                final ImageView button_true = (ImageView) answer_view.findViewById(R.id.true_dot_image);

                final ImageView button_false = (ImageView) answer_view.findViewById(R.id.false_dot_image);

                // Selection values: 1 for the true dot and 2 for the false dot, stored in the
                // child through setSelected.
                button_true.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        // A touch on the dot already chosen is ignored, and the event is not
                        // consumed.
                        if (ques.getSelected() == 1) return false;
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // Consuming the down event is what lets the view receive the later
                                // up event.
                                return true;
                            case MotionEvent.ACTION_UP:
                                // On release, the touched dot fills and the other empties, so
                                // exactly one stays marked.
                                button_true.setImageResource(R.drawable.dot_fill);
                                button_false.setImageResource(R.drawable.dot_empty);

                                ques.setSelected(1);

                                return true;
                            case MotionEvent.ACTION_CANCEL:
                                return false;
                        }
                        return true;
                    }
                });

                // False dot, selection value 2, with the same touch rules.
                button_false.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        if (ques.getSelected() == 2) return false;
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                return true;
                            case MotionEvent.ACTION_UP:
                                button_true.setImageResource(R.drawable.dot_empty);
                                button_false.setImageResource(R.drawable.dot_fill);

                                ques.setSelected(2);
                                return true;
                            case MotionEvent.ACTION_CANCEL:
                                return false;
                        }
                        return true;
                    }
                });

                // Added to mainContent before the restore below.
                mainContent.addView(answer_view);

                // Restores the choice that checkAnswer or savePressBack saved for this item and
                // child; -1 means nothing was saved. The read goes through
                // MySharePreferences.preferences as already set, without opening MyPref here.
                int saveSelect = MySharePreferences.preferences.getInt("TEST_" + testID + "_READ_QUESTION_" + pos + "_SELECT_" + index, -1);
                // Only the saved dot is filled; the other keeps its look from the layout.
                if (saveSelect == 1) {
                    button_true.setImageResource(R.drawable.dot_fill);
                    ques.setSelected(1);
                } else if (saveSelect == 2) {
                    button_false.setImageResource(R.drawable.dot_fill);
                    ques.setSelected(2);
                }

                // Last child: its widget id goes back to onCreateView for the buttons.
                if (index == listChildQuestions.size() - 1) {
                    answer_id = answer_view.getId();
                }
                break;
            // Type 5: three options, A to C, with selection values 1 to 3.
            case 5:
                // Option A alone decides. A name containing .jpg, .jpeg or .png, in all lower or
                // all upper case, selects the image layout, and B and C are then shown as images
                // too. Mixed case such as ".Png" does not match.
                if (ques.getAnswer_a().contains(".jpg") || ques.getAnswer_a().contains(".JPG") || ques.getAnswer_a().contains(".png")
                        || ques.getAnswer_a().contains(".PNG") || ques.getAnswer_a().contains(".jpeg") || ques.getAnswer_a().contains(".JPEG")) {
                    // answer_view and answer_view_params are reused from case 2, because the cases
                    // of a Java switch share one scope; this case assigns them instead of
                    // declaring them.
                    answer_view = inflater.inflate(R.layout.select_image_abc_pattern, null);

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        answer_view.setId(ViewUlti.generateViewId());
                    } else {
                        answer_view.setId(View.generateViewId());
                    }

                    answer_view_params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);

                    if (ques.getCau_hoi().contains("src")) {
                        answer_view_params.addRule(RelativeLayout.BELOW, myWebView.getId());
                    } else {
                        answer_view_params.addRule(RelativeLayout.BELOW, questionTextView.getId());
                    }
                    answer_view.setLayoutParams(answer_view_params);
                    answer_view.setTag("Answer_tag_" + index);

                    // Three web views from the layout, one per option.
                    final WebView answerAWebview = (WebView) answer_view.findViewById(R.id.answer_A);
                    final WebView answerBWebview = (WebView) answer_view.findViewById(R.id.answer_B);
                    final WebView answerCWebview = (WebView) answer_view.findViewById(R.id.answer_C);

                    // Scrollbars overlay the content, as for the question views.
                    answerAWebview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                    answerBWebview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                    answerCWebview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

                    answerAWebview.setBackgroundColor(Color.TRANSPARENT);
                    answerBWebview.setBackgroundColor(Color.TRANSPARENT);
                    answerCWebview.setBackgroundColor(Color.TRANSPARENT);

                    answerAWebview.getSettings().setDefaultFontSize(20);
                    answerBWebview.getSettings().setDefaultFontSize(20);
                    answerCWebview.getSettings().setDefaultFontSize(20);

                    // Each option page is redrawn one second after loading, as for the question
                    // views.
                    answerAWebview.setWebViewClient(new WebViewClient() {
                        @SuppressLint("NewApi")
                        @Override
                        public void onPageFinished(final WebView view, final String url) {
                            super.onPageFinished(view, url);
                            answerAWebview.postInvalidateDelayed(1000);
                        }
                    });

                    answerBWebview.setWebViewClient(new WebViewClient() {
                        @SuppressLint("NewApi")
                        @Override
                        public void onPageFinished(final WebView view, final String url) {
                            super.onPageFinished(view, url);
                            answerBWebview.postInvalidateDelayed(1000);
                        }
                    });

                    answerCWebview.setWebViewClient(new WebViewClient() {
                        @SuppressLint("NewApi")
                        @Override
                        public void onPageFinished(final WebView view, final String url) {
                            super.onPageFinished(view, url);
                            answerCWebview.postInvalidateDelayed(1000);
                        }
                    });

                    String answerA;
                    // checkAudio decides between a local content URI and a server URL for each
                    // option image, as for question images.
                    if (SongUtilities.checkAudio(ques.getAnswer_a())) {
                        String imageURL = "content://com.telvadex.hsk" + Environment.getExternalStorageDirectory() + "/HSKPractice/" + ques.getAnswer_a();
                        answerA = "<img src='" + imageURL + "'/>";
                    } else {
                        answerA = "<img src='" + AnalyticsApplication.SERVER_URL + "images/" + ques.getAnswer_a() + "'/>";
                    }

                    String answerB;
                    if (SongUtilities.checkAudio(ques.getAnswer_b())) {
                        String imageURL = "content://com.telvadex.hsk" + Environment.getExternalStorageDirectory() + "/HSKPractice/" + ques.getAnswer_b();
                        answerB = "<img src='" + imageURL + "'/>";
                    } else {
                        answerB = "<img src='" + AnalyticsApplication.SERVER_URL + "images/" + ques.getAnswer_b() + "'/>";
                    }

                    String answerC;
                    if (SongUtilities.checkAudio(ques.getAnswer_c())) {
                        String imageURL = "content://com.telvadex.hsk" + Environment.getExternalStorageDirectory() + "/HSKPractice/" + ques.getAnswer_c();
                        answerC = "<img src='" + imageURL + "'/>";
                    } else {
                        answerC = "<img src='" + AnalyticsApplication.SERVER_URL + "images/" + ques.getAnswer_c() + "'/>";
                    }

                    // Example: an option A of "cat.png" from the server becomes "<b>A. </b><img
                    // src='" + SERVER_URL + "images/cat.png'/>".
                    answerA = "<b>A. " + "</b>" + answerA;
                    answerB = "<b>B. " + "</b>" + answerB;
                    answerC = "<b>C. " + "</b>" + answerC;

                    // Same page wrapper as the question pages, so images scale to the view width.
                    String htmlA = "<html><body style=\"background-color: transparent;\"><div align = \"justify\"><style>img{max-width: 100%; width:auto; height: auto;}</style>" + answerA + "</div></body></html>";
                    answerA = String.format(" %s ", htmlA);

                    String htmlB = "<html><body style=\"background-color: transparent;\"><div align = \"justify\"><style>img{max-width: 100%; width:auto; height: auto;}</style>" + answerB + "</div></body></html>";
                    answerB = String.format(" %s ", htmlB);

                    String htmlC = "<html><body style=\"background-color: transparent;\"><div align = \"justify\"><style>img{max-width: 100%; width:auto; height: auto;}</style>" + answerC + "</div></body></html>";
                    answerC = String.format(" %s ", htmlC);

                    // Each option is its own page, with no base URL.
                    answerAWebview.loadDataWithBaseURL(null, answerA, "text/html", "UTF-8", null);
                    answerBWebview.loadDataWithBaseURL(null, answerB, "text/html", "UTF-8", null);
                    answerCWebview.loadDataWithBaseURL(null, answerC, "text/html", "UTF-8", null);

                    // Dots A, B and C map to selection values 1, 2 and 3.
                    final ImageView button_A2 = (ImageView) answer_view.findViewById(R.id.answer_A_dot_image);
                    final ImageView button_B2 = (ImageView) answer_view.findViewById(R.id.answer_B_dot_image);
                    final ImageView button_C2 = (ImageView) answer_view.findViewById(R.id.answer_C_dot_image);

                    // Same touch rules as the true/false dots: the chosen dot ignores touches,
                    // down is consumed, and up fills this dot and empties the others.
                    button_A2.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {
                            if (ques.getSelected() == 1) return false;
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    return true;
                                case MotionEvent.ACTION_UP:
                                    button_A2.setImageResource(R.drawable.dot_fill);
                                    button_B2.setImageResource(R.drawable.dot_empty);
                                    button_C2.setImageResource(R.drawable.dot_empty);

                                    ques.setSelected(1);
                                    return true;
                                case MotionEvent.ACTION_CANCEL:
                                    return false;
                            }
                            return true;
                        }
                    });

                    button_B2.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {
                            if (ques.getSelected() == 2) return false;
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    return true;
                                case MotionEvent.ACTION_UP:
                                    button_A2.setImageResource(R.drawable.dot_empty);
                                    button_B2.setImageResource(R.drawable.dot_fill);
                                    button_C2.setImageResource(R.drawable.dot_empty);

                                    ques.setSelected(2);
                                    return true;
                                case MotionEvent.ACTION_CANCEL:
                                    return false;
                            }
                            return true;
                        }
                    });

                    button_C2.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {
                            if (ques.getSelected() == 3) return false;
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    return true;
                                case MotionEvent.ACTION_UP:
                                    button_A2.setImageResource(R.drawable.dot_empty);
                                    button_B2.setImageResource(R.drawable.dot_empty);
                                    button_C2.setImageResource(R.drawable.dot_fill);

                                    ques.setSelected(3);
                                    return true;
                                case MotionEvent.ACTION_CANCEL:
                                    return false;
                            }
                            return true;
                        }
                    });

                    // saveSelect was declared in case 2. The restore fills the dot for 1, 2 or 3.
                    saveSelect = MySharePreferences.preferences.getInt("TEST_" + testID + "_READ_QUESTION_" + pos + "_SELECT_" + index, -1);
                    if (saveSelect == 1) {
                        button_A2.setImageResource(R.drawable.dot_fill);
                        ques.setSelected(1);
                    } else if (saveSelect == 2) {
                        button_B2.setImageResource(R.drawable.dot_fill);
                        ques.setSelected(2);
                    } else if (saveSelect == 3) {
                        button_C2.setImageResource(R.drawable.dot_fill);
                        ques.setSelected(3);
                    }

                    // Here the widget is added after the restore, unlike case 2. Both happen
                    // before onCreateView returns, so the order does not change the result.
                    mainContent.addView(answer_view);

                    // Id returned only for the last child.
                    if (index == listChildQuestions.size() - 1) answer_id = answer_view.getId();
                } else {
                    // Text options in the select_abc_pattern layout.
                    answer_view = inflater.inflate(R.layout.select_abc_pattern, null);

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        answer_view.setId(ViewUlti.generateViewId());
                    } else {
                        answer_view.setId(View.generateViewId());
                    }

                    answer_view_params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);

                    if (ques.getCau_hoi().contains("src")) {
                        answer_view_params.addRule(RelativeLayout.BELOW, myWebView.getId());
                    } else {
                        answer_view_params.addRule(RelativeLayout.BELOW, questionTextView.getId());
                    }
                    answer_view.setLayoutParams(answer_view_params);
                    answer_view.setTag("Answer_tag_" + index);

                    final TextView answerATextView = (TextView) answer_view.findViewById(R.id.answer_A);
                    final TextView answerBTextView = (TextView) answer_view.findViewById(R.id.answer_B);
                    final TextView answerCTextView = (TextView) answer_view.findViewById(R.id.answer_C);

                    // Plain text with a letter prefix, e.g. "A. " followed by answer_a.
                    answerATextView.setText("A. " + ques.getAnswer_a());
                    answerBTextView.setText("B. " + ques.getAnswer_b());
                    answerCTextView.setText("C. " + ques.getAnswer_c());

                    // When the child question contains media, the option texts are hidden and only
                    // the dots show.
                    if (ques.getCau_hoi().contains("src")) {
                        answerATextView.setVisibility(View.GONE);
                        answerBTextView.setVisibility(View.GONE);
                        answerCTextView.setVisibility(View.GONE);
                    }

                    // Dots A, B and C give selection values 1, 2 and 3.
                    final ImageView button_A = (ImageView) answer_view.findViewById(R.id.answer_A_dot_image);
                    final ImageView button_B = (ImageView) answer_view.findViewById(R.id.answer_B_dot_image);
                    final ImageView button_C = (ImageView) answer_view.findViewById(R.id.answer_C_dot_image);

                    // Same dot behaviour as the image layout.
                    button_A.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {
                            if (ques.getSelected() == 1) return false;
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    return true;
                                case MotionEvent.ACTION_UP:
                                    button_A.setImageResource(R.drawable.dot_fill);
                                    button_B.setImageResource(R.drawable.dot_empty);
                                    button_C.setImageResource(R.drawable.dot_empty);

                                    ques.setSelected(1);
                                    return true;
                                case MotionEvent.ACTION_CANCEL:
                                    return false;
                            }
                            return true;
                        }
                    });

                    button_B.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {
                            if (ques.getSelected() == 2) return false;
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    return true;
                                case MotionEvent.ACTION_UP:
                                    button_A.setImageResource(R.drawable.dot_empty);
                                    button_B.setImageResource(R.drawable.dot_fill);
                                    button_C.setImageResource(R.drawable.dot_empty);

                                    ques.setSelected(2);
                                    return true;
                                case MotionEvent.ACTION_CANCEL:
                                    return false;
                            }
                            return true;
                        }
                    });

                    button_C.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {
                            if (ques.getSelected() == 3) return false;
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    return true;
                                case MotionEvent.ACTION_UP:
                                    button_A.setImageResource(R.drawable.dot_empty);
                                    button_B.setImageResource(R.drawable.dot_empty);
                                    button_C.setImageResource(R.drawable.dot_fill);

                                    ques.setSelected(3);
                                    return true;
                                case MotionEvent.ACTION_CANCEL:
                                    return false;
                            }
                            return true;
                        }
                    });

                    // Restores 1, 2 or 3 from the saved key; -1 leaves all dots as laid out.
                    saveSelect = MySharePreferences.preferences.getInt("TEST_" + testID + "_READ_QUESTION_" + pos + "_SELECT_" + index, -1);
                    if (saveSelect == 1) {
                        button_A.setImageResource(R.drawable.dot_fill);
                        ques.setSelected(1);
                    } else if (saveSelect == 2) {
                        button_B.setImageResource(R.drawable.dot_fill);
                        ques.setSelected(2);
                    } else if (saveSelect == 3) {
                        button_C.setImageResource(R.drawable.dot_fill);
                        ques.setSelected(3);
                    }

                    // Adds the text-option widget to mainContent.
                    mainContent.addView(answer_view);

                    if (index == listChildQuestions.size() - 1) answer_id = answer_view.getId();
                }
                break;
            // Type 8: four text options, with values 1 to 4.
            case 8:
                // Reuses answer_view from case 2's declaration.
                answer_view = inflater.inflate(R.layout.select_abcd_pattern, null);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    answer_view.setId(ViewUlti.generateViewId());
                } else {
                    answer_view.setId(View.generateViewId());
                }

                answer_view_params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

                if (ques.getCau_hoi().contains("src")) {
                    answer_view_params.addRule(RelativeLayout.BELOW, myWebView.getId());
                } else {
                    answer_view_params.addRule(RelativeLayout.BELOW, questionTextView.getId());
                }
                answer_view.setLayoutParams(answer_view_params);
                answer_view.setTag("Answer_tag_" + index);

                TextView answerATextView = (TextView) answer_view.findViewById(R.id.answer_A);
                TextView answerBTextView = (TextView) answer_view.findViewById(R.id.answer_B);
                TextView answerCTextView = (TextView) answer_view.findViewById(R.id.answer_C);
                TextView answerDTextView = (TextView) answer_view.findViewById(R.id.answer_D);

                // Each option is shown as its letter plus its text.
                answerATextView.setText("A. " + ques.getAnswer_a());
                answerBTextView.setText("B. " + ques.getAnswer_b());
                answerCTextView.setText("C. " + ques.getAnswer_c());
                answerDTextView.setText("D. " + ques.getAnswer_d());

                // Dots A to D map to values 1 to 4.
                final ImageView button_A1 = (ImageView) answer_view.findViewById(R.id.answer_A_dot_image);
                final ImageView button_B1 = (ImageView) answer_view.findViewById(R.id.answer_B_dot_image);
                final ImageView button_C1 = (ImageView) answer_view.findViewById(R.id.answer_C_dot_image);
                final ImageView button_D1 = (ImageView) answer_view.findViewById(R.id.answer_D_dot_image);

                // Each dot ignores touches once it is chosen. On release it fills itself and
                // empties the other three.
                button_A1.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        if (ques.getSelected() == 1) return false;
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                return true;
                            case MotionEvent.ACTION_UP:
                                button_A1.setImageResource(R.drawable.dot_fill);
                                button_B1.setImageResource(R.drawable.dot_empty);
                                button_C1.setImageResource(R.drawable.dot_empty);
                                button_D1.setImageResource(R.drawable.dot_empty);

                                ques.setSelected(1);
                                return true;
                            case MotionEvent.ACTION_CANCEL:
                                return false;
                        }
                        return true;
                    }
                });

                button_B1.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        if (ques.getSelected() == 2) return false;
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                return true;
                            case MotionEvent.ACTION_UP:
                                button_A1.setImageResource(R.drawable.dot_empty);
                                button_B1.setImageResource(R.drawable.dot_fill);
                                button_C1.setImageResource(R.drawable.dot_empty);
                                button_D1.setImageResource(R.drawable.dot_empty);

                                ques.setSelected(2);
                                return true;
                            case MotionEvent.ACTION_CANCEL:
                                return false;
                        }
                        return true;
                    }
                });

                button_C1.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        if (ques.getSelected() == 3) return false;
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                return true;
                            case MotionEvent.ACTION_UP:
                                button_A1.setImageResource(R.drawable.dot_empty);
                                button_B1.setImageResource(R.drawable.dot_empty);
                                button_C1.setImageResource(R.drawable.dot_fill);
                                button_D1.setImageResource(R.drawable.dot_empty);

                                ques.setSelected(3);
                                return true;
                            case MotionEvent.ACTION_CANCEL:
                                return false;
                        }
                        return true;
                    }
                });

                button_D1.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        if (ques.getSelected() == 4) return false;
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                return true;
                            case MotionEvent.ACTION_UP:
                                button_A1.setImageResource(R.drawable.dot_empty);
                                button_B1.setImageResource(R.drawable.dot_empty);
                                button_C1.setImageResource(R.drawable.dot_empty);
                                button_D1.setImageResource(R.drawable.dot_fill);

                                ques.setSelected(4);
                                return true;
                            case MotionEvent.ACTION_CANCEL:
                                return false;
                        }
                        return true;
                    }
                });

                // Restore for values 1 to 4.
                saveSelect = MySharePreferences.preferences.getInt("TEST_" + testID + "_READ_QUESTION_" + pos + "_SELECT_" + index, -1);
                if (saveSelect == 1) {
                    button_A1.setImageResource(R.drawable.dot_fill);
                    ques.setSelected(1);
                } else if (saveSelect == 2) {
                    button_B1.setImageResource(R.drawable.dot_fill);
                    ques.setSelected(2);
                } else if (saveSelect == 3) {
                    button_C1.setImageResource(R.drawable.dot_fill);
                    ques.setSelected(3);
                } else if (saveSelect == 4) {
                    button_D1.setImageResource(R.drawable.dot_fill);
                    ques.setSelected(4);
                }

                mainContent.addView(answer_view);

                // Id returned for the last child.
                if (index == listChildQuestions.size() - 1) answer_id = answer_view.getId();
                break;
            // Type 11: any non-empty options are listed as plain text, then a text box takes the
            // typed answer.
            case 11:
                // These stay null when absent; the chain and the text box placement below check
                // them.
                TextView A = null;
                TextView B = null;
                TextView C = null;
                TextView D = null;
                // The list is built only if option A is non-empty. B, C and D are checked inside
                // this block, so with A empty none of them is shown.
                if (ques.getAnswer_a() != null && !ques.getAnswer_a().equals("")) {
                    // padding is declared inside this block, so it exists only while the options
                    // are built.
                    int padding = (int) ScreenUlti.getPx(getActivity(), 10);

                    A = new TextView(getActivity());

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        A.setId(ViewUlti.generateViewId());
                    } else {
                        A.setId(View.generateViewId());
                    }

                    // A sits below the child's question view.
                    RelativeLayout.LayoutParams A_params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);

                    if (ques.getCau_hoi().contains("src")) {
                        A_params.addRule(RelativeLayout.BELOW, myWebView.getId());
                    } else {
                        A_params.addRule(RelativeLayout.BELOW, questionTextView.getId());
                    }
                    A.setLayoutParams(A_params);
                    A.setPadding(padding, padding, padding, padding);
                    A.setTextColor(Color.BLACK);
                    A.setText("A. " + ques.getAnswer_a());
                    mainContent.addView(A);

                    // B goes directly below A.
                    if (ques.getAnswer_b() != null && !ques.getAnswer_b().equals("")) {
                        B = new TextView(getActivity());

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            B.setId(ViewUlti.generateViewId());
                        } else {
                            B.setId(View.generateViewId());
                        }

                        RelativeLayout.LayoutParams B_params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);

                        B_params.addRule(RelativeLayout.BELOW, A.getId());
                        B.setLayoutParams(B_params);
                        B.setPadding(padding, padding, padding, padding);
                        B.setTextColor(Color.BLACK);
                        B.setText("B. " + ques.getAnswer_b());
                        mainContent.addView(B);
                    }

                    // C goes below B if B exists, else below A.
                    if (ques.getAnswer_c() != null && !ques.getAnswer_c().equals("")) {
                        C = new TextView(getActivity());

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            C.setId(ViewUlti.generateViewId());
                        } else {
                            C.setId(View.generateViewId());
                        }

                        RelativeLayout.LayoutParams C_params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);

                        // With A and C set and B empty, C is placed below A.
                        if (B != null) {
                            C_params.addRule(RelativeLayout.BELOW, B.getId());
                        } else {
                            C_params.addRule(RelativeLayout.BELOW, A.getId());
                        }
                        C.setLayoutParams(C_params);
                        C.setPadding(padding, padding, padding, padding);
                        C.setTextColor(Color.BLACK);
                        C.setText("C. " + ques.getAnswer_c());
                        mainContent.addView(C);
                    }

                    // D goes below the nearest option above it that exists.
                    if (ques.getAnswer_d() != null && !ques.getAnswer_d().equals("")) {
                        D = new TextView(getActivity());

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            D.setId(ViewUlti.generateViewId());
                        } else {
                            D.setId(View.generateViewId());
                        }

                        RelativeLayout.LayoutParams D_params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);

                        // Example: with A and D set and B and C empty, D is placed below A.
                        if (C != null) {
                            D_params.addRule(RelativeLayout.BELOW, C.getId());
                        } else {
                            if (B != null) {
                                D_params.addRule(RelativeLayout.BELOW, B.getId());
                            } else {
                                D_params.addRule(RelativeLayout.BELOW, A.getId());
                            }
                        }
                        D.setLayoutParams(D_params);
                        D.setPadding(padding, padding, padding, padding);
                        D.setTextColor(Color.BLACK);
                        D.setText("D. " + ques.getAnswer_d());
                        mainContent.addView(D);
                    }
                }

                // Text box widget, placed after the options.
                View textbox_view = inflater.inflate(R.layout.textbox_pattern, null);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    textbox_view.setId(ViewUlti.generateViewId());
                } else {
                    textbox_view.setId(View.generateViewId());
                }

                RelativeLayout.LayoutParams textbox_view_params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Placed below the lowest option shown, or below the question view when no options
                // were built.
                if (A != null) {
                    if (D != null) {
                        textbox_view_params.addRule(RelativeLayout.BELOW, D.getId());
                    } else if (C != null) {
                        textbox_view_params.addRule(RelativeLayout.BELOW, C.getId());
                    } else if (B != null) {
                        textbox_view_params.addRule(RelativeLayout.BELOW, B.getId());
                    } else {
                        textbox_view_params.addRule(RelativeLayout.BELOW, A.getId());
                    }
                } else {
                    // No options: the same "src" test picks the question view to sit under.
                    if (ques.getCau_hoi().contains("src")) {
                        textbox_view_params.addRule(RelativeLayout.BELOW, myWebView.getId());
                    } else {
                        textbox_view_params.addRule(RelativeLayout.BELOW, questionTextView.getId());
                    }
                }

                textbox_view.setLayoutParams(textbox_view_params);
                // The text box widget carries the tag the next child uses, not the options.
                textbox_view.setTag("Answer_tag_" + index);
                // The EditText inside the inflated widget, found by its id.
                EditText textBox = (EditText) textbox_view.findViewById(R.id.text_box);
                // Tag that checkAnswer and savePressBack use to find this box. The index keeps the
                // boxes of different children apart.
                textBox.setTag("Textbox_" + index);
                // Restores the saved text, or "" when none is saved.
                textBox.setText(MySharePreferences.preferences.getString("TEST_" + testID + "_READ_QUESTION_" + pos + "_TEXTBOX_" + index, ""));
                mainContent.addView(textbox_view);

                // Id returned for the last child.
                if (index == listChildQuestions.size() - 1) {
                    answer_id = textbox_view.getId();
                }
                break;
            // Type 14: a text area, laid out like the text box but with no option list.
            case 14:
                // Inflated with no parent.
                View textarea_view = inflater.inflate(R.layout.textarea_pattern, null);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    textarea_view.setId(ViewUlti.generateViewId());
                } else {
                    textarea_view.setId(View.generateViewId());
                }

                RelativeLayout.LayoutParams textarea_view_layout_params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

                if (ques.getCau_hoi().contains("src")) {
                    textarea_view_layout_params.addRule(RelativeLayout.BELOW, myWebView.getId());
                } else {
                    textarea_view_layout_params.addRule(RelativeLayout.BELOW, questionTextView.getId());
                }
                textarea_view.setLayoutParams(textarea_view_layout_params);
                textarea_view.setTag("Answer_tag_" + index);

                // The text area inside the widget.
                EditText textArea = (EditText) textarea_view.findViewById(R.id.text_area);
                // Tag used by checkAnswer and savePressBack.
                textArea.setTag("TextArea_" + index);
                // Saved text restored, empty when nothing is saved.
                textArea.setText(MySharePreferences.preferences.getString("TEST_" + testID + "_READ_QUESTION_" + pos + "_TEXTAREA_" + index, ""));
                mainContent.addView(textarea_view);

                if (index == listChildQuestions.size() - 1) {
                    answer_id = textarea_view.getId();
                }
                break;
        }

        // Non-zero only for the last child of a handled type.
        return answer_id;
    }

    /**
     * Grades every child in listChildQuestions with the branch for the passed question's type and
     * stores the results for this pos. For each child it saves the choice or text and keeps
     * READ_RIGHT_ANSWER in step through that child's _ADDED_ flag. At the end it stores whether
     * the whole item was right. The callers pass the last child, so that child's type grades all
     * of them. It finishes by leaving MySharePreferences.editor as an editor on MyPref, which the
     * Submit and finishing code then reuse.
     */
    public void checkAnswer(Question question) {
        // Children right in this grading only; the stored READ_RIGHT_ANSWER counts across items.
        int rightCount = 0;
        // The type comes from the argument, not from each child.
        int questionType = Integer.parseInt(question.getDang_cau_hoi());
        switch (questionType) {
            case 2:
                // True/false: A means value 1 and B means value 2.
                for (int index = 0; index < listChildQuestions.size(); index++) {
                    Question ques = listChildQuestions.get(index);

                    boolean check = false;
                    // The stored answer letter; the comparisons with equals are case sensitive.
                    String answer = ques.getDap_an();

                    // Any letter other than A or B leaves the child counted wrong.
                    if (answer.equals("A")) {
                        check = listChildQuestions.get(index).getSelected() == 1;
                    } else if (answer.equals("B")) {
                        check = listChildQuestions.get(index).getSelected() == 2;
                    }

                    // Count Right Answer
                    if (check) {
                        rightCount++;

                        // Save progress
                        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                        MySharePreferences.editor = MySharePreferences.preferences.edit();
                        // The count goes up only while _ADDED_ shows the child is not counted yet,
                        // so grading the same correct answer again never counts twice, whatever
                        // Previous saved in between. Example: on a first visit A is correct and
                        // chosen. _ADDED_ is 0, so the count goes up by 1 and _ADDED_ becomes 1. On
                        // a revisit with A still chosen, _ADDED_ is 1 and nothing changes.
                        if (MySharePreferences.preferences.getInt("TEST_" + testID + "_READ_QUESTION_" + pos + "_ADDED_" + index, 0) != 1) {
                            int rightAnswer = MySharePreferences.preferences.getInt("TEST_" + testID + "_READ_RIGHT_ANSWER", 0) + 1;
                            MySharePreferences.editor.putInt("TEST_" + testID + "_READ_RIGHT_ANSWER", rightAnswer);
                            MySharePreferences.editor.putInt("TEST_" + testID + "_READ_QUESTION_" + pos + "_ADDED_" + index, 1);
                        }
                        // The choice is saved on every grading, right or wrong, so addAnswerLayout
                        // restores it.
                        MySharePreferences.editor.putInt("TEST_" + testID + "_READ_QUESTION_" + pos + "_SELECT_" + index, listChildQuestions.get(index).getSelected());
                        MySharePreferences.editor.commit();
                    } else {
                        // Save progress
                        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                        MySharePreferences.editor = MySharePreferences.preferences.edit();
                        // The count goes down only if this child had been added before. Example:
                        // the saved choice is 1 (correct, _ADDED_ is 1) and the user now picks 2.
                        // Since the flag is 1, the count drops by 1 and _ADDED_ goes back to 0. A
                        // wrong answer that replaces another wrong answer leaves the count alone.
                        if (MySharePreferences.preferences.getInt("TEST_" + testID + "_READ_QUESTION_" + pos + "_ADDED_" + index, 0) == 1) {
                            int rightAnswer = MySharePreferences.preferences.getInt("TEST_" + testID + "_READ_RIGHT_ANSWER", 0) - 1;
                            MySharePreferences.editor.putInt("TEST_" + testID + "_READ_RIGHT_ANSWER", rightAnswer);
                            MySharePreferences.editor.putInt("TEST_" + testID + "_READ_QUESTION_" + pos + "_ADDED_" + index, 0);
                        }
                        MySharePreferences.editor.putInt("TEST_" + testID + "_READ_QUESTION_" + pos + "_SELECT_" + index, listChildQuestions.get(index).getSelected());
                        MySharePreferences.editor.commit();
                    }
                }
                break;
            // Three options: A, B and C map to 1, 2 and 3.
            case 5:
                for (int index = 0; index < listChildQuestions.size(); index++) {
                    Question ques = listChildQuestions.get(index);

                    boolean check = false;
                    String answer = ques.getDap_an();

                    // Case-sensitive match of the stored letter to the selection value; anything
                    // else counts as wrong.
                    if (answer.equals("A")) {
                        check = listChildQuestions.get(index).getSelected() == 1;
                    } else if (answer.equals("B")) {
                        check = listChildQuestions.get(index).getSelected() == 2;
                    } else if (answer.equals("C")) {
                        check = listChildQuestions.get(index).getSelected() == 3;
                    }

                    // Count Right Answer
                    if (check) {
                        rightCount++;
                        // Save progress
                        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                        MySharePreferences.editor = MySharePreferences.preferences.edit();
                        // Same _ADDED_ rule as the true/false branch, so grading this child again
                        // does not change the count twice.
                        if (MySharePreferences.preferences.getInt("TEST_" + testID + "_READ_QUESTION_" + pos + "_ADDED_" + index, 0) != 1) {
                            int rightAnswer = MySharePreferences.preferences.getInt("TEST_" + testID + "_READ_RIGHT_ANSWER", 0) + 1;
                            MySharePreferences.editor.putInt("TEST_" + testID + "_READ_RIGHT_ANSWER", rightAnswer);
                            MySharePreferences.editor.putInt("TEST_" + testID + "_READ_QUESTION_" + pos + "_ADDED_" + index, 1);
                        }
                        MySharePreferences.editor.putInt("TEST_" + testID + "_READ_QUESTION_" + pos + "_SELECT_" + index, listChildQuestions.get(index).getSelected());
                        MySharePreferences.editor.commit();
                    } else {
                        // Save progress
                        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                        MySharePreferences.editor = MySharePreferences.preferences.edit();
                        if (MySharePreferences.preferences.getInt("TEST_" + testID + "_READ_QUESTION_" + pos + "_ADDED_" + index, 0) == 1) {
                            int rightAnswer = MySharePreferences.preferences.getInt("TEST_" + testID + "_READ_RIGHT_ANSWER", 0) - 1;
                            MySharePreferences.editor.putInt("TEST_" + testID + "_READ_RIGHT_ANSWER", rightAnswer);
                            MySharePreferences.editor.putInt("TEST_" + testID + "_READ_QUESTION_" + pos + "_ADDED_" + index, 0);
                        }
                        // The selection is saved in both outcomes so the layout can restore it.
                        MySharePreferences.editor.putInt("TEST_" + testID + "_READ_QUESTION_" + pos + "_SELECT_" + index, listChildQuestions.get(index).getSelected());
                        MySharePreferences.editor.commit();
                    }
                }
                break;
            // Four options: A to D map to 1 to 4.
            case 8:
                for (int index = 0; index < listChildQuestions.size(); index++) {
                    Question ques = listChildQuestions.get(index);

                    boolean check = false;
                    String answer = ques.getDap_an();

                    // An unselected child, or a stored value other than the four letters, counts
                    // as wrong.
                    if (answer.equals("A")) {
                        check = listChildQuestions.get(index).getSelected() == 1;
                    } else if (answer.equals("B")) {
                        check = listChildQuestions.get(index).getSelected() == 2;
                    } else if (answer.equals("C")) {
                        check = listChildQuestions.get(index).getSelected() == 3;
                    } else if (answer.equals("D")) {
                        check = listChildQuestions.get(index).getSelected() == 4;
                    }

                    // Count Right Answer
                    if (check) {
                        rightCount++;

                        // Save progress
                        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                        MySharePreferences.editor = MySharePreferences.preferences.edit();
                        if (MySharePreferences.preferences.getInt("TEST_" + testID + "_READ_QUESTION_" + pos + "_ADDED_" + index, 0) != 1) {
                            int rightAnswer = MySharePreferences.preferences.getInt("TEST_" + testID + "_READ_RIGHT_ANSWER", 0) + 1;
                            MySharePreferences.editor.putInt("TEST_" + testID + "_READ_RIGHT_ANSWER", rightAnswer);
                            MySharePreferences.editor.putInt("TEST_" + testID + "_READ_QUESTION_" + pos + "_ADDED_" + index, 1);
                        }
                        MySharePreferences.editor.putInt("TEST_" + testID + "_READ_QUESTION_" + pos + "_SELECT_" + index, listChildQuestions.get(index).getSelected());
                        MySharePreferences.editor.commit();
                    } else {
                        // Save progress
                        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                        MySharePreferences.editor = MySharePreferences.preferences.edit();
                        if (MySharePreferences.preferences.getInt("TEST_" + testID + "_READ_QUESTION_" + pos + "_ADDED_" + index, 0) == 1) {
                            int rightAnswer = MySharePreferences.preferences.getInt("TEST_" + testID + "_READ_RIGHT_ANSWER", 0) - 1;
                            MySharePreferences.editor.putInt("TEST_" + testID + "_READ_RIGHT_ANSWER", rightAnswer);
                            MySharePreferences.editor.putInt("TEST_" + testID + "_READ_QUESTION_" + pos + "_ADDED_" + index, 0);
                        }
                        MySharePreferences.editor.putInt("TEST_" + testID + "_READ_QUESTION_" + pos + "_SELECT_" + index, listChildQuestions.get(index).getSelected());
                        MySharePreferences.editor.commit();
                    }
                }
                break;
            // Typed answers are compared with the stored answer after lower-casing and trimming
            // both.
            case 11:
                for (int index = 0; index < listChildQuestions.size(); index++) {
                    Question ques = listChildQuestions.get(index);

                    // Example: a stored " Cat " and a typed "cat" both become "cat" and match.
                    String answer = ques.getDap_an().toLowerCase().trim();

                    // Found by the tag set in addAnswerLayout, so the box for this index must
                    // exist in mainContent.
                    EditText textBox = (EditText) mainContent.findViewWithTag("Textbox_" + index);
                    String userAnswer = textBox.getText().toString().toLowerCase().trim();

                    // Count Right Answer
                    if (userAnswer.equals(answer)) {
                        // Counted the same way as in the choice branches.
                        rightCount++;

                        // Save progress
                        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                        MySharePreferences.editor = MySharePreferences.preferences.edit();

                        if (MySharePreferences.preferences.getInt("TEST_" + testID + "_READ_QUESTION_" + pos + "_ADDED_" + index, 0) != 1) {
                            int rightAnswer = MySharePreferences.preferences.getInt("TEST_" + testID + "_READ_RIGHT_ANSWER", 0) + 1;
                            MySharePreferences.editor.putInt("TEST_" + testID + "_READ_RIGHT_ANSWER", rightAnswer);
                            MySharePreferences.editor.putInt("TEST_" + testID + "_READ_QUESTION_" + pos + "_ADDED_" + index, 1);
                        }
                        // The raw typed text is saved, not the lower-cased form, so the restore
                        // shows what was typed.
                        MySharePreferences.editor.putString("TEST_" + testID + "_READ_QUESTION_" + pos + "_TEXTBOX_" + index, textBox.getText().toString());
                        MySharePreferences.editor.commit();
                    } else {
                        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                        MySharePreferences.editor = MySharePreferences.preferences.edit();

                        // Wrong now but counted before: the count goes back down by one.
                        if (MySharePreferences.preferences.getInt("TEST_" + testID + "_READ_QUESTION_" + pos + "_ADDED_" + index, 0) == 1) {
                            int rightAnswer = MySharePreferences.preferences.getInt("TEST_" + testID + "_READ_RIGHT_ANSWER", 0) - 1;
                            MySharePreferences.editor.putInt("TEST_" + testID + "_READ_RIGHT_ANSWER", rightAnswer);
                            MySharePreferences.editor.putInt("TEST_" + testID + "_READ_QUESTION_" + pos + "_ADDED_" + index, 0);
                        }
                        // The text is saved in either outcome.
                        MySharePreferences.editor.putString("TEST_" + testID + "_READ_QUESTION_" + pos + "_TEXTBOX_" + index, textBox.getText().toString());
                        MySharePreferences.editor.commit();

                    }
                }
                break;
            // Text areas are graded like text boxes.
            case 14:
                for (int index = 0; index < listChildQuestions.size(); index++) {
                    Question ques = listChildQuestions.get(index);

                    String answer = ques.getDap_an().toLowerCase().trim();

                    // Looked up by the "TextArea_" tag.
                    EditText textArea = (EditText) mainContent.findViewWithTag("TextArea_" + index);
                    String userAnswer = textArea.getText().toString().toLowerCase().trim();

                    // Case and outer spaces are ignored, but inner spaces must match.
                    if (userAnswer.equals(answer)) {
                        // Count Right Answer
                        rightCount++;

                        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                        MySharePreferences.editor = MySharePreferences.preferences.edit();

                        if (MySharePreferences.preferences.getInt("TEST_" + testID + "_READ_QUESTION_" + pos + "_ADDED_" + index, 0) != 1) {
                            int rightAnswer = MySharePreferences.preferences.getInt("TEST_" + testID + "_READ_RIGHT_ANSWER", 0) + 1;
                            MySharePreferences.editor.putInt("TEST_" + testID + "_READ_RIGHT_ANSWER", rightAnswer);
                            MySharePreferences.editor.putInt("TEST_" + testID + "_READ_QUESTION_" + pos + "_ADDED_" + index, 1);
                        }
                        // Raw text saved under the TEXTAREA key.
                        MySharePreferences.editor.putString("TEST_" + testID + "_READ_QUESTION_" + pos + "_TEXTAREA_" + index, textArea.getText().toString());
                        MySharePreferences.editor.commit();
                    } else {
                        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                        MySharePreferences.editor = MySharePreferences.preferences.edit();

                        if (MySharePreferences.preferences.getInt("TEST_" + testID + "_READ_QUESTION_" + pos + "_ADDED_" + index, 0) == 1) {
                            int rightAnswer = MySharePreferences.preferences.getInt("TEST_" + testID + "_READ_RIGHT_ANSWER", 0) - 1;
                            MySharePreferences.editor.putInt("TEST_" + testID + "_READ_RIGHT_ANSWER", rightAnswer);
                            MySharePreferences.editor.putInt("TEST_" + testID + "_READ_QUESTION_" + pos + "_ADDED_" + index, 0);
                        }
                        // Saved even when wrong.
                        MySharePreferences.editor.putString("TEST_" + testID + "_READ_QUESTION_" + pos + "_TEXTAREA_" + index, textArea.getText().toString());
                        MySharePreferences.editor.commit();
                    }
                }
        }

        // The item is marked fully right (1) only when every child is right, else 0. An empty child
        // list gives 0 == 0 and marks it as well. So does a type that no branch handles, when the
        // list is empty.
        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        MySharePreferences.editor = MySharePreferences.preferences.edit();
        MySharePreferences.editor.putInt("TEST_" + testID + "_READ_QUESTION_" + pos, rightCount == listChildQuestions.size() ? 1 : 0);
        MySharePreferences.editor.commit();
    }

    /**
     * Saves the children's current choices or typed text for this pos without grading, so
     * READ_RIGHT_ANSWER and the _ADDED_ flags stay as the last checkAnswer left them. The branch
     * is chosen by the shown item's type, not by a child's. Previous and saveTestAndQuit call it.
     */
    public void savePressBack() {
        // Type of the item at pos.
        int questionType = Integer.parseInt(question.getDang_cau_hoi());
        switch (questionType) {
            // The choice types 2, 5 and 8 store getSelected for each child.
            case 2:
                MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                MySharePreferences.editor = MySharePreferences.preferences.edit();

                for (int index = 0; index < listChildQuestions.size(); index++) {
                    MySharePreferences.editor.putInt("TEST_" + testID + "_READ_QUESTION_" + pos + "_SELECT_" + index, listChildQuestions.get(index).getSelected());
                    // Committing inside the loop writes each entry as soon as it is put.
                    MySharePreferences.editor.commit();
                }
                break;
            case 5:
                MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                MySharePreferences.editor = MySharePreferences.preferences.edit();

                for (int index = 0; index < listChildQuestions.size(); index++) {
                    MySharePreferences.editor.putInt("TEST_" + testID + "_READ_QUESTION_" + pos + "_SELECT_" + index, listChildQuestions.get(index).getSelected());
                    MySharePreferences.editor.commit();
                }
                break;
            case 8:
                MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                MySharePreferences.editor = MySharePreferences.preferences.edit();

                for (int index = 0; index < listChildQuestions.size(); index++) {
                    MySharePreferences.editor.putInt("TEST_" + testID + "_READ_QUESTION_" + pos + "_SELECT_" + index, listChildQuestions.get(index).getSelected());
                    MySharePreferences.editor.commit();
                }
                break;
            // Text box content for each child, found by its tag.
            case 11:
                MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                MySharePreferences.editor = MySharePreferences.preferences.edit();

                for (int index = 0; index < listChildQuestions.size(); index++) {
                    // The box must exist in mainContent under this tag.
                    EditText textBox = (EditText) mainContent.findViewWithTag("Textbox_" + index);
                    MySharePreferences.editor.putString("TEST_" + testID + "_READ_QUESTION_" + pos + "_TEXTBOX_" + index, textBox.getText().toString());
                    MySharePreferences.editor.commit();
                }
                break;
            // Text area content for each child.
            case 14:
                MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                MySharePreferences.editor = MySharePreferences.preferences.edit();

                for (int index = 0; index < listChildQuestions.size(); index++) {
                    EditText textArea = (EditText) mainContent.findViewWithTag("TextArea_" + index);
                    MySharePreferences.editor.putString("TEST_" + testID + "_READ_QUESTION_" + pos + "_TEXTAREA_" + index, textArea.getText().toString());
                    MySharePreferences.editor.commit();
                }
        }
    }

    /**
     * Hides the keyboard of the focused view, if there is one. It is called before dialogs and
     * navigation so the keyboard does not stay open over them.
     */
    public void hideSoftKeyboard() {
        // With no focused view there is no window token to pass, so nothing is done.
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Inflates the main menu; onPrepareOptionsMenu then sets which items show.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
    }

    /**
     * Hides setup, list and share and shows action_none. These four ids must exist in menu_main,
     * because findItem returns null otherwise.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_setup).setVisible(false);
        menu.findItem(R.id.action_list).setVisible(false);
        menu.findItem(R.id.action_share).setVisible(false);
        menu.findItem(R.id.action_none).setVisible(true);
    }

    /**
     * Toolbar back. Holds the test and offers three choices: save and quit, finish with a score,
     * or cancel to continue.
     */
    public void onBackPress() {
        // The hold is set before the dialog, so lifecycle calls and the poll leave the clock
        // stopped while it is open.
        pause = 1;
        hideSoftKeyboard();

        ((MainActivity) getActivity()).isCountTime = false;
        // Save stores progress and quits, finish grades and shows the score, and cancel releases
        // the hold.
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
                // Clears the hold and restarts the clock. This is the only place the hold is
                // cleared.
                pause = 0;
                ((MainActivity) getActivity()).isCountTime = true;
            }
        }).show(getActivity().getSupportFragmentManager(), "Dialog Save");
    }

    /**
     * Returns to the test list for MainActivity.current_level through showQuangCaoFull with 2, the
     * same value Previous passes.
     */
    public void onBack() {
        TestFragment frag = TestFragment.newInstance(MainActivity.current_level);
        ((MainActivity) getActivity()).showQuangCaoFull(frag, 2);
    }

    /**
     * Home opens the save dialog. Settings and setup are consumed with no action; other items go
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        } else if (id == android.R.id.home) {
            // The toolbar home arrow behaves like back.
            onBackPress();
            return true;
        } else if (id == R.id.action_setup) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps the answers on screen as Previous does, stores the same resume keys as Next, plus
     * PART_2_TOTAL_QUES set to the number of reading items, then stops the test and goes back.
     */
    public void saveTestAndQuit() {
        // Choices and text are kept, ungraded, so nothing entered on this screen is lost.
        savePressBack();
        // Save progress
        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        MySharePreferences.editor = MySharePreferences.preferences.edit();

        // SAVE = 1 marks saved progress, as Next does.
        MySharePreferences.editor.putInt("TEST_" + testID + "_SAVE", 1);

        // Furthest-item rule: the stored index only moves forward, so a stored 6 with pos 3 stays
        // 6.
        int currentQuestion = MySharePreferences.preferences.getInt("TEST_" + testID + "_PART_2_CURRENT_QUES", 0);
        if (pos > currentQuestion) {
            MySharePreferences.editor.putInt("TEST_" + testID + "_CURRENT_PART", 2);
            MySharePreferences.editor.putInt("TEST_" + testID + "_PART_2_CURRENT_QUES", pos);
        }

        // The number of reading items is stored alongside the position.
        MySharePreferences.editor.putInt("TEST_" + testID + "_PART_2_TOTAL_QUES", listQuestions.size());

        // The current clock value, which initQuestion reads back on resume.
        MySharePreferences.editor.putInt("TEST_" + testID + "_TIME_REMAIN", ((MainActivity) getActivity()).test_time);

        MySharePreferences.editor.commit();

        GoogleAnalytic.sendActiontracker(MainActivity.mTracker, "Test Screen", "Press Button", "Save Test And Quit");

        // finish is set before stopTest and onBack run.
        finish = 1;
        ((MainActivity) getActivity()).stopTest();
        // Back to the test list.
        onBack();
    }

    /**
     * Grades the item on screen as Next does, marks the test finished and unlocked, then shows the
     * scaled score. Dismissing the score dialog stops the test and goes back. OK opens the answer
     * report.
     */
    public void finishAndShowScore() {
        // Passes the last child, as the buttons do; its type grades every child.
        checkAnswer(listChildQuestions.get(listChildQuestions.size() - 1));
        // Marks the exit before the clock is stopped.
        finish = 1;
        ((MainActivity) getActivity()).isCountTime = false;

        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        MySharePreferences.editor = MySharePreferences.preferences.edit();

        // The listening count comes from its stored key; the reading count already includes the
        // grading just done.
        int correctListening = MySharePreferences.preferences.getInt("TEST_" + testID + "_LISTEN_RIGHT_ANSWER", 0);
        int correctReading = MySharePreferences.preferences.getInt("TEST_" + testID + "_READ_RIGHT_ANSWER", 0);

        // Save progress
        MySharePreferences.editor.putInt("TEST_" + testID + "_FINISH", 1);
        // FINISH and UNLOCK are committed before the score dialog appears.
        MySharePreferences.editor.putInt("TEST_" + testID + "_UNLOCK", 1);
        MySharePreferences.editor.commit();

        // Stored writing score, added without scaling.
        int correctWritingScore = MySharePreferences.preferences.getInt("TEST_" + testID + "_WRITE_RIGHT_TOTAL_SCORE", 0);

        int Listening = 0;
        int Reading = 0;

        // Same level factors as the button handlers; level 6 with 30 reading answers gives 60.
        int currentLevel = MySharePreferences.getLevelOfTest(getActivity(), testID);
        if (currentLevel > 0) {
            switch (currentLevel) {
                case 1:
                    Listening = correctListening * 5;
                    Reading = correctReading * 5;
                    break;
                case 2:
                    Listening = (int) (correctListening * 2.86f);
                    Reading = correctReading * 4;
                    break;
                case 3:
                    Listening = (int) (correctListening * 2.5f);
                    Reading = (int) (correctReading * 3.334f);
                    break;
                case 4:
                    Listening = (int) (correctListening * 2.223f);
                    Reading = (int) (correctReading * 2.5f);
                    break;
                case 5:
                    Listening = (int) (correctListening * 2.223f);
                    Reading = (int) (correctReading * 2.223f);
                    break;
                case 6:
                    Listening = correctListening * 2;
                    Reading = correctReading * 2;
                    break;
            }
        }

        // Example: level 1 with 10 listening and 12 reading answers and a writing score of 0 gives
        // 50 + 60 + 0 = 110.
        int Total = Listening + Reading + correctWritingScore;

        // Dismiss stops the test and returns to the list; OK opens the answer report.
        ScoreReportDialogFragment dialog = ScoreReportDialogFragment.newInstance("" + Total, "" + Listening, "" + Reading, "" + correctWritingScore, new DialogCallBack() {
            @Override
            public void onDismiss() {
                ((MainActivity) getActivity()).stopTest();
                onBack();
            }

            @Override
            public void onOk() {
                AnswerReportDialogFragment answerDialog = AnswerReportDialogFragment.newInstance(testID, null);
                answerDialog.show(getActivity().getSupportFragmentManager(), "Dialog_Answer");
            }
        });
        dialog.show(getActivity().getSupportFragmentManager(), "Dialog Score");

        // Analytics event sent after the dialog is shown.
        GoogleAnalytic.sendActiontracker(MainActivity.mTracker, "Test Screen", "Press Button", "Finish And Show Score");
    }

    /**
     * Starts the clock for this screen. It copies the stored TIME_REMAIN into
     * MainActivity.test_time, calls startTest and restarts the displayTime loop. Pending copies
     * are removed before each post, so a single loop runs.
     */
    public void initQuestion() {
        // When MainActivity's clock holds 0, a positive saved time is loaded first, but only past
        // the first item.
        if (((MainActivity) getActivity()).test_time == 0) {
            // Get saved time
            MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
            // Saved time for this test, or 0 when none is saved.
            int checkTime = MySharePreferences.preferences.getInt("TEST_" + testID + "_TIME_REMAIN", 0);
            // Example: with test_time 0, a saved 1200 and pos 2, test_time becomes 1200, the test
            // starts and the loop is posted. At pos 0 this block is skipped.
            if (checkTime > 0 && pos > 0) {
                ((MainActivity) getActivity()).test_time = checkTime;
                ((MainActivity) getActivity()).startTest();
                // Removing first keeps only one displayTime chain on the handler.
                mHandler.removeCallbacks(displayTime);
                mHandler.post(displayTime);
            }
        } else {
            // The clock already holds time, so the loop is restarted for this fragment's label.
            mHandler.removeCallbacks(displayTime);
            mHandler.post(displayTime);
        }

        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        // Read again whatever happened above. test_time is then set from it and startTest called,
        // so the saved value is what the clock continues from; with nothing saved, this is 0.
        int time = MySharePreferences.preferences.getInt("TEST_" + testID + "_TIME_REMAIN", 0);

        ((MainActivity) getActivity()).test_time = time;
        ((MainActivity) getActivity()).startTest();

        // The label is set at once instead of waiting for the first tick.
        timeTitle.setText(TimeUlti.convertTime(time));
        // The single loop is restarted after the reset.
        mHandler.removeCallbacks(displayTime);
        mHandler.post(displayTime);
    }

    /**
     * Stops the clock when the screen pauses, unless the test is held. Setting onPause to 1
     * records that this method stopped it.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Held by onBackPress, the offline dialog or Submit: the clock is already stopped, and the
        // flag stays clear so onResume does not restart it.
        if (pause == 1) return;
        ((MainActivity) getActivity()).isCountTime = false;
        // Marks that the clock was stopped here.
        onPause = 1;
    }

    /**
     * Restarts the clock only after this fragment's own onPause stopped it, and reports the screen
     * name unless the test is held.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Held: nothing is restarted and no screen event is sent.
        if (pause == 1) return;
        // The flag ties the restart to a pause that stopped the clock. A pause during a hold
        // leaves it at 0, so the resume that follows does nothing.
        if (onPause == 1) {
            ((MainActivity) getActivity()).isCountTime = true;
            onPause = 0;
        }

        // Screen view sent on each resume that is not held.
        GoogleAnalytic.sendScreenName(MainActivity.mTracker, "Test Screen");
    }

    /**
     * Removes both runnables so neither runs after the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // mHandler is assigned when the fragment is built, and the check guards the removal calls.
        if (mHandler != null) {
            mHandler.removeCallbacks(displayTime);
            mHandler.removeCallbacks(checkInternetConnection);
        }
    }
}

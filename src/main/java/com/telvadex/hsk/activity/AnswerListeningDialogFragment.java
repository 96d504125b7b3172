/*
 * Builds a dialog that reviews one listening test item together with its child questions.
 * setupViews loads the item at index pos of test testID through MySharePreferences, then fills
 * mainContent with the item's own content, each child's question view and, through
 * addAnswerLayout, an answer block that compares the answer saved in the "MyPref"
 * SharedPreferences with getDap_an(). The children are stacked with RelativeLayout BELOW rules,
 * and each question view is anchored to the block tagged "Answer_tag_" + (i - 1) by the previous
 * pass, so children must be built strictly in order. After the views exist, the item's audio plays
 * through a MediaPlayer whose progress a Handler pushes to a seek bar every 100 ms, and onDestroy
 * releases the player and stops the updates.
 */
package com.telvadex.hsk.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.AppCompatSeekBar;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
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
import com.telvadex.hsk.ulti.DialogCallBack;
import com.telvadex.hsk.ulti.MySharePreferences;
import com.telvadex.hsk.ulti.MyWebview;
import com.telvadex.hsk.ulti.ScreenUlti;
import com.telvadex.hsk.ulti.SongUtilities;
import com.telvadex.hsk.ulti.ViewUlti;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * The fragment is its own SeekBar.OnSeekBarChangeListener, so drag callbacks from songProgressBar
 * arrive in the three listener methods below. Create it through newInstance, which is the only
 * shown path that sets both the arguments and callBack.
 */
public class AnswerListeningDialogFragment extends AppCompatDialogFragment implements
        SeekBar.OnSeekBarChangeListener{
    /**
     * Bundle keys: ARG_PARAM1 carries the test id string and ARG_PARAM2 the int index into the
     * test's listening list. newInstance writes them and onCreate reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * testID and pos select the item to show. They are also part of every SharedPreferences key
     * read below: testID "7", pos 2 and child 0 give "TEST_7_LISTEN_QUESTION_2_SELECT_0".
     */
    private String testID;
    private int pos;

    /**
     * playSong sets the scale to 0..100. mUpdateTimeTask moves the thumb, and the user can drag it
     * to seek.
     */
    private AppCompatSeekBar songProgressBar;
    /**
     * Shows sound_on once prepared playback starts and sound_off when playback completes.
     */
    ImageView volumeImage;
    /**
     * initMusic replaces this with a new instance on every call. mUpdateTimeTask and
     * onStopTrackingTouch use it to convert between player milliseconds and bar progress.
     */
    private SongUtilities utils;

    /**
     * Every view created by setupViews and addAnswerLayout is added to this container, and
     * findViewWithTag searches it for the previous child's answer block.
     */
    RelativeLayout mainContent;

    /**
     * The item at index pos. Its getId() selects which child questions are loaded, and its
     * getAudio() is the path initQuestion plays.
     */
    Question question;

    /**
     * initMusic creates it lazily, playSong resets and reuses it for each source, and onDestroy
     * releases it and sets it back to null.
     */
    public MediaPlayer mp;

    /**
     * Decides which callback onDismiss fires. The initial value 1 routes to callBack.onDismiss,
     * and any other value routes to callBack.onOk.
     */
    int dismiss = 1;

    /**
     * listQuestions receives all listening items of the test. listChildQuestions receives the
     * children of the selected item, and its size sets how many view ids are generated and which
     * index counts as the last.
     */
    ArrayList<Question> listQuestions = new ArrayList<>();
    ArrayList<Question> listChildQuestions = new ArrayList<>();

    /**
     * Only newInstance sets this, and it is not part of the arguments bundle. A fragment made
     * through the plain constructor therefore has it null, and onDismiss then reports nothing.
     */
    DialogCallBack callBack;

    /**
     * Puts the id and index into the arguments bundle, which the framework keeps when it recreates
     * the fragment, and attaches callBack directly to the instance. For example, newInstance("12",
     * 0, cb) reviews the first listening item of test "12".
     */
    public static AnswerListeningDialogFragment newInstance(String param1, int param2, DialogCallBack callBack) {
        AnswerListeningDialogFragment fragment = new AnswerListeningDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putInt(ARG_PARAM2, param2);
        fragment.setArguments(args);
        fragment.callBack = callBack;
        return fragment;
    }

    /**
     * The framework calls this public no-argument constructor when it recreates the fragment. It
     * sets nothing, so all state comes from the arguments bundle and from setupViews.
     */
    public AnswerListeningDialogFragment() {

    }

    /**
     * Runs before onCreateDialog, so testID and pos are set by the time setupViews reads them.
     * Without arguments they stay null and 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            testID = getArguments().getString(ARG_PARAM1);
            pos = getArguments().getInt(ARG_PARAM2);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The view is inflated with a null parent because AlertDialog.Builder.setView attaches it
        // to the dialog. setupViews fills it before the dialog is returned.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.answer_listening_dialog, null);
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .create();
        // getWindow() is available once create() has run, so the animation style and the
        // transparent window background are applied before the dialog is first shown.
        alertDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // All content, the player and playback are set up here, inside onCreateDialog, so the
        // audio starts as soon as the dialog is built.
        setupViews(view);
        return alertDialog;
    }

    /**
     * Runs however the dialog closes, including the close icon's dismiss() call, and forwards
     * exactly one of the two callbacks.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (callBack != null) {
            if(dismiss == 1) {
                callBack.onDismiss();
            } else {
                callBack.onOk();
            }
        }
    }

    /**
     * Works in a fixed order: close icon, data load, item content, children with their answer
     * blocks, then seek bar, player and playback. Three branches on the item's getCau_hoi() differ
     * only in which view the first child is placed below.
     */
    private void setupViews(View view) {
        ImageView close = (ImageView) view.findViewById(R.id.close);
        // A touch listener lets the icon dim to half opacity on press and return to full opacity
        // on release or cancel. The dialog closes only on ACTION_UP.
        close.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                final int action = ev.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        view.setAlpha(0.5f);
                        return true;
                    case MotionEvent.ACTION_UP:
                        view.setAlpha(1f);
                        dismiss();
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        view.setAlpha(1f);
                        // On cancel the event is not consumed. Any other action, such as
                        // ACTION_MOVE, falls through to the final return and is consumed.
                        return false;
                }
                return true;
            }
        });

        // The list is indexed with pos right after this call, so it must then hold at least pos +
        // 1 items, or get throws IndexOutOfBoundsException.
        MySharePreferences.getTestListening(getActivity(), listQuestions, testID);
        question = listQuestions.get(pos);
        // Children are looked up by the selected item's getId(), so question must be assigned
        // before this call.
        MySharePreferences.getTestListeningChild(getActivity(), listChildQuestions, testID, question.getId());
        volumeImage = (ImageView) view.findViewById(R.id.music_status);

        mainContent = (RelativeLayout) view.findViewById(R.id.main_content);

        // Three layouts follow. HTML containing "src" goes into a WebView, other non-empty text
        // into a black TextView, and an empty string gets no item view at all. When the value is
        // null, none of the three runs, so no child questions are shown either.
        final String cauHoi = question.getCau_hoi();
        if(cauHoi != null) {
            if(cauHoi.contains("src")) {
                // The item view has a fixed height and a warm background, unlike the transparent,
                // wrap-content child WebViews.
                final MyWebview cauHoiWebview = new MyWebview(getActivity());
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Integer division happens before the multiply. A 1920 px screen gives 1920 / 5 =
                // 384, times 2 = 768 px, which is two fifths of the screen height.
                params.height = ScreenUlti.getScreenHeight(getActivity())/5*2;
                params.leftMargin = (int) ScreenUlti.getPx(getActivity(), 10);
                params.rightMargin = (int) ScreenUlti.getPx(getActivity(), 10);
                cauHoiWebview.setLayoutParams(params);
                cauHoiWebview.setScrollBarStyle(android.view.View.SCROLLBARS_INSIDE_OVERLAY);
                cauHoiWebview.setBackgroundColor(Color.rgb(255, 212, 143));
                // Scrollbars stay visible instead of fading. With SCROLLBARS_INSIDE_OVERLAY they
                // draw over the content instead of taking width from it.
                cauHoiWebview.setScrollbarFadingEnabled(false);
                cauHoiWebview.getSettings().setDefaultFontSize(20);
                cauHoiWebview.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        // Requests one extra redraw of the view 1000 ms after the page reports
                        // finished. The child and explanation WebViews below use the same client.
                        cauHoiWebview.postInvalidateDelayed(1000);
                    }
                });

                // A local copy is rewritten, so cauHoi keeps the original HTML.
                String cauhoi = cauHoi;
                if (cauHoi.contains("img")) {
                    cauHoiWebview.getSettings().setAllowFileAccess(true);
                    // Point image sources at local files or the image server
                    Document doc = Jsoup.parse(cauhoi);
                    // Jsoup is used only to find the src values. The rewriting itself is done with
                    // string replacement on the raw HTML, so the markup passed to the WebView
                    // keeps its original form.
                    Elements elements = doc.select("img");
                    for (int i = 0; i < elements.size(); i++) {
                        org.jsoup.nodes.Element element = elements.get(i);
                        String src = element.attr("src");
                        if (SongUtilities.checkAudio(src)) {
                            src = "content://com.telvadex.hsk" + Environment.getExternalStorageDirectory() + "/HSKPractice/" + src;
                            // Both the double-quoted and the single-quoted attribute forms are
                            // replaced. Pattern.quote makes the old value match literally, so dots
                            // or brackets in file names are not read as regex syntax.
                            cauhoi = cauhoi.replaceAll(Pattern.quote("src=\"" + element.attr("src")), "src=\"" + src);
                            cauhoi = cauhoi.replaceAll(Pattern.quote("src='" + element.attr("src")), "src='" + src);
                        } else {
                            cauhoi = cauhoi.replaceAll(Pattern.quote("src=\"" + element.attr("src")), "src=\"" + AnalyticsApplication.SERVER_URL + "images/" + src);
                            cauhoi = cauhoi.replaceAll(Pattern.quote("src='" + element.attr("src")), "src='" + AnalyticsApplication.SERVER_URL + "images/" + src);
                        }
                        // Empty alt attributes, in either quote style, are given a "my_image_"
                        // value numbered with the loop counter.
                        cauhoi = cauhoi.replaceAll(Pattern.quote("alt=\"\""), "alt=\"my_image_" + i + "\"");
                        cauhoi = cauhoi.replaceAll(Pattern.quote("alt=''"), "alt='my_image_" + i + "'");
                    }
                }

                // The "100%" in the CSS is inside the argument, not the pattern " %s ", so
                // String.format does not treat it as a conversion. The result is the page with one
                // space on each side.
                String content = String.format(" %s ", "<html><body style=\"background-color: transparent;\"><div align = \"justify\">"+
                        "<style>img{max-width: 100%; width:auto; height: auto;}</style>" + cauhoi + "</div></body></html>");
                // With a null base URL, relative paths have nothing to resolve against. That is
                // why every image src is made absolute above.
                cauHoiWebview.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);

                // View.generateViewId exists only from API 17 (JELLY_BEAN_MR1), so older devices
                // use ViewUlti.generateViewId. The view needs an id because the first child's
                // BELOW rule refers to it.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    cauHoiWebview.setId(ViewUlti.generateViewId());
                } else {
                    cauHoiWebview.setId(View.generateViewId());
                }
                mainContent.addView(cauHoiWebview);

                // The padding is the pixel value that ScreenUlti.getPx returns for 10. It is
                // applied on all four sides of each child question TextView.
                int padding = (int) ScreenUlti.getPx(getActivity(), 10);

                // One id per child is generated before the loop. ids[i] goes to whichever question
                // view child i actually uses.
                int[] ids = new int[listChildQuestions.size()];
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    for (int i = 0; i < ids.length; i++) {
                        ids[i] = ViewUlti.generateViewId();
                    }
                } else {
                    for (int i = 0; i < ids.length; i++) {
                        ids[i] = View.generateViewId();
                    }
                }

                // Child 0 is placed below the item view. Child i is placed below the answer block
                // that addAnswerLayout tagged "Answer_tag_" + (i - 1) on the previous pass. That
                // lookup finds a view only if the previous child's getDang_cau_hoi() was 2, 5, 8,
                // 11 or 14; otherwise findViewWithTag returns null and getId() throws.
                for(int i = 0; i < listChildQuestions.size(); i++) {
                    Question ques = listChildQuestions.get(i);

                    // A WebView and a TextView are both created on every pass. Only the one chosen
                    // by the "src" test gets ids[i] and is added, and addAnswerLayout repeats the
                    // same test to pick its anchor.
                    final WebView questionWebView = new WebView(getActivity());

                    TextView questionTextView = new TextView(getActivity());

                    // Child HTML containing "src" goes into a transparent WebView so its images
                    // load. Anything else is rendered with Html.fromHtml in a TextView, which can
                    // carry a verdict color.
                    if(ques.getCau_hoi().contains("src")) {
                        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        if(i==0) {
                            params1.addRule(RelativeLayout.BELOW, cauHoiWebview.getId());
                        } else {
                            View answerLayout = mainContent.findViewWithTag("Answer_tag_" + (i - 1));
                            params1.addRule(RelativeLayout.BELOW, answerLayout.getId());
                        }
                        // The id is set before the view is added, so the answer block created next
                        // can reference it in its BELOW rule.
                        questionWebView.setId(ids[i]);
                        questionWebView.setLayoutParams(params1);
                        questionWebView.setScrollBarStyle(android.view.View.SCROLLBARS_INSIDE_OVERLAY);
                        questionWebView.setBackgroundColor(Color.TRANSPARENT);
                        questionWebView.getSettings().setDefaultFontSize(20);
                        questionWebView.setWebViewClient(new WebViewClient() {
                            @Override
                            public void onPageFinished(WebView view, String url) {
                                super.onPageFinished(view, url);
                                questionWebView.postInvalidateDelayed(1000);
                            }
                        });

                        // Only the exact tags <p>, </p>, <div> and </div> are removed, so a tag
                        // with attributes such as <p class="x"> stays. Next, getStt(), ". " and a
                        // <br/> are put in front: getStt() 3 and "<p>Text</p>" give "3.
                        // <br/>Text".
                        String quesString = ques.getCau_hoi().replaceAll(Pattern.quote("<p>"), "");
                        quesString = quesString.replaceAll(Pattern.quote("</p>"), "");
                        quesString = quesString.replaceAll(Pattern.quote("<div>"), "");
                        quesString = quesString.replaceAll(Pattern.quote("</div>"), "");
                        quesString = ques.getStt() + ". " + "<br/>" + quesString;
                        // The same image rewrite as for the item HTML is applied to this child's
                        // string, now including the number prefix.
                        if (quesString.contains("img")) {
                            questionWebView.getSettings().setAllowFileAccess(true);
                            Document doc = Jsoup.parse(quesString);
                            Elements elements = doc.select("img");
                            for (int j = 0; j < elements.size(); j++) {
                                org.jsoup.nodes.Element element = elements.get(j);
                                String src = element.attr("src");
                                if (SongUtilities.checkAudio(src)) {
                                    src = "content://com.telvadex.hsk" + Environment.getExternalStorageDirectory() + "/HSKPractice/" + src;
                                    quesString = quesString.replaceAll(Pattern.quote("src=\"" + element.attr("src")), "src=\"" + src);
                                    quesString = quesString.replaceAll(Pattern.quote("src='" + element.attr("src")), "src='" + src);
                                } else {
                                    quesString = quesString.replaceAll(Pattern.quote("src=\"" + element.attr("src")), "src=\"" + AnalyticsApplication.SERVER_URL + "images/" + src);
                                    quesString = quesString.replaceAll(Pattern.quote("src='" + element.attr("src")), "src='" + AnalyticsApplication.SERVER_URL + "images/" + src);
                                }
                                quesString = quesString.replaceAll(Pattern.quote("alt=\"\""), "alt=\"my_image_" + j + "\"");
                                quesString = quesString.replaceAll(Pattern.quote("alt=''"), "alt='my_image_" + j + "'");
                            }
                        }

                        // The wrapper is the same as the item page's: a transparent body,
                        // justified text, and images scaled to at most the page width.
                        content = String.format(" %s ", "<html><body style=\"background-color: transparent;\"><div align = \"justify\">" +
                                "<style>img{max-width: 100%; width:auto; height: auto;}</style>" + quesString + "</div></body></html>");

                        questionWebView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);

                        mainContent.addView(questionWebView);
                    } else {
                        // In this branch the child gets ids[i] and the same anchor rule as the
                        // WebView branch, but it is also colored by checkAnswer.
                        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        questionTextView.setId(ids[i]);
                        if(i==0) {
                            params1.addRule(RelativeLayout.BELOW, cauHoiWebview.getId());
                        } else {
                            View answerLayout = mainContent.findViewWithTag("Answer_tag_" + (i - 1));
                            params1.addRule(RelativeLayout.BELOW, answerLayout.getId());
                        }
                        questionTextView.setLayoutParams(params1);
                        // checkAnswer returns 1 for a match and 0 otherwise. Green rgb(76, 175,
                        // 80) therefore marks a saved answer equal to the expected one, and red
                        // rgb(244, 67, 54) marks both a wrong answer and a missing one.
                        int result = checkAnswer(ques, i);
                        if (result == 1) {
                            questionTextView.setTextColor(Color.rgb(76, 175, 80));
                        } else {
                            questionTextView.setTextColor(Color.rgb(244, 67, 54));
                        }
                        questionTextView.setPadding(padding, padding, padding, padding);
                        // The same tag removal as the WebView path, but the number is followed
                        // only by ". ", with no line break.
                        String quesString = ques.getCau_hoi().replaceAll(Pattern.quote("<p>"), "");
                        quesString = quesString.replaceAll(Pattern.quote("</p>"), "");
                        quesString = quesString.replaceAll(Pattern.quote("<div>"), "");
                        quesString = quesString.replaceAll(Pattern.quote("</div>"), "");
                        // Html.fromHtml turns the remaining markup into styled text. For example,
                        // getStt() 2 and "<b>Hi</b>" show "2. " followed by a bold "Hi".
                        questionTextView.setText(Html.fromHtml(ques.getStt() + ". " + quesString));
                        mainContent.addView(questionTextView);
                    }

                    // Must run before the next pass, because it adds and tags the answer block
                    // that the next child's BELOW rule looks up.
                    addAnswerLayout(ques, getActivity().getLayoutInflater(), questionWebView, questionTextView, i);
                }
            } else {
                // Non-HTML item text goes into a padded black TextView with a fresh id, and the
                // first child is placed below it.
                if(!cauHoi.equals("")) {
                    TextView cauHoiTextView = new TextView(getActivity());
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    cauHoiTextView.setLayoutParams(params);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        cauHoiTextView.setId(ViewUlti.generateViewId());
                    } else {
                        cauHoiTextView.setId(View.generateViewId());
                    }

                    cauHoiTextView.setTextColor(Color.BLACK);
                    int padding = (int) ScreenUlti.getPx(getActivity(), 10);
                    cauHoiTextView.setPadding(padding, padding, padding, padding);
                    cauHoiTextView.setText(Html.fromHtml(cauHoi));
                    mainContent.addView(cauHoiTextView);

                    // The id pre-generation is the same as in the WebView branch.
                    int[] ids = new int[listChildQuestions.size()];
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        for (int i = 0; i < ids.length; i++) {
                            ids[i] = ViewUlti.generateViewId();
                        }
                    } else {
                        for (int i = 0; i < ids.length; i++) {
                            ids[i] = View.generateViewId();
                        }
                    }

                    // The loop is the same as in the WebView branch, except that child 0 is
                    // anchored below cauHoiTextView.
                    for(int i = 0; i < listChildQuestions.size(); i++) {
                        Question ques = listChildQuestions.get(i);

                        final WebView questionWebView = new WebView(getActivity());

                        TextView questionTextView = new TextView(getActivity());

                        if(ques.getCau_hoi().contains("src")) {
                            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            if(i==0) {
                                params1.addRule(RelativeLayout.BELOW, cauHoiTextView.getId());
                            } else {
                                View answerLayout = mainContent.findViewWithTag("Answer_tag_" + (i - 1));
                                params1.addRule(RelativeLayout.BELOW, answerLayout.getId());
                            }
                            questionWebView.setId(ids[i]);
                            questionWebView.setLayoutParams(params1);
                            questionWebView.setScrollBarStyle(android.view.View.SCROLLBARS_INSIDE_OVERLAY);
                            questionWebView.setBackgroundColor(Color.TRANSPARENT);
                            questionWebView.getSettings().setDefaultFontSize(20);
                            questionWebView.setWebViewClient(new WebViewClient() {
                                @Override
                                public void onPageFinished(WebView view, String url) {
                                    super.onPageFinished(view, url);
                                    questionWebView.postInvalidateDelayed(1000);
                                }
                            });

                            String quesString = ques.getCau_hoi().replaceAll(Pattern.quote("<p>"), "");
                            quesString = quesString.replaceAll(Pattern.quote("</p>"), "");
                            quesString = quesString.replaceAll(Pattern.quote("<div>"), "");
                            quesString = quesString.replaceAll(Pattern.quote("</div>"), "");
                            // The number prefix is added after the tag removal, so the added <br/>
                            // is not affected by it.
                            quesString = ques.getStt() + ". " + "<br/>" + quesString;
                            if (quesString.contains("img")) {
                                questionWebView.getSettings().setAllowFileAccess(true);
                                Document doc = Jsoup.parse(quesString);
                                Elements elements = doc.select("img");
                                for (int j = 0; j < elements.size(); j++) {
                                    org.jsoup.nodes.Element element = elements.get(j);
                                    String src = element.attr("src");
                                    if (SongUtilities.checkAudio(src)) {
                                        src = "content://com.telvadex.hsk" + Environment.getExternalStorageDirectory() + "/HSKPractice/" + src;
                                        quesString = quesString.replaceAll(Pattern.quote("src=\"" + element.attr("src")), "src=\"" + src);
                                        quesString = quesString.replaceAll(Pattern.quote("src='" + element.attr("src")), "src='" + src);
                                    } else {
                                        quesString = quesString.replaceAll(Pattern.quote("src=\"" + element.attr("src")), "src=\"" + AnalyticsApplication.SERVER_URL + "images/" + src);
                                        quesString = quesString.replaceAll(Pattern.quote("src='" + element.attr("src")), "src='" + AnalyticsApplication.SERVER_URL + "images/" + src);
                                    }
                                    quesString = quesString.replaceAll(Pattern.quote("alt=\"\""), "alt=\"my_image_" + j + "\"");
                                    quesString = quesString.replaceAll(Pattern.quote("alt=''"), "alt='my_image_" + j + "'");
                                }
                            }

                            String content = String.format(" %s ", "<html><body style=\"background-color: transparent;\"><div align = \"justify\">" +
                                    "<style>img{max-width: 100%; width:auto; height: auto;}</style>" + quesString + "</div></body></html>");

                            questionWebView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);

                            mainContent.addView(questionWebView);
                        } else {
                            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            questionTextView.setId(ids[i]);
                            if(i==0) {
                                params1.addRule(RelativeLayout.BELOW, cauHoiTextView.getId());
                            } else {
                                View answerLayout = mainContent.findViewWithTag("Answer_tag_" + (i - 1));
                                params1.addRule(RelativeLayout.BELOW, answerLayout.getId());
                            }
                            questionTextView.setLayoutParams(params1);
                            // The verdict color comes from the same stored keys that
                            // addAnswerLayout reads for this child index.
                            int result = checkAnswer(ques, i);
                            if (result == 1) {
                                questionTextView.setTextColor(Color.rgb(76, 175, 80));
                            } else {
                                questionTextView.setTextColor(Color.rgb(244, 67, 54));
                            }
                            questionTextView.setPadding(padding, padding, padding, padding);
                            String quesString = ques.getCau_hoi().replaceAll(Pattern.quote("<p>"), "");
                            quesString = quesString.replaceAll(Pattern.quote("</p>"), "");
                            quesString = quesString.replaceAll(Pattern.quote("<div>"), "");
                            quesString = quesString.replaceAll(Pattern.quote("</div>"), "");
                            questionTextView.setText(Html.fromHtml(ques.getStt() + ". " + quesString));
                            mainContent.addView(questionTextView);
                        }

                        // Must run before the next pass, as in the first branch, so that
                        // "Answer_tag_" + i exists when child i + 1 looks for it.
                        addAnswerLayout(ques, getActivity().getLayoutInflater(), questionWebView, questionTextView, i);
                    }
                } else {
                    // An empty item text adds no item view. Only the padding and the ids are
                    // prepared.
                    int padding = (int) ScreenUlti.getPx(getActivity(), 10);

                    int[] ids = new int[listChildQuestions.size()];
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        for (int i = 0; i < ids.length; i++) {
                            ids[i] = ViewUlti.generateViewId();
                        }
                    } else {
                        for (int i = 0; i < ids.length; i++) {
                            ids[i] = View.generateViewId();
                        }
                    }

                    // The loop is the same as above, except that child 0 gets no BELOW rule, so
                    // RelativeLayout places it at the top of mainContent.
                    for(int i = 0; i < listChildQuestions.size(); i++) {
                        Question ques = listChildQuestions.get(i);

                        final WebView questionWebView = new WebView(getActivity());

                        TextView questionTextView = new TextView(getActivity());

                        if(ques.getCau_hoi().contains("src")) {
                            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            // Only later children are anchored, each below the previous child's
                            // answer block.
                            if(i!=0) {
                                View answerLayout = mainContent.findViewWithTag("Answer_tag_" + (i - 1));
                                params1.addRule(RelativeLayout.BELOW, answerLayout.getId());
                            }
                            questionWebView.setId(ids[i]);
                            questionWebView.setLayoutParams(params1);
                            questionWebView.setScrollBarStyle(android.view.View.SCROLLBARS_INSIDE_OVERLAY);
                            questionWebView.setBackgroundColor(Color.TRANSPARENT);
                            questionWebView.getSettings().setDefaultFontSize(20);
                            questionWebView.setWebViewClient(new WebViewClient() {
                                @Override
                                public void onPageFinished(WebView view, String url) {
                                    super.onPageFinished(view, url);
                                    questionWebView.postInvalidateDelayed(1000);
                                }
                            });

                            String quesString = ques.getCau_hoi().replaceAll(Pattern.quote("<p>"), "");
                            quesString = quesString.replaceAll(Pattern.quote("</p>"), "");
                            quesString = quesString.replaceAll(Pattern.quote("<div>"), "");
                            quesString = quesString.replaceAll(Pattern.quote("</div>"), "");
                            quesString = ques.getStt() + ". " + "<br/>" + quesString;
                            if (quesString.contains("img")) {
                                questionWebView.getSettings().setAllowFileAccess(true);
                                Document doc = Jsoup.parse(quesString);
                                Elements elements = doc.select("img");
                                for (int j = 0; j < elements.size(); j++) {
                                    org.jsoup.nodes.Element element = elements.get(j);
                                    String src = element.attr("src");
                                    if (SongUtilities.checkAudio(src)) {
                                        src = "content://com.telvadex.hsk" + Environment.getExternalStorageDirectory() + "/HSKPractice/" + src;
                                        quesString = quesString.replaceAll(Pattern.quote("src=\"" + element.attr("src")), "src=\"" + src);
                                        quesString = quesString.replaceAll(Pattern.quote("src='" + element.attr("src")), "src='" + src);
                                    } else {
                                        quesString = quesString.replaceAll(Pattern.quote("src=\"" + element.attr("src")), "src=\"" + AnalyticsApplication.SERVER_URL + "images/" + src);
                                        quesString = quesString.replaceAll(Pattern.quote("src='" + element.attr("src")), "src='" + AnalyticsApplication.SERVER_URL + "images/" + src);
                                    }
                                    quesString = quesString.replaceAll(Pattern.quote("alt=\"\""), "alt=\"my_image_" + j + "\"");
                                    quesString = quesString.replaceAll(Pattern.quote("alt=''"), "alt='my_image_" + j + "'");
                                }
                            }

                            String content = String.format(" %s ", "<html><body style=\"background-color: transparent;\"><div align = \"justify\">" +
                                    "<style>img{max-width: 100%; width:auto; height: auto;}</style>" + quesString + "</div></body></html>");

                            questionWebView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);

                            mainContent.addView(questionWebView);
                        } else {
                            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            questionTextView.setId(ids[i]);
                            // As in the WebView path of this branch, the first child TextView has
                            // no anchor and sits at the top.
                            if(i!=0) {
                                View answerLayout = mainContent.findViewWithTag("Answer_tag_" + (i - 1));
                                params1.addRule(RelativeLayout.BELOW, answerLayout.getId());
                            }
                            questionTextView.setLayoutParams(params1);
                            int result = checkAnswer(ques, i);
                            if (result == 1) {
                                questionTextView.setTextColor(Color.rgb(76, 175, 80));
                            } else {
                                questionTextView.setTextColor(Color.rgb(244, 67, 54));
                            }
                            questionTextView.setPadding(padding, padding, padding, padding);
                            String quesString = ques.getCau_hoi().replaceAll(Pattern.quote("<p>"), "");
                            quesString = quesString.replaceAll(Pattern.quote("</p>"), "");
                            quesString = quesString.replaceAll(Pattern.quote("<div>"), "");
                            quesString = quesString.replaceAll(Pattern.quote("</div>"), "");
                            questionTextView.setText(Html.fromHtml(ques.getStt() + ". " + quesString));
                            mainContent.addView(questionTextView);
                        }

                        // The previous child's block must exist before the next pass, exactly as
                        // in the other two branches.
                        addAnswerLayout(ques, getActivity().getLayoutInflater(), questionWebView, questionTextView, i);
                    }
                }
            }
        }

        // The seek bar and the player are set up only after all content exists. Because the
        // listener is this fragment, drags reach onStartTrackingTouch and onStopTrackingTouch.
        songProgressBar = (AppCompatSeekBar) view.findViewById(R.id.music_seekbar);
        songProgressBar.setOnSeekBarChangeListener(this);
        // initMusic must run before initQuestion. playSong calls methods on mp without a null
        // check, and the progress task uses utils.
        initMusic();

        initQuestion();
    }

    /**
     * Inflates and fills the answer block for one child based on
     * Integer.parseInt(getDang_cau_hoi()). 2 has two options mapped from "A"/"B", 5 three options
     * in text or image form, 8 four options, 11 a read-only EditText with a verdict, and 14 a
     * read-only EditText with the saved text; any other number adds nothing. Each block is tagged
     * "Answer_tag_" + index and placed below this child's question view. The return value is the
     * block's id for the last child and 0 otherwise.
     */
    public int addAnswerLayout(final Question question, LayoutInflater inflater, WebView questionWebView, TextView questionTextView, final int index) {
        // The shared static preferences handle is pointed at the private "MyPref" file on every
        // call, so the reads below do not depend on it having been set elsewhere.
        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        int id = 0;
        // parseInt throws NumberFormatException for a null or non-numeric value, which would stop
        // setupViews partway through.
        int type = Integer.parseInt(question.getDang_cau_hoi());
        switch (type) {
            case 2: {
                View answerLayout = inflater.inflate(R.layout.true_false_pattern, null);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    answerLayout.setId(ViewUlti.generateViewId());
                } else {
                    answerLayout.setId(View.generateViewId());
                }
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // The anchor uses the same "src" test as setupViews, so it points at the question
                // view that was actually added with an id.
                if(question.getCau_hoi().contains("src")) {
                    params.addRule(RelativeLayout.BELOW, questionWebView.getId());
                } else {
                    params.addRule(RelativeLayout.BELOW, questionTextView.getId());
                }
                answerLayout.setLayoutParams(params);
                // Later children find this block through this tag, which is why the tag is set
                // before the block is added.
                answerLayout.setTag("Answer_tag_" + index);

                ImageView trueImage = (ImageView) answerLayout.findViewById(R.id.true_dot_image);
                ImageView falseImage = (ImageView) answerLayout.findViewById(R.id.false_dot_image);

                // The saved selection for child index of item pos, or -1 if nothing was stored.
                // For example, testID "7", pos 2 and index 1 read
                // "TEST_7_LISTEN_QUESTION_2_SELECT_1". It is compared with 1 for "A" and 2 for
                // "B".
                int answer = MySharePreferences.preferences.getInt("TEST_" + testID + "_LISTEN_QUESTION_" + pos + "_SELECT_" + index, -1);
                String selectedAnswer = "";
                // "A" maps to 1 and "B" to 2, and any other getDap_an() value leaves 0, which the
                // default -1 never equals.
                int dapan = 0;
                if (question.getDap_an().equals("A")) {
                    dapan = 1;
                } else if (question.getDap_an().equals("B")) {
                    dapan = 2;
                }

                // A matching choice gets only the filled dot. On a mismatch, the correct option
                // gets the filled dot and the user's choice the red one. selectedAnswer records the label of
                // the user's choice and stays empty when nothing was chosen, which selects the
                // "not chosen" wording below.
                if (answer == dapan) {
                    if (answer == 1) {
                        trueImage.setImageResource(R.drawable.dot_fill);
                        selectedAnswer = "Đúng";
                    } else if (answer == 2) {
                        falseImage.setImageResource(R.drawable.dot_fill);
                        selectedAnswer = "Sai";
                    }
                } else {
                    if (dapan == 1) {
                        trueImage.setImageResource(R.drawable.dot_fill);
                        if (answer == 2) {
                            falseImage.setImageResource(R.drawable.dot_fill_red);
                            selectedAnswer = "Sai";
                        }
                    } else if (dapan == 2) {
                        falseImage.setImageResource(R.drawable.dot_fill);
                        if (answer == 1) {
                            trueImage.setImageResource(R.drawable.dot_fill_red);
                            selectedAnswer = "Đúng";
                        }
                    }
                }

                // There are three explanation routes. If the explanation contains any of the six
                // image extensions, it is rendered line by line in the WebView. A non-empty text
                // explanation is appended to the verdict in the EditText. A null or empty one
                // leaves the verdict alone.
                if (question.getGiai_thich() != null && !question.getGiai_thich().equals("")) {
                    if (question.getGiai_thich().contains(".jpg") || question.getGiai_thich().contains(".JPG") || question.getGiai_thich().contains(".png") || question.getGiai_thich().contains(".PNG")
                            || question.getGiai_thich().contains(".jpeg") || question.getGiai_thich().contains(".JPEG")) {
                        // The WebView and the EditText both come from the inflated layout. Only
                        // the one for the chosen route is made visible.
                        final WebView giaithichWebview = (WebView) answerLayout.findViewById(R.id.giai_thich_webview);
                        giaithichWebview.setVisibility(View.VISIBLE);
                        giaithichWebview.setScrollBarStyle(android.view.View.SCROLLBARS_INSIDE_OVERLAY);
                        giaithichWebview.setBackgroundColor(Color.TRANSPARENT);
                        giaithichWebview.getSettings().setDefaultFontSize(20);
                        giaithichWebview.setWebViewClient(new WebViewClient() {
                            @Override
                            public void onPageFinished(WebView view, String url) {
                                super.onPageFinished(view, url);
                                giaithichWebview.postInvalidateDelayed(1000);
                            }
                        });

                        // Explanation lines naming an image become <img> tags
                        String giaithichHtml = "";
                        // The text is split on a literal "\n". "Intro\npic.png\nEnd" becomes
                        // "Intro<br/><img src='…pic.png'/><br/>End", with a <br/> between lines
                        // but none after the last line.
                        String[] lines = question.getGiai_thich().split(Pattern.quote("\n"));
                        for (int i = 0; i < lines.length; i++) {
                            if (lines[i].contains(".jpg") || lines[i].contains(".JPG") || lines[i].contains(".png") || lines[i].contains(".PNG") || lines[i].contains(".jpeg") || lines[i].contains(".JPEG")) {
                                String src;
                                if (SongUtilities.checkAudio(lines[i])) {
                                    src = "content://com.telvadex.hsk" + Environment.getExternalStorageDirectory() + "/HSKPractice/" + lines[i];
                                    giaithichHtml += "<img src='" + src + "'/>";
                                } else {
                                    src = AnalyticsApplication.SERVER_URL + "images/" + lines[i];
                                    giaithichHtml += "<img src='" + src + "'/>";
                                }
                            } else {
                                giaithichHtml += lines[i];
                            }
                            if (i < lines.length - 1) {
                                giaithichHtml += "<br/>";
                            }
                        }

                        String content = "";
                        // The verdict has three cases. When answer equals dapan, it shows "Bạn đã
                        // chọn: " with the label, then "Bạn đã trả lời đúng.". When selectedAnswer
                        // stayed empty, it shows "Bạn chưa chọn đáp án." with "Bạn đã trả lời
                        // sai.". Otherwise it shows the label with "Bạn đã trả lời sai.". Here the
                        // lines are joined by <br/>.
                        if (answer == dapan) {
                            content = String.format(" %s ", "<html><body style=\"background-color: transparent;\"><div align = \"justify\">" +
                                    "<style>img{max-width: 100%; width:auto; height: auto;}</style>"
                                    + "Bạn đã chọn: " + selectedAnswer + "<br/>Bạn đã trả lời đúng.<br/>"
                                    + giaithichHtml + "</div></body></html>");
                        } else {
                            if (selectedAnswer.equals("")) {
                                content = String.format(" %s ", "<html><body style=\"background-color: transparent;\"><div align = \"justify\">" +
                                        "<style>img{max-width: 100%; width:auto; height: auto;}</style>"
                                        + "Bạn chưa chọn đáp án.<br/>" + "Bạn đã trả lời sai.<br/>"
                                        + giaithichHtml + "</div></body></html>");
                            } else {
                                content = String.format(" %s ", "<html><body style=\"background-color: transparent;\"><div align = \"justify\">" +
                                        "<style>img{max-width: 100%; width:auto; height: auto;}</style>"
                                        + "Bạn đã chọn: " + selectedAnswer + "<br/>" + "Bạn đã trả lời sai.<br/>"
                                        + giaithichHtml + "</div></body></html>");
                            }
                        }

                        giaithichWebview.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
                    } else {
                        // The same three verdict cases are written as plain text with "\n"
                        // separators, followed by the raw explanation text.
                        String giaithich = "";
                        if (answer == dapan) {
                            giaithich = "Bạn đã chọn: " + selectedAnswer + "\n" + "Bạn đã trả lời đúng.\n"
                                    + question.getGiai_thich();
                        } else {
                            if (selectedAnswer.equals("")) {
                                giaithich = "Bạn chưa chọn đáp án.\n" + "Bạn đã trả lời sai.\n"
                                        + question.getGiai_thich();
                            } else {
                                giaithich = "Bạn đã chọn: " + selectedAnswer + "\n" + "Bạn đã trả lời sai.\n"
                                        + question.getGiai_thich();
                            }
                        }

                        // The EditText is only made visible and filled. Unlike the type 11 text
                        // box, its key listener and focus are left as inflated.
                        EditText giaithichTextbox = (EditText) answerLayout.findViewById(R.id.giai_thich_textbox);
                        giaithichTextbox.setVisibility(View.VISIBLE);
                        giaithichTextbox.setText(giaithich);
                    }
                } else {
                    // With no explanation, only the verdict lines are shown.
                    String giaithich = "";
                    if (answer == dapan) {
                        giaithich = "Bạn đã chọn: " + selectedAnswer + "\n" + "Bạn đã trả lời đúng.";
                    } else {
                        if (selectedAnswer.equals("")) {
                            giaithich = "Bạn chưa chọn đáp án.\n" + "Bạn đã trả lời sai.";
                        } else {
                            giaithich = "Bạn đã chọn: " + selectedAnswer + "\n" + "Bạn đã trả lời sai.";
                        }
                    }

                    EditText giaithichTextbox = (EditText) answerLayout.findViewById(R.id.giai_thich_textbox);
                    giaithichTextbox.setVisibility(View.VISIBLE);
                    giaithichTextbox.setText(giaithich);
                }

                // The block is added before returning, which lets the next child's findViewWithTag
                // find it.
                mainContent.addView(answerLayout);

                // Only the last child's block id is returned. Earlier children, and the other
                // cases when they are not last, return 0.
                if (index == listChildQuestions.size() - 1) {
                    id = answerLayout.getId();
                }
            }
            break;

            case 5: {
                // Type 5 chooses its form from getAnswer_a() only. If it has none of the six image
                // extensions, all three options are shown as text; otherwise all three are treated
                // as image file names, whatever B and C contain.
                if(!question.getAnswer_a().contains(".jpg") && !question.getAnswer_a().contains(".JPG") && !question.getAnswer_a().contains(".png") && !question.getAnswer_a().contains(".PNG")
                        && !question.getAnswer_a().contains(".jpeg") && !question.getAnswer_a().contains(".JPEG")) {
                    View answerLayout = inflater.inflate(R.layout.select_abc_pattern, null);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        answerLayout.setId(ViewUlti.generateViewId());
                    } else {
                        answerLayout.setId(View.generateViewId());
                    }
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    if(question.getCau_hoi().contains("src")) {
                        params.addRule(RelativeLayout.BELOW, questionWebView.getId());
                    } else {
                        params.addRule(RelativeLayout.BELOW, questionTextView.getId());
                    }
                    answerLayout.setLayoutParams(params);
                    answerLayout.setTag("Answer_tag_" + index);

                    TextView tvA = (TextView) answerLayout.findViewById(R.id.answer_A);
                    TextView tvB = (TextView) answerLayout.findViewById(R.id.answer_B);
                    TextView tvC = (TextView) answerLayout.findViewById(R.id.answer_C);

                    tvA.setText("A. " + question.getAnswer_a());
                    tvB.setText("B. " + question.getAnswer_b());
                    tvC.setText("C. " + question.getAnswer_c());

                    // When the child question is HTML with "src", the three option texts are
                    // hidden, but the dots below are still set, so the result shows only through
                    // which dots are filled.
                    if (question.getCau_hoi().contains("src")) {
                        tvA.setVisibility(View.GONE);
                        tvB.setVisibility(View.GONE);
                        tvC.setVisibility(View.GONE);
                    }

                    ImageView imageViewAdotA = (ImageView) answerLayout.findViewById(R.id.answer_A_dot_image);
                    ImageView imageViewAdotB = (ImageView) answerLayout.findViewById(R.id.answer_B_dot_image);
                    ImageView imageViewAdotC = (ImageView) answerLayout.findViewById(R.id.answer_C_dot_image);

                    // The selection is read with the same key as in type 2, and "C" is added as 3.
                    int answer = MySharePreferences.preferences.getInt("TEST_" + testID + "_LISTEN_QUESTION_" + pos + "_SELECT_" + index, -1);
                    String selectedAnswer = "";
                    int dapan = 0;
                    if (question.getDap_an().equals("A")) {
                        dapan = 1;
                    } else if (question.getDap_an().equals("B")) {
                        dapan = 2;
                    } else if (question.getDap_an().equals("C")) {
                        dapan = 3;
                    }

                    // For dapan 1 to 3, the expected option turns green with a filled dot. If the
                    // saved choice differs, that option turns red with a red dot and its letter
                    // goes into selectedAnswer. For example, dapan 3 and answer 1 give C green, A
                    // red and selectedAnswer "A". With answer -1, only C is marked and
                    // selectedAnswer stays "".
                    if (answer == dapan) {
                        if(answer==1) {
                            tvA.setTextColor(Color.rgb(76, 175, 80));
                            imageViewAdotA.setImageResource(R.drawable.dot_fill);
                            selectedAnswer = "A";
                        } else if(answer==2) {
                            tvB.setTextColor(Color.rgb(76, 175, 80));
                            imageViewAdotB.setImageResource(R.drawable.dot_fill);
                            selectedAnswer = "B";
                        } else if(answer==3) {
                            tvC.setTextColor(Color.rgb(76, 175, 80));
                            imageViewAdotC.setImageResource(R.drawable.dot_fill);
                            selectedAnswer = "C";
                        }
                    } else {
                        if(dapan==1) {
                            tvA.setTextColor(Color.rgb(76, 175, 80));
                            imageViewAdotA.setImageResource(R.drawable.dot_fill);
                            if(answer==2) {
                                tvB.setTextColor(Color.rgb(244, 67, 54));
                                imageViewAdotB.setImageResource(R.drawable.dot_fill_red);
                                selectedAnswer = "B";
                            } else if(answer==3) {
                                tvC.setTextColor(Color.rgb(244, 67, 54));
                                imageViewAdotC.setImageResource(R.drawable.dot_fill_red);
                                selectedAnswer = "C";
                            }
                        } else if(dapan==2) {
                            tvB.setTextColor(Color.rgb(76, 175, 80));
                            imageViewAdotB.setImageResource(R.drawable.dot_fill);
                            if(answer==1) {
                                tvA.setTextColor(Color.rgb(244, 67, 54));
                                imageViewAdotA.setImageResource(R.drawable.dot_fill_red);
                                selectedAnswer = "A";
                            } else if(answer==3) {
                                tvC.setTextColor(Color.rgb(244, 67, 54));
                                imageViewAdotC.setImageResource(R.drawable.dot_fill_red);
                                selectedAnswer = "C";
                            }
                        } else if(dapan==3) {
                            tvC.setTextColor(Color.rgb(76, 175, 80));
                            imageViewAdotC.setImageResource(R.drawable.dot_fill);
                            if(answer==1) {
                                tvA.setTextColor(Color.rgb(244, 67, 54));
                                imageViewAdotA.setImageResource(R.drawable.dot_fill_red);
                                selectedAnswer = "A";
                            } else if(answer==2) {
                                tvB.setTextColor(Color.rgb(244, 67, 54));
                                imageViewAdotB.setImageResource(R.drawable.dot_fill_red);
                                selectedAnswer = "B";
                            }
                        }
                    }

                    // The explanation routes are the same as in type 2.
                    if (question.getGiai_thich() != null && !question.getGiai_thich().equals("")) {
                        if (question.getGiai_thich().contains(".jpg") || question.getGiai_thich().contains(".JPG") || question.getGiai_thich().contains(".png") || question.getGiai_thich().contains(".PNG")
                                || question.getGiai_thich().contains(".jpeg") || question.getGiai_thich().contains(".JPEG")) {
                            final WebView giaithichWebview = (WebView) answerLayout.findViewById(R.id.giai_thich_webview);
                            giaithichWebview.setVisibility(View.VISIBLE);
                            giaithichWebview.setScrollBarStyle(android.view.View.SCROLLBARS_INSIDE_OVERLAY);
                            giaithichWebview.setBackgroundColor(Color.TRANSPARENT);
                            giaithichWebview.getSettings().setDefaultFontSize(20);
                            giaithichWebview.setWebViewClient(new WebViewClient() {
                                @Override
                                public void onPageFinished(WebView view, String url) {
                                    super.onPageFinished(view, url);
                                    giaithichWebview.postInvalidateDelayed(1000);
                                }
                            });

                            String giaithichHtml = "";
                            // The same line-to-HTML conversion as in type 2: lines with image
                            // names become <img> tags, other lines are kept as they are, and all
                            // lines are joined by <br/>.
                            String[] lines = question.getGiai_thich().split(Pattern.quote("\n"));
                            for (int i = 0; i < lines.length; i++) {
                                if (lines[i].contains(".jpg") || lines[i].contains(".JPG") || lines[i].contains(".png") || lines[i].contains(".PNG") || lines[i].contains(".jpeg") || lines[i].contains(".JPEG")) {
                                    String src;
                                    if (SongUtilities.checkAudio(lines[i])) {
                                        src = "content://com.telvadex.hsk" + Environment.getExternalStorageDirectory() + "/HSKPractice/" + lines[i];
                                        giaithichHtml += "<img src='" + src + "'/>";
                                    } else {
                                        src = AnalyticsApplication.SERVER_URL + "images/" + lines[i];
                                        giaithichHtml += "<img src='" + src + "'/>";
                                    }
                                } else {
                                    giaithichHtml += lines[i];
                                }
                                if (i < lines.length - 1) {
                                    giaithichHtml += "<br/>";
                                }
                            }

                            String content = "";
                            // Unlike type 2, the option verdicts here also print getDap_an() after
                            // "Đáp án đúng: ".
                            if (answer == dapan) {
                                content = String.format(" %s ", "<html><body style=\"background-color: transparent;\"><div align = \"justify\">" +
                                        "<style>img{max-width: 100%; width:auto; height: auto;}</style>"
                                        + "Bạn đã chọn: " + selectedAnswer + "<br/>" + "Đáp án đúng: " + question.getDap_an() + "<br/>Bạn đã trả lời đúng.<br/>"
                                        + giaithichHtml + "</div></body></html>");
                            } else {
                                if (selectedAnswer.equals("")) {
                                    content = String.format(" %s ", "<html><body style=\"background-color: transparent;\"><div align = \"justify\">" +
                                            "<style>img{max-width: 100%; width:auto; height: auto;}</style>"
                                            + "Bạn chưa chọn đáp án.<br/>" + "Đáp án đúng: " + question.getDap_an() + "<br/>" + "Bạn đã trả lời sai.<br/>"
                                            + giaithichHtml + "</div></body></html>");
                                } else {
                                    content = String.format(" %s ", "<html><body style=\"background-color: transparent;\"><div align = \"justify\">" +
                                            "<style>img{max-width: 100%; width:auto; height: auto;}</style>"
                                            + "Bạn đã chọn: " + selectedAnswer + "<br/>" + "Đáp án đúng: " + question.getDap_an() + "<br/>" + "Bạn đã trả lời sai.<br/>"
                                            + giaithichHtml + "</div></body></html>");
                                }
                            }

                            giaithichWebview.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
                        } else {
                            // In the text form the verdict, the expected letter and the
                            // explanation are separated by "\n".
                            String giaithich = "";
                            if (answer == dapan) {
                                giaithich = "Bạn đã chọn: " + selectedAnswer + "\n" + "Đáp án đúng: " + question.getDap_an() + "\n" + "Bạn đã trả lời đúng.\n"
                                        + question.getGiai_thich();
                            } else {
                                if (selectedAnswer.equals("")) {
                                    giaithich = "Bạn chưa chọn đáp án.\n" + "Đáp án đúng: " + question.getDap_an() + "\n" + "Bạn đã trả lời sai.\n"
                                            + question.getGiai_thich();
                                } else {
                                    giaithich = "Bạn đã chọn: " + selectedAnswer + "\n" + "Đáp án đúng: " + question.getDap_an() + "\n" + "Bạn đã trả lời sai.\n"
                                            + question.getGiai_thich();
                                }
                            }

                            EditText giaithichTextbox = (EditText) answerLayout.findViewById(R.id.giai_thich_textbox);
                            giaithichTextbox.setVisibility(View.VISIBLE);
                            giaithichTextbox.setText(giaithich);
                        }
                    } else {
                        String giaithich = "";
                        if (answer == dapan) {
                            giaithich = "Bạn đã chọn: " + selectedAnswer + "\n" + "Đáp án đúng: " + question.getDap_an() + "\n" + "Bạn đã trả lời đúng.";
                        } else {
                            if (selectedAnswer.equals("")) {
                                giaithich = "Bạn chưa chọn đáp án.\n" + "Đáp án đúng: " + question.getDap_an() + "\n" + "Bạn đã trả lời sai.";
                            } else {
                                giaithich = "Bạn đã chọn: " + selectedAnswer + "\n" + "Đáp án đúng: " + question.getDap_an() + "\n" + "Bạn đã trả lời sai.";
                            }
                        }

                        EditText giaithichTextbox = (EditText) answerLayout.findViewById(R.id.giai_thich_textbox);
                        giaithichTextbox.setVisibility(View.VISIBLE);
                        giaithichTextbox.setText(giaithich);
                    }

                    // The block is added here, and its id is returned only for the last child, as
                    // in the other types.
                    mainContent.addView(answerLayout);

                    if (index == listChildQuestions.size() - 1) {
                        id = answerLayout.getId();
                    }
                } else {
                    // In the image form the three option slots are WebViews. Each loads a bold
                    // letter followed by one <img> built from the option value.
                    View answerLayout = inflater.inflate(R.layout.select_image_abc_pattern, null);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        answerLayout.setId(ViewUlti.generateViewId());
                    } else {
                        answerLayout.setId(View.generateViewId());
                    }
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    if(question.getCau_hoi().contains("src")) {
                        params.addRule(RelativeLayout.BELOW, questionWebView.getId());
                    } else {
                        params.addRule(RelativeLayout.BELOW, questionTextView.getId());
                    }
                    answerLayout.setLayoutParams(params);
                    answerLayout.setTag("Answer_tag_" + index);

                    WebView tvA = (WebView) answerLayout.findViewById(R.id.answer_A);
                    WebView tvB = (WebView) answerLayout.findViewById(R.id.answer_B);
                    WebView tvC = (WebView) answerLayout.findViewById(R.id.answer_C);

                    tvA.setScrollBarStyle(android.view.View.SCROLLBARS_INSIDE_OVERLAY);
                    tvB.setScrollBarStyle(android.view.View.SCROLLBARS_INSIDE_OVERLAY);
                    tvC.setScrollBarStyle(android.view.View.SCROLLBARS_INSIDE_OVERLAY);
                    tvA.setBackgroundColor(Color.TRANSPARENT);
                    tvB.setBackgroundColor(Color.TRANSPARENT);
                    tvC.setBackgroundColor(Color.TRANSPARENT);
                    tvA.getSettings().setDefaultFontSize(20);
                    tvB.getSettings().setDefaultFontSize(20);
                    tvC.getSettings().setDefaultFontSize(20);

                    // Each option WebView gets its own client, which redraws that view 1000 ms
                    // after its page finishes.
                    tvA.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            tvA.postInvalidateDelayed(1000);
                        }
                    });
                    tvB.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            tvB.postInvalidateDelayed(1000);
                        }
                    });
                    tvC.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            tvC.postInvalidateDelayed(1000);
                        }
                    });

                    String anserA;
                    if (SongUtilities.checkAudio(question.getAnswer_a())) {
                        anserA = "content://com.telvadex.hsk" + Environment.getExternalStorageDirectory() + "/HSKPractice/" + question.getAnswer_a();
                        anserA = "<img src='" + anserA + "'/>";
                    } else {
                        anserA = AnalyticsApplication.SERVER_URL + "images/" + question.getAnswer_a();
                        anserA = "<img src='" + anserA + "'/>";
                    }

                    String anserB;
                    if (SongUtilities.checkAudio(question.getAnswer_b())) {
                        anserB = "content://com.telvadex.hsk" + Environment.getExternalStorageDirectory() + "/HSKPractice/" + question.getAnswer_b();
                        anserB = "<img src='" + anserB + "'/>";
                    } else {
                        anserB = AnalyticsApplication.SERVER_URL + "images/" + question.getAnswer_b();
                        anserB = "<img src='" + anserB + "'/>";
                    }

                    String anserC;
                    if (SongUtilities.checkAudio(question.getAnswer_c())) {
                        anserC = "content://com.telvadex.hsk" + Environment.getExternalStorageDirectory() + "/HSKPractice/" + question.getAnswer_c();
                        anserC = "<img src='" + anserC + "'/>";
                    } else {
                        anserC = AnalyticsApplication.SERVER_URL + "images/" + question.getAnswer_c();
                        anserC = "<img src='" + anserC + "'/>";
                    }
                    // The letter is added after the src is built, so the letter does not become
                    // part of the image path.
                    anserA = "<b>A. </b>" + anserA;
                    anserB = "<b>B. </b>" + anserB;
                    anserC = "<b>C. </b>" + anserC;

                    // Each option gets its own complete page. content is reused for B and C after
                    // A has been loaded.
                    String content = String.format(" %s ", "<html><body style=\"background-color: transparent;\"><div align = \"justify\">" +
                            "<style>img{max-width: 100%; width:auto; height: auto;}</style>" + anserA + "</div></body></html>");
                    tvA.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);

                    content = String.format(" %s ", "<html><body style=\"background-color: transparent;\"><div align = \"justify\">" +
                            "<style>img{max-width: 100%; width:auto; height: auto;}</style>" + anserB + "</div></body></html>");
                    tvB.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);

                    content = String.format(" %s ", "<html><body style=\"background-color: transparent;\"><div align = \"justify\">" +
                            "<style>img{max-width: 100%; width:auto; height: auto;}</style>" + anserC + "</div></body></html>");
                    tvC.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);

                    ImageView imageViewAdotA = (ImageView) answerLayout.findViewById(R.id.answer_A_dot_image);
                    ImageView imageViewAdotB = (ImageView) answerLayout.findViewById(R.id.answer_B_dot_image);
                    ImageView imageViewAdotC = (ImageView) answerLayout.findViewById(R.id.answer_C_dot_image);

                    int answer = MySharePreferences.preferences.getInt("TEST_" + testID + "_LISTEN_QUESTION_" + pos + "_SELECT_" + index, -1);
                    String selectedAnswer = "";
                    int dapan = 0;
                    if (question.getDap_an().equals("A")) {
                        dapan = 1;
                    } else if (question.getDap_an().equals("B")) {
                        dapan = 2;
                    } else if (question.getDap_an().equals("C")) {
                        dapan = 3;
                    }

                    // In the image form only the dots change. The option slots are WebViews and
                    // get no text color.
                    if (answer == dapan) {
                        if(answer==1) {
                            imageViewAdotA.setImageResource(R.drawable.dot_fill);
                            selectedAnswer = "A";
                        } else if(answer==2) {
                            imageViewAdotB.setImageResource(R.drawable.dot_fill);
                            selectedAnswer = "B";
                        } else if(answer==3) {
                            imageViewAdotC.setImageResource(R.drawable.dot_fill);
                            selectedAnswer = "C";
                        }
                    } else {
                        if(dapan==1) {
                            imageViewAdotA.setImageResource(R.drawable.dot_fill);
                            if(answer==2) {
                                imageViewAdotB.setImageResource(R.drawable.dot_fill_red);
                                selectedAnswer = "B";
                            } else if(answer==3) {
                                imageViewAdotC.setImageResource(R.drawable.dot_fill_red);
                                selectedAnswer = "C";
                            }
                        } else if(dapan==2) {
                            imageViewAdotB.setImageResource(R.drawable.dot_fill);
                            if(answer==1) {
                                imageViewAdotA.setImageResource(R.drawable.dot_fill_red);
                                selectedAnswer = "A";
                            } else if(answer==3) {
                                imageViewAdotC.setImageResource(R.drawable.dot_fill_red);
                                selectedAnswer = "C";
                            }
                        } else if(dapan==3) {
                            imageViewAdotC.setImageResource(R.drawable.dot_fill);
                            if(answer==1) {
                                imageViewAdotA.setImageResource(R.drawable.dot_fill_red);
                                selectedAnswer = "A";
                            } else if(answer==2) {
                                imageViewAdotB.setImageResource(R.drawable.dot_fill_red);
                                selectedAnswer = "B";
                            }
                        }
                    }

                    // The explanation routes are the same as for text options.
                    if (question.getGiai_thich() != null && !question.getGiai_thich().equals("")) {
                        if (question.getGiai_thich().contains(".jpg") || question.getGiai_thich().contains(".JPG") || question.getGiai_thich().contains(".png") || question.getGiai_thich().contains(".PNG")
                                || question.getGiai_thich().contains(".jpeg") || question.getGiai_thich().contains(".JPEG")) {
                            final WebView giaithichWebview = (WebView) answerLayout.findViewById(R.id.giai_thich_webview);
                            giaithichWebview.setVisibility(View.VISIBLE);
                            giaithichWebview.setScrollBarStyle(android.view.View.SCROLLBARS_INSIDE_OVERLAY);
                            giaithichWebview.setBackgroundColor(Color.TRANSPARENT);
                            giaithichWebview.getSettings().setDefaultFontSize(20);
                            giaithichWebview.setWebViewClient(new WebViewClient() {
                                @Override
                                public void onPageFinished(WebView view, String url) {
                                    super.onPageFinished(view, url);
                                    giaithichWebview.postInvalidateDelayed(1000);
                                }
                            });

                            String giaithichHtml = "";
                            String[] lines = question.getGiai_thich().split(Pattern.quote("\n"));
                            for (int i = 0; i < lines.length; i++) {
                                if (lines[i].contains(".jpg") || lines[i].contains(".JPG") || lines[i].contains(".png") || lines[i].contains(".PNG") || lines[i].contains(".jpeg") || lines[i].contains(".JPEG")) {
                                    String src;
                                    if (SongUtilities.checkAudio(lines[i])) {
                                        src = "content://com.telvadex.hsk" + Environment.getExternalStorageDirectory() + "/HSKPractice/" + lines[i];
                                        giaithichHtml += "<img src='" + src + "'/>";
                                    } else {
                                        src = AnalyticsApplication.SERVER_URL + "images/" + lines[i];
                                        giaithichHtml += "<img src='" + src + "'/>";
                                    }
                                } else {
                                    giaithichHtml += lines[i];
                                }
                                if (i < lines.length - 1) {
                                    giaithichHtml += "<br/>";
                                }
                            }

                            // A second name, content1, is used because content is already declared
                            // in this block for the option pages.
                            String content1 = "";
                            if (answer == dapan) {
                                content1 = String.format(" %s ", "<html><body style=\"background-color: transparent;\"><div align = \"justify\">" +
                                        "<style>img{max-width: 100%; width:auto; height: auto;}</style>"
                                        + "Bạn đã chọn: " + selectedAnswer + "<br/>" + "Đáp án đúng: " + question.getDap_an() + "<br/>Bạn đã trả lời đúng.<br/>"
                                        + giaithichHtml + "</div></body></html>");
                            } else {
                                if (selectedAnswer.equals("")) {
                                    content1 = String.format(" %s ", "<html><body style=\"background-color: transparent;\"><div align = \"justify\">" +
                                            "<style>img{max-width: 100%; width:auto; height: auto;}</style>"
                                            + "Bạn chưa chọn đáp án.<br/>" + "Đáp án đúng: " + question.getDap_an() + "<br/>" + "Bạn đã trả lời sai.<br/>"
                                            + giaithichHtml + "</div></body></html>");
                                } else {
                                    content1 = String.format(" %s ", "<html><body style=\"background-color: transparent;\"><div align = \"justify\">" +
                                            "<style>img{max-width: 100%; width:auto; height: auto;}</style>"
                                            + "Bạn đã chọn: " + selectedAnswer + "<br/>" + "Đáp án đúng: " + question.getDap_an() + "<br/>" + "Bạn đã trả lời sai.<br/>"
                                            + giaithichHtml + "</div></body></html>");
                                }
                            }

                            giaithichWebview.loadDataWithBaseURL(null, content1, "text/html", "UTF-8", null);
                        } else {
                            String giaithich = "";
                            if (answer == dapan) {
                                giaithich = "Bạn đã chọn: " + selectedAnswer + "\n" + "Đáp án đúng: " + question.getDap_an() + "\n" + "Bạn đã trả lời đúng.\n"
                                        + question.getGiai_thich();
                            } else {
                                if (selectedAnswer.equals("")) {
                                    giaithich = "Bạn chưa chọn đáp án.\n" + "Đáp án đúng: " + question.getDap_an() + "\n" + "Bạn đã trả lời sai.\n"
                                            + question.getGiai_thich();
                                } else {
                                    giaithich = "Bạn đã chọn: " + selectedAnswer + "\n" + "Đáp án đúng: " + question.getDap_an() + "\n" + "Bạn đã trả lời sai.\n"
                                            + question.getGiai_thich();
                                }
                            }

                            EditText giaithichTextbox = (EditText) answerLayout.findViewById(R.id.giai_thich_textbox);
                            giaithichTextbox.setVisibility(View.VISIBLE);
                            giaithichTextbox.setText(giaithich);
                        }
                    } else {
                        String giaithich = "";
                        if (answer == dapan) {
                            giaithich = "Bạn đã chọn: " + selectedAnswer + "\n" + "Đáp án đúng: " + question.getDap_an() + "\n" + "Bạn đã trả lời đúng.";
                        } else {
                            if (selectedAnswer.equals("")) {
                                giaithich = "Bạn chưa chọn đáp án.\n" + "Đáp án đúng: " + question.getDap_an() + "\n" + "Bạn đã trả lời sai.";
                            } else {
                                giaithich = "Bạn đã chọn: " + selectedAnswer + "\n" + "Đáp án đúng: " + question.getDap_an() + "\n" + "Bạn đã trả lời sai.";
                            }
                        }

                        EditText giaithichTextbox = (EditText) answerLayout.findViewById(R.id.giai_thich_textbox);
                        giaithichTextbox.setVisibility(View.VISIBLE);
                        giaithichTextbox.setText(giaithich);
                    }

                    // The block is added and, for the last child, its id is returned, as in the
                    // text form.
                    mainContent.addView(answerLayout);

                    if (index == listChildQuestions.size() - 1) {
                        id = answerLayout.getId();
                    }
                }
            }
            break;

            // Type 8 works like the text form of type 5 with a fourth option. It maps "D" to 4 and
            // does not hide the options when the question is HTML.
            case 8: {
                View answerLayout = inflater.inflate(R.layout.select_abcd_pattern, null);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    answerLayout.setId(ViewUlti.generateViewId());
                } else {
                    answerLayout.setId(View.generateViewId());
                }
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                if(question.getCau_hoi().contains("src")) {
                    params.addRule(RelativeLayout.BELOW, questionWebView.getId());
                } else {
                    params.addRule(RelativeLayout.BELOW, questionTextView.getId());
                }
                answerLayout.setLayoutParams(params);
                answerLayout.setTag("Answer_tag_" + index);

                TextView tvA = (TextView) answerLayout.findViewById(R.id.answer_A);
                TextView tvB = (TextView) answerLayout.findViewById(R.id.answer_B);
                TextView tvC = (TextView) answerLayout.findViewById(R.id.answer_C);
                TextView tvD = (TextView) answerLayout.findViewById(R.id.answer_D);

                tvA.setText("A. " + question.getAnswer_a());
                tvB.setText("B. " + question.getAnswer_b());
                tvC.setText("C. " + question.getAnswer_c());
                tvD.setText("D. " + question.getAnswer_d());

                ImageView imageViewAdotA = (ImageView) answerLayout.findViewById(R.id.answer_A_dot_image);
                ImageView imageViewAdotB = (ImageView) answerLayout.findViewById(R.id.answer_B_dot_image);
                ImageView imageViewAdotC = (ImageView) answerLayout.findViewById(R.id.answer_C_dot_image);
                ImageView imageViewAdotD = (ImageView) answerLayout.findViewById(R.id.answer_D_dot_image);

                // The selection key is the same as in types 2 and 5, and values 1 to 4 stand for A
                // to D.
                int answer = MySharePreferences.preferences.getInt("TEST_" + testID + "_LISTEN_QUESTION_" + pos + "_SELECT_" + index, -1);
                String selectedAnswer = "";
                int dapan = 0;
                if (question.getDap_an().equals("A")) {
                    dapan = 1;
                } else if (question.getDap_an().equals("B")) {
                    dapan = 2;
                } else if (question.getDap_an().equals("C")) {
                    dapan = 3;
                } else if (question.getDap_an().equals("D")) {
                    dapan = 4;
                }

                // The coloring is the same as in type 5, extended to four options. For example,
                // dapan 4 and answer 2 give D green, B red and selectedAnswer "B".
                if (answer == dapan) {
                    if(answer==1) {
                        tvA.setTextColor(Color.rgb(76, 175, 80));
                        imageViewAdotA.setImageResource(R.drawable.dot_fill);
                        selectedAnswer = "A";
                    } else if(answer==2) {
                        tvB.setTextColor(Color.rgb(76, 175, 80));
                        imageViewAdotB.setImageResource(R.drawable.dot_fill);
                        selectedAnswer = "B";
                    } else if(answer==3) {
                        tvC.setTextColor(Color.rgb(76, 175, 80));
                        imageViewAdotC.setImageResource(R.drawable.dot_fill);
                        selectedAnswer = "C";
                    } else if(answer==4) {
                        tvD.setTextColor(Color.rgb(76, 175, 80));
                        imageViewAdotD.setImageResource(R.drawable.dot_fill);
                        selectedAnswer = "D";
                    }
                } else {
                    if(dapan==1) {
                        tvA.setTextColor(Color.rgb(76, 175, 80));
                        imageViewAdotA.setImageResource(R.drawable.dot_fill);
                        if(answer==2) {
                            tvB.setTextColor(Color.rgb(244, 67, 54));
                            imageViewAdotB.setImageResource(R.drawable.dot_fill_red);
                            selectedAnswer = "B";
                        } else if(answer==3) {
                            tvC.setTextColor(Color.rgb(244, 67, 54));
                            imageViewAdotC.setImageResource(R.drawable.dot_fill_red);
                            selectedAnswer = "C";
                        } else if(answer==4) {
                            tvD.setTextColor(Color.rgb(244, 67, 54));
                            imageViewAdotD.setImageResource(R.drawable.dot_fill_red);
                            selectedAnswer = "D";
                        }
                    } else if(dapan==2) {
                        tvB.setTextColor(Color.rgb(76, 175, 80));
                        imageViewAdotB.setImageResource(R.drawable.dot_fill);
                        if(answer==1) {
                            tvA.setTextColor(Color.rgb(244, 67, 54));
                            imageViewAdotA.setImageResource(R.drawable.dot_fill_red);
                            selectedAnswer = "A";
                        } else if(answer==3) {
                            tvC.setTextColor(Color.rgb(244, 67, 54));
                            imageViewAdotC.setImageResource(R.drawable.dot_fill_red);
                            selectedAnswer = "C";
                        } else if(answer==4) {
                            tvD.setTextColor(Color.rgb(244, 67, 54));
                            imageViewAdotD.setImageResource(R.drawable.dot_fill_red);
                            selectedAnswer = "D";
                        }
                    } else if(dapan==3) {
                        tvC.setTextColor(Color.rgb(76, 175, 80));
                        imageViewAdotC.setImageResource(R.drawable.dot_fill);
                        if(answer==1) {
                            tvA.setTextColor(Color.rgb(244, 67, 54));
                            imageViewAdotA.setImageResource(R.drawable.dot_fill_red);
                            selectedAnswer = "A";
                        } else if(answer==2) {
                            tvB.setTextColor(Color.rgb(244, 67, 54));
                            imageViewAdotB.setImageResource(R.drawable.dot_fill_red);
                            selectedAnswer = "B";
                        } else if(answer==4) {
                            tvD.setTextColor(Color.rgb(244, 67, 54));
                            imageViewAdotD.setImageResource(R.drawable.dot_fill_red);
                            selectedAnswer = "D";
                        }
                    } else if(dapan==4) {
                        tvD.setTextColor(Color.rgb(76, 175, 80));
                        imageViewAdotD.setImageResource(R.drawable.dot_fill);
                        if(answer==1) {
                            tvA.setTextColor(Color.rgb(244, 67, 54));
                            imageViewAdotA.setImageResource(R.drawable.dot_fill_red);
                            selectedAnswer = "A";
                        } else if(answer==2) {
                            tvB.setTextColor(Color.rgb(244, 67, 54));
                            imageViewAdotB.setImageResource(R.drawable.dot_fill_red);
                            selectedAnswer = "B";
                        } else if(answer==3) {
                            tvC.setTextColor(Color.rgb(244, 67, 54));
                            imageViewAdotC.setImageResource(R.drawable.dot_fill_red);
                            selectedAnswer = "C";
                        }
                    }
                }

                // The explanation routes and verdict texts are the same as in type 5.
                if (question.getGiai_thich() != null && !question.getGiai_thich().equals("")) {
                    if (question.getGiai_thich().contains(".jpg") || question.getGiai_thich().contains(".JPG") || question.getGiai_thich().contains(".png") || question.getGiai_thich().contains(".PNG")
                            || question.getGiai_thich().contains(".jpeg") || question.getGiai_thich().contains(".JPEG")) {
                        final WebView giaithichWebview = (WebView) answerLayout.findViewById(R.id.giai_thich_webview);
                        giaithichWebview.setVisibility(View.VISIBLE);
                        giaithichWebview.setScrollBarStyle(android.view.View.SCROLLBARS_INSIDE_OVERLAY);
                        giaithichWebview.setBackgroundColor(Color.TRANSPARENT);
                        giaithichWebview.getSettings().setDefaultFontSize(20);
                        giaithichWebview.setWebViewClient(new WebViewClient() {
                            @Override
                            public void onPageFinished(WebView view, String url) {
                                super.onPageFinished(view, url);
                                giaithichWebview.postInvalidateDelayed(1000);
                            }
                        });

                        String giaithichHtml = "";
                        String[] lines = question.getGiai_thich().split(Pattern.quote("\n"));
                        for (int i = 0; i < lines.length; i++) {
                            if (lines[i].contains(".jpg") || lines[i].contains(".JPG") || lines[i].contains(".png") || lines[i].contains(".PNG") || lines[i].contains(".jpeg") || lines[i].contains(".JPEG")) {
                                String src;
                                if (SongUtilities.checkAudio(lines[i])) {
                                    src = "content://com.telvadex.hsk" + Environment.getExternalStorageDirectory() + "/HSKPractice/" + lines[i];
                                    giaithichHtml += "<img src='" + src + "'/>";
                                } else {
                                    src = AnalyticsApplication.SERVER_URL + "images/" + lines[i];
                                    giaithichHtml += "<img src='" + src + "'/>";
                                }
                            } else {
                                giaithichHtml += lines[i];
                            }
                            if (i < lines.length - 1) {
                                giaithichHtml += "<br/>";
                            }
                        }

                        String content1 = "";
                        if (answer == dapan) {
                            content1 = String.format(" %s ", "<html><body style=\"background-color: transparent;\"><div align = \"justify\">" +
                                    "<style>img{max-width: 100%; width:auto; height: auto;}</style>"
                                    + "Bạn đã chọn: " + selectedAnswer + "<br/>" + "Đáp án đúng: " + question.getDap_an() + "<br/>Bạn đã trả lời đúng.<br/>"
                                    + giaithichHtml + "</div></body></html>");
                        } else {
                            if (selectedAnswer.equals("")) {
                                content1 = String.format(" %s ", "<html><body style=\"background-color: transparent;\"><div align = \"justify\">" +
                                        "<style>img{max-width: 100%; width:auto; height: auto;}</style>"
                                        + "Bạn chưa chọn đáp án.<br/>" + "Đáp án đúng: " + question.getDap_an() + "<br/>" + "Bạn đã trả lời sai.<br/>"
                                        + giaithichHtml + "</div></body></html>");
                            } else {
                                content1 = String.format(" %s ", "<html><body style=\"background-color: transparent;\"><div align = \"justify\">" +
                                        "<style>img{max-width: 100%; width:auto; height: auto;}</style>"
                                        + "Bạn đã chọn: " + selectedAnswer + "<br/>" + "Đáp án đúng: " + question.getDap_an() + "<br/>" + "Bạn đã trả lời sai.<br/>"
                                        + giaithichHtml + "</div></body></html>");
                            }
                        }

                        giaithichWebview.loadDataWithBaseURL(null, content1, "text/html", "UTF-8", null);
                    } else {
                        String giaithich = "";
                        if (answer == dapan) {
                            giaithich = "Bạn đã chọn: " + selectedAnswer + "\n" + "Đáp án đúng: " + question.getDap_an() + "\n" + "Bạn đã trả lời đúng.\n"
                                    + question.getGiai_thich();
                        } else {
                            if (selectedAnswer.equals("")) {
                                giaithich = "Bạn chưa chọn đáp án.\n" + "Đáp án đúng: " + question.getDap_an() + "\n" + "Bạn đã trả lời sai.\n"
                                        + question.getGiai_thich();
                            } else {
                                giaithich = "Bạn đã chọn: " + selectedAnswer + "\n" + "Đáp án đúng: " + question.getDap_an() + "\n" + "Bạn đã trả lời sai.\n"
                                        + question.getGiai_thich();
                            }
                        }

                        EditText giaithichTextbox = (EditText) answerLayout.findViewById(R.id.giai_thich_textbox);
                        giaithichTextbox.setVisibility(View.VISIBLE);
                        giaithichTextbox.setText(giaithich);
                    }
                } else {
                    String giaithich = "";
                    if (answer == dapan) {
                        giaithich = "Bạn đã chọn: " + selectedAnswer + "\n" + "Đáp án đúng: " + question.getDap_an() + "\n" + "Bạn đã trả lời đúng.";
                    } else {
                        if (selectedAnswer.equals("")) {
                            giaithich = "Bạn chưa chọn đáp án.\n" + "Đáp án đúng: " + question.getDap_an() + "\n" + "Bạn đã trả lời sai.";
                        } else {
                            giaithich = "Bạn đã chọn: " + selectedAnswer + "\n" + "Đáp án đúng: " + question.getDap_an() + "\n" + "Bạn đã trả lời sai.";
                        }
                    }

                    EditText giaithichTextbox = (EditText) answerLayout.findViewById(R.id.giai_thich_textbox);
                    giaithichTextbox.setVisibility(View.VISIBLE);
                    giaithichTextbox.setText(giaithich);
                }

                // The block is added, then its id is returned for the last child.
                mainContent.addView(answerLayout);

                if (index == listChildQuestions.size() - 1) {
                    id = answerLayout.getId();
                }
            }
            break;

            // Type 11 first adds up to four plain option TextViews under the question view, each
            // below the last option actually added. The answer block then goes below the lowest of
            // them.
            case 11: {
                TextView tvA, tvB, tvC, tvD;
                // B to D are considered only when A is non-empty. If A is null or empty, all four
                // references are null and the block anchors to the question view.
                if(question.getAnswer_a()!=null && !question.getAnswer_a().equals("")) {
                    int padding = (int) ScreenUlti.getPx(getActivity(), 10);

                    tvA = new TextView(getActivity());
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        tvA.setId(ViewUlti.generateViewId());
                    } else {
                        tvA.setId(View.generateViewId());
                    }
                    RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    if(question.getCau_hoi().contains("src")) {
                        params1.addRule(RelativeLayout.BELOW, questionWebView.getId());
                    } else {
                        params1.addRule(RelativeLayout.BELOW, questionTextView.getId());
                    }
                    tvA.setLayoutParams(params1);
                    tvA.setPadding(padding, padding, padding, padding);
                    tvA.setTextColor(Color.BLACK);
                    tvA.setText("A. " + question.getAnswer_a());
                    mainContent.addView(tvA);

                    // An empty option is skipped and the chain closes the gap. With only A and C
                    // present, C goes directly below A.
                    if (question.getAnswer_b() != null && !question.getAnswer_b().equals("")) {
                        tvB = new TextView(getActivity());
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            tvB.setId(ViewUlti.generateViewId());
                        } else {
                            tvB.setId(View.generateViewId());
                        }
                        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params2.addRule(RelativeLayout.BELOW, tvA.getId());
                        tvB.setLayoutParams(params2);
                        tvB.setPadding(padding, padding, padding, padding);
                        tvB.setTextColor(Color.BLACK);
                        tvB.setText("B. " + question.getAnswer_b());
                        mainContent.addView(tvB);
                    } else {
                        tvB = null;
                    }

                    if (question.getAnswer_c() != null && !question.getAnswer_c().equals("")) {
                        tvC = new TextView(getActivity());
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            tvC.setId(ViewUlti.generateViewId());
                        } else {
                            tvC.setId(View.generateViewId());
                        }
                        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        if (tvB != null) {
                            params3.addRule(RelativeLayout.BELOW, tvB.getId());
                        } else {
                            params3.addRule(RelativeLayout.BELOW, tvA.getId());
                        }
                        tvC.setLayoutParams(params3);
                        tvC.setPadding(padding, padding, padding, padding);
                        tvC.setTextColor(Color.BLACK);
                        tvC.setText("C. " + question.getAnswer_c());
                        mainContent.addView(tvC);
                    } else {
                        tvC = null;
                    }

                    if (question.getAnswer_d() != null && !question.getAnswer_d().equals("")) {
                        tvD = new TextView(getActivity());
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            tvD.setId(ViewUlti.generateViewId());
                        } else {
                            tvD.setId(View.generateViewId());
                        }
                        RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        if (tvC != null) {
                            params4.addRule(RelativeLayout.BELOW, tvC.getId());
                        } else if(tvB !=null) {
                            params4.addRule(RelativeLayout.BELOW, tvB.getId());
                        } else {
                            params4.addRule(RelativeLayout.BELOW, tvA.getId());
                        }
                        tvD.setLayoutParams(params4);
                        tvD.setPadding(padding, padding, padding, padding);
                        tvD.setTextColor(Color.BLACK);
                        tvD.setText("D. " + question.getAnswer_d());
                        mainContent.addView(tvD);
                    } else {
                        tvD = null;
                    }
                } else {
                    tvA = null;
                    tvB = null;
                    tvC = null;
                    tvD = null;
                }

                // Each option TextView and the block get their own ids, because the BELOW rules
                // refer to them.
                View answerLayout = inflater.inflate(R.layout.textbox_pattern, null);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    answerLayout.setId(ViewUlti.generateViewId());
                } else {
                    answerLayout.setId(View.generateViewId());
                }
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // The block anchors to the lowest option present, checked from D up to A. With
                // only A and B present, it goes below B.
                if(tvA != null) {
                    if(tvD != null) {
                        params.addRule(RelativeLayout.BELOW, tvD.getId());
                    } else if(tvC != null) {
                        params.addRule(RelativeLayout.BELOW, tvC.getId());
                    } else if(tvB !=null) {
                        params.addRule(RelativeLayout.BELOW, tvB.getId());
                    } else {
                        params.addRule(RelativeLayout.BELOW, tvA.getId());
                    }
                } else {
                    if(question.getCau_hoi().contains("src")) {
                        params.addRule(RelativeLayout.BELOW, questionWebView.getId());
                    } else {
                        params.addRule(RelativeLayout.BELOW, questionTextView.getId());
                    }
                }
                answerLayout.setLayoutParams(params);
                answerLayout.setTag("Answer_tag_" + index);

                // The text box shows text but cannot be edited. With the key listener cleared,
                // typing has no effect, setFocusable(false) keeps it from taking focus, and the
                // cursor is hidden.
                EditText textBox = (EditText) answerLayout.findViewById(R.id.text_box);
                textBox.setTag("Textbox_" + index);
                textBox.setKeyListener(null);
                textBox.setCursorVisible(false);
                textBox.setPressed(false);
                textBox.setFocusable(false);
                // The saved typed answer, or "" if absent. The comparison ignores case and
                // surrounding whitespace: a saved "  Ni Hao " and a getDap_an() of "ni hao" both
                // become "ni hao" and count as right, while "nihao" does not.
                String answer = MySharePreferences.preferences.getString("TEST_" + testID + "_LISTEN_QUESTION_" + pos + "_TEXTBOX_" + index, "");
                String answerTrim = answer.toLowerCase().trim();
                String dapAn = question.getDap_an();
                String dapAnTrim = dapAn.toLowerCase().trim();

                // Text-only explanations are appended below the answer
                boolean showExplain = question.getGiai_thich()!=null && !question.getGiai_thich().equals("") && !question.getGiai_thich().contains(".jpg") && !question.getGiai_thich().contains(".JPG")
                            && !question.getGiai_thich().contains(".png") && !question.getGiai_thich().contains(".PNG")
                            && !question.getGiai_thich().contains(".jpeg") && !question.getGiai_thich().contains(".JPEG");

                // showExplain is true only for a non-empty explanation containing none of the six
                // image extensions. Such text is appended after the verdict; an image-bearing
                // explanation goes to the WebView built below instead, without the verdict lines.
                if(answerTrim.equals(dapAnTrim)) {
                    // TextUtils.concat joins the styled verdict with the plain explanation and
                    // keeps the <font> colors. The saved answer is shown as typed, not trimmed. In
                    // the wrong case a second line shows getDap_an() in green.
                    textBox.setText(TextUtils.concat(Html.fromHtml("Bạn đã trả lời đúng: " + "<font color = \"#72bf4a\">" + answer + "</font>"), (showExplain?"\n" + question.getGiai_thich():"")));
                } else {
                    textBox.setText(TextUtils.concat(Html.fromHtml("Bạn đã trả lời sai: " + "<font color = \"#ef413d\">" + answer + "</font>" + "<br>" + "Đáp án đúng: " + "<font color = \"#72bf4a\">" + dapAn + "</font>"), (showExplain?"\n" + question.getGiai_thich():"")));
                }

                // This check handles only explanations with images. Text explanations were already
                // handled through showExplain above.
                if (question.getGiai_thich() != null && !question.getGiai_thich().equals("")) {
                    if (question.getGiai_thich().contains(".jpg") || question.getGiai_thich().contains(".JPG") || question.getGiai_thich().contains(".png") || question.getGiai_thich().contains(".PNG")
                            || question.getGiai_thich().contains(".jpeg") || question.getGiai_thich().contains(".JPEG")) {
                        final WebView giaithichWebview = (WebView) answerLayout.findViewById(R.id.giai_thich_webview);
                        giaithichWebview.setVisibility(View.VISIBLE);
                        giaithichWebview.setScrollBarStyle(android.view.View.SCROLLBARS_INSIDE_OVERLAY);
                        giaithichWebview.setBackgroundColor(Color.TRANSPARENT);
                        giaithichWebview.getSettings().setDefaultFontSize(20);
                        giaithichWebview.setWebViewClient(new WebViewClient() {
                            @Override
                            public void onPageFinished(WebView view, String url) {
                                super.onPageFinished(view, url);
                                giaithichWebview.postInvalidateDelayed(1000);
                            }
                        });

                        String giaithichHtml = "";
                        String[] lines = question.getGiai_thich().split(Pattern.quote("\n"));
                        for (int i = 0; i < lines.length; i++) {
                            if (lines[i].contains(".jpg") || lines[i].contains(".JPG") || lines[i].contains(".png") || lines[i].contains(".PNG") || lines[i].contains(".jpeg") || lines[i].contains(".JPEG")) {
                                String src;
                                if (SongUtilities.checkAudio(lines[i])) {
                                    src = "content://com.telvadex.hsk" + Environment.getExternalStorageDirectory() + "/HSKPractice/" + lines[i];
                                    giaithichHtml += "<img src='" + src + "'/>";
                                } else {
                                    src = AnalyticsApplication.SERVER_URL + "images/" + lines[i];
                                    giaithichHtml += "<img src='" + src + "'/>";
                                }
                            } else {
                                giaithichHtml += lines[i];
                            }
                            if (i < lines.length - 1) {
                                giaithichHtml += "<br/>";
                            }
                        }

                        // This page holds only the explanation, because the verdict is already in
                        // the text box.
                        String content = String.format(" %s ", "<html><body style=\"background-color: transparent;\"><div align = \"justify\">" +
                                "<style>img{max-width: 100%; width:auto; height: auto;}</style>" + giaithichHtml + "</div></body></html>");

                        giaithichWebview.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
                    }
                }

                mainContent.addView(answerLayout);

                // As in the other types, only the last child returns a non-zero id.
                if (index == listChildQuestions.size() - 1) {
                    id = answerLayout.getId();
                }
            }
            break;

            // Type 14 shows the saved text as it is, with no verdict or explanation. Its
            // correctness shows only in the question TextView's color through checkAnswer.
            case 14: {
                View answerLayout = inflater.inflate(R.layout.textarea_pattern, null);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    answerLayout.setId(ViewUlti.generateViewId());
                } else {
                    answerLayout.setId(View.generateViewId());
                }
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                if(question.getCau_hoi().contains("src")) {
                    params.addRule(RelativeLayout.BELOW, questionWebView.getId());
                } else {
                    params.addRule(RelativeLayout.BELOW, questionTextView.getId());
                }
                answerLayout.setLayoutParams(params);
                answerLayout.setTag("Answer_tag_" + index);

                // The read-only setup is the same as for the type 11 text box. The "TextArea_" +
                // index tag names the box per child.
                EditText textArea = (EditText) answerLayout.findViewById(R.id.text_area);
                textArea.setTag("TextArea_" + index);
                textArea.setKeyListener(null);
                textArea.setCursorVisible(false);
                textArea.setPressed(false);
                textArea.setFocusable(false);
                // The TEXTAREA key differs from the TEXTBOX key only in that segment, so types 11
                // and 14 never read each other's value.
                String answer = MySharePreferences.preferences.getString("TEST_" + testID + "_LISTEN_QUESTION_" + pos + "_TEXTAREA_" + index, "");
                textArea.setText(answer);

                mainContent.addView(answerLayout);

                if (index == listChildQuestions.size() - 1) {
                    id = answerLayout.getId();
                }
            }
            break;

            default:
                break;
        }
        return id;
    }

    /**
     * Recomputes correctness from the same keys that addAnswerLayout reads. It returns 1 when the
     * saved value matches getDap_an() and 0 for a mismatch, a missing value or a type other than
     * 2, 5, 8, 11 or 14. setupViews uses it only to color child question TextViews.
     */
    public int checkAnswer(Question question, int index) {
        // The shared handle is reassigned here too, so this method can run before addAnswerLayout
        // has been called.
        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        int type = Integer.parseInt(question.getDang_cau_hoi());
        switch (type) {
            case 2: {
                int answer = MySharePreferences.preferences.getInt("TEST_" + testID + "_LISTEN_QUESTION_" + pos + "_SELECT_" + index, -1);
                int dapan = 0;
                if (question.getDap_an().equals("A")) {
                    dapan = 1;
                } else if (question.getDap_an().equals("B")) {
                    dapan = 2;
                }

                // A missing selection reads as -1 and never equals dapan, which ranges from 0 to
                // 2, so an unanswered child counts as wrong.
                if (answer == dapan) {
                    return 1;
                }
            }
            break;

            // The mapping is the same as in type 2, with "C" added as 3.
            case 5: {
                int answer = MySharePreferences.preferences.getInt("TEST_" + testID + "_LISTEN_QUESTION_" + pos + "_SELECT_" + index, -1);
                int dapan = 0;
                if (question.getDap_an().equals("A")) {
                    dapan = 1;
                } else if (question.getDap_an().equals("B")) {
                    dapan = 2;
                } else if (question.getDap_an().equals("C")) {
                    dapan = 3;
                }

                if (answer == dapan) {
                    return 1;
                }
            }
            break;

            // The mapping is the same as in type 5, with "D" added as 4.
            case 8: {
                int answer = MySharePreferences.preferences.getInt("TEST_" + testID + "_LISTEN_QUESTION_" + pos + "_SELECT_" + index, -1);
                int dapan = 0;
                if (question.getDap_an().equals("A")) {
                    dapan = 1;
                } else if (question.getDap_an().equals("B")) {
                    dapan = 2;
                } else if (question.getDap_an().equals("C")) {
                    dapan = 3;
                } else if (question.getDap_an().equals("D")) {
                    dapan = 4;
                }

                if (answer == dapan) {
                    return 1;
                }
            }
            break;

            // Text types compare lowercased, trimmed strings. If getDap_an() is itself blank, an
            // empty or missing saved answer matches.
            case 11: {
                String answer = MySharePreferences.preferences.getString("TEST_" + testID + "_LISTEN_QUESTION_" + pos + "_TEXTBOX_" + index, "");
                String answerTrim = answer.toLowerCase().trim();
                String dapAn = question.getDap_an();
                String dapAnTrim = dapAn.toLowerCase().trim();
                if (answerTrim.equals(dapAnTrim)) {
                    return 1;
                }
            }
            break;

            // Type 14 uses the same rule on the TEXTAREA key, even though addAnswerLayout shows no
            // verdict for this type.
            case 14: {
                String answer = MySharePreferences.preferences.getString("TEST_" + testID + "_LISTEN_QUESTION_" + pos + "_TEXTAREA_" + index, "");
                String answerTrim = answer.toLowerCase().trim();
                String dapAn = question.getDap_an();
                String dapAnTrim = dapAn.toLowerCase().trim();
                if (answerTrim.equals(dapAnTrim)) {
                    return 1;
                }
            }
            break;

            default:
                break;
        }
        // Every case that does not return 1 breaks out of the switch to reach this 0.
        return 0;
    }

    /**
     * The player is created only once, and later calls keep the existing player and its listener.
     * On completion the progress updates are stopped first, so the 100 written next is not
     * overwritten by a pending update; then sound_off is shown.
     */
    private void initMusic() {
        if(mp == null) {
            mp = new MediaPlayer();
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mHandler.removeCallbacks(mUpdateTimeTask);
                    songProgressBar.setProgress(100);
                    volumeImage.setImageResource(R.drawable.sound_off);
                }
            });
        }
        // A new SongUtilities is created on every call, even when mp already existed.
        utils = new SongUtilities();
    }

    /**
     * Plays the item's audio only while the host's isFinishTest is false and both mp and question
     * are set. getActivity() is cast to MainActivity, so the dialog must be hosted by that
     * activity, or the cast throws ClassCastException.
     */
    public void initQuestion() {
        if(!((MainActivity)getActivity()).isFinishTest && mp != null && question != null) {
            playSong(question.getAudio());
        }
    }

    /**
     * Points the player at a local file or a server URL and prepares it asynchronously. Playback
     * starts in the prepared listener, not in this method.
     */
    public void playSong(String path) {
        try {
            // reset() returns the player to the idle state from any state, and setDataSource
            // requires that state. Without it, a second call on a used player would throw
            // IllegalStateException.
            mp.reset();

            // If SongUtilities.checkAudio accepts the path, the file is read from the HSKPractice
            // folder in external storage, so "q1.mp3" becomes <storage>/HSKPractice/q1.mp3.
            // Otherwise it is streamed from SERVER_URL + "audio/" + path.
            if(SongUtilities.checkAudio(path)) {
                File sdCard = new File(Environment.getExternalStorageDirectory().getPath(), "HSKPractice");
                // Creates the HSKPractice folder if it does not exist yet.
                if (!sdCard.exists()) {
                    if (sdCard.mkdir()) {
                        sdCard.mkdirs();
                    }
                }

                File file = new File(sdCard + File.separator + path);
                mp.setDataSource(file.getPath());
            } else {
                mp.setDataSource(AnalyticsApplication.SERVER_URL + "audio/" + path);
            }
            // The listener is registered before prepareAsync() so it is already in place when
            // preparation completes. It starts playback, shows the sound_on icon and starts the
            // progress updates, which need a prepared player.
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The callback's mp parameter shadows the field. It is the player that
                    // finished preparing, which here is the same object.
                    mp.start();
                    volumeImage.setImageResource(R.drawable.sound_on);
                    updateProgressBar();
                }
            });
            // prepareAsync() returns at once, so a remote source is fetched without holding up
            // the UI thread; onPrepared runs once it is ready.
            mp.prepareAsync();

            // The bar is reset to 0 with max 100 right away, before preparation finishes, so it
            // does not keep the previous position while the new source loads.
            songProgressBar.setProgress(0);
            songProgressBar.setMax(100);

        } catch (IllegalArgumentException e) {
            // A failure to set the source is only printed. The progress updates are never
            // scheduled and the sound icon is not switched on.
            e.printStackTrace();
        } catch (IllegalStateException e) {
            // Thrown by setDataSource or prepareAsync if the player is in the wrong state. It is
            // handled like the other two exceptions.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Schedules the first update 100 ms ahead, and each update then reposts itself. Call it only
     * when no update is pending; onStopTrackingTouch ensures this by calling removeCallbacks
     * first.
     */
    public void updateProgressBar() {
        mHandler.postDelayed(mUpdateTimeTask, 100);
    }

    /**
     * A Handler created with no arguments uses the Looper of the thread that constructs the
     * fragment, so updates run on that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Every 100 ms this reads the duration and position in milliseconds, converts them with
     * utils.getProgressPercentage, truncates the result to int and moves the bar. The chain stops
     * only through removeCallbacks on completion, drag start, drag end or in onDestroy.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            long totalDuration = mp.getDuration();
            long currentDuration = mp.getCurrentPosition();

            int progress = (int) (utils.getProgressPercentage(currentDuration, totalDuration));
            songProgressBar.setProgress(progress);

            // Reposting itself at the end keeps the updates going without any other trigger.
            mHandler.postDelayed(this, 100);
        }
    };

    /**
     * Left empty because seeking happens once, when the drag ends, not on every progress change.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {

    }

    /**
     * Stops the updates while the user drags, so they do not move the thumb away from the finger.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mHandler.removeCallbacks(mUpdateTimeTask);
    }

    /**
     * Converts the released position back to milliseconds with utils.progressToTimer against the
     * current duration, seeks there, then restarts the updates. The removeCallbacks call first
     * ensures only one update chain runs.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mHandler.removeCallbacks(mUpdateTimeTask);
        int totalDuration = mp.getDuration();
        int currentPosition = utils.progressToTimer(seekBar.getProgress(), totalDuration);

        mp.seekTo(currentPosition);

        updateProgressBar();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A playing player is stopped, then the player is released. One that never played (the
        // test had finished, or the audio failed to load) is only released. mp is set to null, so
        // initQuestion skips playback afterwards.
        if(mp != null) {
            if(mp.isPlaying()) {
                mp.stop();
            }
            mp.release();
            mp = null;
        }
        // Removing the pending update ends the chain, since each update only runs again if it
        // reposts itself.
        if(mHandler !=null) {
            mHandler.removeCallbacks(mUpdateTimeTask);
        }
    }
}

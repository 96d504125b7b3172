/*
 * Builds a read-only review dialog for one reading item of a stored test. It loads the item at
 * index pos and that item's child questions through MySharePreferences, then stacks views inside
 * the main_content RelativeLayout: the item's passage first, then for each child a prompt followed
 * by an answer block. The passage and each prompt go into a WebView when their HTML contains "src"
 * and into a TextView otherwise, and img sources are rewritten to absolute addresses before
 * loading. addAnswerLayout picks an answer layout from the child's numeric type (2, 5, 8, 11 or
 * 14), reads the saved selection or typed text from the "MyPref" SharedPreferences under keys
 * built from testID, pos and the child index, and marks the correct and chosen options;
 * checkAnswer repeats that comparison to colour the plain-text prompts. Each answer block is
 * tagged "Answer_tag_" plus its child index, and the next child's prompt is placed below the view
 * found by that tag, so children must be laid out in index order.
 */
package com.telvadex.hsk.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * State shared by the layout methods. testID and pos come from the arguments, question and the two
 * lists are filled in setupViews, and mainContent receives every view that setupViews and
 * addAnswerLayout create.
 */
public class AnswerReadingDialogFragment extends AppCompatDialogFragment {

    /**
     * Container for every generated view. setupViews assigns it before any child view is added, so
     * addAnswerLayout must not run before that assignment.
     */
    RelativeLayout mainContent;

    /**
     * Bundle key for the test id string; ARG_PARAM2 is the key for the integer item index pos.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Prefix for image names that SongUtilities.checkAudio rejects. Every loadDataWithBaseURL call
     * here passes a null base URL, so a bare name would have nothing to resolve against. Example:
     * "a.png" becomes DOMAIN_IMAGE_PATH + "a.png".
     */
    private static final String DOMAIN_IMAGE_PATH = AnalyticsApplication.SERVER_URL + "images/";

    private String testID;
    private int pos;
    /**
     * Chooses which callback onDismiss fires. 1, the initial value, gives callBack.onDismiss();
     * any other value gives callBack.onOk().
     */
    int dismiss = 1;
    Question question;
    /**
     * listQuestions receives the test's reading items and listChildQuestions the children of the
     * item at pos. A child's index in listChildQuestions is the childCount used in preference keys
     * and view tags.
     */
    ArrayList<Question> listQuestions = new ArrayList<Question>();
    ArrayList<Question> listChildQuestions = new ArrayList<Question>();
    /**
     * Set only by newInstance and not stored in the arguments Bundle; onDismiss checks it for null
     * before use.
     */
    DialogCallBack callBack;

    /**
     * Fragments are re-created through a no-argument constructor, so the ids travel in the
     * arguments Bundle rather than in constructor parameters.
     */
    public AnswerReadingDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Packs testid and pos into the arguments for onCreate to read back and keeps callBack in the
     * field. Example: newInstance("12", 3, cb) later loads item 3 of test "12".
     */
    public static AnswerReadingDialogFragment newInstance(String testid, int pos, DialogCallBack callBack) {
        AnswerReadingDialogFragment fragment = new AnswerReadingDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, testid);
        args.putInt(ARG_PARAM2, pos);
        fragment.setArguments(args);
        // The callback bypasses the Bundle, so only a fragment built by this method starts with a
        // non-null callBack.
        fragment.callBack = callBack;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, testID stays null and pos stays 0, and setupViews then loads using
        // those values.
        if (getArguments() != null) {
            testID = getArguments().getString(ARG_PARAM1);
            // pos is a zero-based index into the list that setupViews loads, not an item id.
            pos = getArguments().getInt(ARG_PARAM2);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because AlertDialog.Builder.setView attaches it to the
        // dialog afterwards.
        View view = getActivity().getLayoutInflater().inflate(R.layout.answer_reading_dialog, null);
        // The dialog has no buttons or title; the close image inside the layout is the only
        // in-content way to dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(view).create();
        // The window animation style and a transparent background are set on the dialog's window,
        // so only the inflated layout's own background shows.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // All content is built synchronously here, before the dialog is returned, so the dialog
        // appears already populated.
        setupViews(view);

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The super call runs first; the callback then chooses between onDismiss and onOk from the
        // dismiss field. A dismissal through the close image also reaches this method, because it
        // calls dismiss().
        super.onDismiss(dialog);

        if (callBack != null) {
            if (dismiss == 1) {
                callBack.onDismiss();
            } else {
                callBack.onOk();
            }
        }
    }

    /**
     * Loads the item and its children, then builds the layout in one of three shapes chosen from
     * the item's text: a WebView passage when it contains "src", a TextView passage when it is
     * non-empty without "src", or no passage when it is empty. In each shape every child adds a
     * prompt view, then an answer block from addAnswerLayout. When the text is null nothing is
     * added.
     */
    private void setupViews(View v) {
        ImageView close = (ImageView) v.findViewById(R.id.close);
        // Press feedback halves the alpha on ACTION_DOWN. Returning true there is required so the
        // view keeps receiving the rest of the gesture.
        close.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.5f);
                        return true;
                    // Releasing dismisses the dialog even if the finger has moved off the image,
                    // because the position of ACTION_UP is not checked.
                    case MotionEvent.ACTION_UP:
                        v.setAlpha(1.0f);
                        AnswerReadingDialogFragment.this.dismiss();
                        return true;
                    // A cancelled gesture only restores the alpha and falls through to return
                    // false, without dismissing.
                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(1.0f);
                        break;
                    default:
                        return true;
                }

                return false;
            }
        });

        // listQuestions is loaded for testID. pos must be a valid index into it, or get throws
        // IndexOutOfBoundsException.
        MySharePreferences.getTestReading(getActivity(), listQuestions, testID);
        // The chosen item supplies both the passage text and the id used to fetch its children.
        question = listQuestions.get(pos);
        // Children are fetched by the selected item's id. Their order here fixes childCount, the
        // preference keys read for each child, and the Answer_tag_ chain.
        MySharePreferences.getTestReadingChild(getActivity(), listChildQuestions, testID, question.getId());

        mainContent = (RelativeLayout) v.findViewById(R.id.main_content);
        // A local copy is taken so the img rewriting below changes only the rendered string and
        // not the Question object.
        String cau_hoi = question.getCau_hoi();

        if (cau_hoi != null) {
            // A plain substring test: any text containing "src", even outside an img tag, takes
            // the WebView path.
            if (cau_hoi.contains("src")) {
                final MyWebview webview = new MyWebview(getActivity());
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The division happens before the multiply. A screen height of 1920 gives 1920 / 5
                // = 384, times 2 = 768; 1001 gives 200 * 2 = 400, with the remainder dropped.
                params.height = ScreenUlti.getScreenHeight(getActivity()) / 5 * 2;
                // Margins use ScreenUlti.getPx for 10, truncated to int by the cast.
                params.leftMargin = (int) ScreenUlti.getPx(getActivity(), 10);
                params.rightMargin = (int) ScreenUlti.getPx(getActivity(), 10);
                webview.setLayoutParams(params);
                // The scrollbar stays visible inside the padding, and the fixed background colour
                // sets the passage apart from the transparent child pages.
                webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                webview.setBackgroundColor(Color.rgb(255, 212, 143));
                webview.setScrollbarFadingEnabled(false);
                webview.getSettings().setDefaultFontSize(20);
                // After each page load finishes, one extra redraw is scheduled 1000 ms later.
                webview.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        // view and webview refer to the same object here; the final local is the
                        // one captured.
                        webview.postInvalidateDelayed(1000);
                    }
                });
                // File access is enabled only when "img" appears. jsoup parses the text only to
                // list the img src values; the rewriting itself is plain string replacement on
                // cau_hoi.
                if (cau_hoi.contains("img")) {
                    webview.getSettings().setAllowFileAccess(true);
                    Document doc = Jsoup.parse(cau_hoi);
                    Elements els = doc.select("img");
                    // For each img, every occurrence of src=" or src=' immediately followed by
                    // that exact value gets the address prefix. Pattern.quote makes the search
                    // literal, so dots in a name match only dots.
                    for (int i = 0; i < els.size(); i++) {
                        Element el = els.get(i);
                        String src = el.attr("src");
                        // The same check decides every image address in this class: a content URI
                        // when it returns true, the server prefix otherwise.
                        if (SongUtilities.checkAudio(src)) {
                            // The URI is built from the app authority, the external storage path
                            // and the HSKPractice folder, followed by the original name.
                            String imageURL = "content://com.telvadex.hsk" + Environment.getExternalStorageDirectory() + "/HSKPractice/" + src;
                            // Double- and single-quoted forms are replaced separately, because the
                            // original text may use either quote.
                            cau_hoi = cau_hoi.replaceAll(Pattern.quote("src=\"" + src), "src=\"" + imageURL);
                            cau_hoi = cau_hoi.replaceAll(Pattern.quote("src='" + src), "src='" + imageURL);
                        } else {
                            // Example: src "a.png" with checkAudio false turns src="a.png into
                            // src=" + DOMAIN_IMAGE_PATH + "a.png.
                            cau_hoi = cau_hoi.replaceAll(Pattern.quote("src=\"" + src), "src=\"" + DOMAIN_IMAGE_PATH + src);
                            cau_hoi = cau_hoi.replaceAll(Pattern.quote("src='" + src), "src='" + DOMAIN_IMAGE_PATH + src);
                        }

                        // Each replacement hits every empty alt at once. In the first pass all of
                        // them get index 0: two images with alt="" both end up with my_image_0,
                        // and later passes find nothing left to replace.
                        cau_hoi = cau_hoi.replaceAll(Pattern.quote("alt=\"\""), "alt=\"my_image_" + i + "\"");
                        cau_hoi = cau_hoi.replaceAll(Pattern.quote("alt=''"), "alt='my_image_" + i + "'");
                    }
                }
                // The wrapper adds a transparent body, justified text and a CSS rule capping
                // images at 100% width. String.format only adds a space on each side; the page
                // fills %s, so percent signs inside it are not interpreted.
                webview.loadDataWithBaseURL(null, String.format(" %s ", "<html><body style=\"background-color: transparent;\"><div align = \"justify\">" + "<style>img{max-width: 100%; width:auto; height: auto;}</style>" + cau_hoi + "</div></body></html>" ), "text/html", "UTF-8", null);
                // View.generateViewId exists from API 17 (JELLY_BEAN_MR1), and older devices use
                // ViewUlti.generateViewId. The passage needs an id because the first child's
                // prompt is placed BELOW it.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    webview.setId(ViewUlti.generateViewId());
                } else {
                    webview.setId(View.generateViewId());
                }

                // The first child's BELOW rule refers to this view's id, which RelativeLayout
                // resolves among its children at layout time.
                mainContent.addView(webview);

                // Padding for each plain-text child prompt in this branch.
                int padding = (int) ScreenUlti.getPx(getActivity(), 10);

                // Ids for all child prompts are reserved up front, one per child, so child_id[i]
                // belongs to child i whether its prompt becomes a WebView or a TextView.
                int[] child_id = new int[listChildQuestions.size()];
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    for (int i = 0; i < child_id.length; i++) {
                        child_id[i] = ViewUlti.generateViewId();
                    }
                } else {
                    for (int i = 0; i < child_id.length; i++) {
                        child_id[i] = View.generateViewId();
                    }
                }

                // Children must be processed in index order. For i > 0 the prompt is placed below
                // the answer block that addAnswerLayout tagged for child i - 1 in the previous
                // pass.
                for (int i = 0; i < listChildQuestions.size(); i++) {
                    Question q = listChildQuestions.get(i);

                    // Each pass creates both a WebView and a TextView. Only the one that matches
                    // the prompt gets an id and params and is added, but both are passed to
                    // addAnswerLayout, which anchors under the one used.
                    WebView webview3 = new WebView(getActivity());
                    TextView tv = new TextView(getActivity());

                    if (q.getCau_hoi().contains("src")) {
                        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // The first child hangs below the passage and later ones below the
                        // previous answer block. If child i - 1 had a type with no answer layout,
                        // no view carries its tag, findViewWithTag returns null and getId throws
                        // NullPointerException.
                        if (i == 0) {
                            params3.addRule(RelativeLayout.BELOW, webview.getId());
                        } else {
                            params3.addRule(RelativeLayout.BELOW, mainContent.findViewWithTag("Answer_tag_" + (i - 1)).getId());
                        }
                        // The reserved id is what addAnswerLayout's BELOW rule refers to for this
                        // child.
                        webview3.setId(child_id[i]);
                        webview3.setLayoutParams(params3);
                        webview3.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                        webview3.setBackgroundColor(Color.TRANSPARENT);
                        webview3.getSettings().setDefaultFontSize(20);
                        webview3.setWebViewClient(new WebViewClient() {
                            @Override
                            public void onPageFinished(WebView view, String url) {
                                super.onPageFinished(view, url);
                                webview3.postInvalidateDelayed(1000);
                            }
                        });

                        // Paragraph and div tags are removed literally, then the child number from
                        // getStt and a line break are put in front. Example: getStt 3 and
                        // "<p>Hello</p>" give "3. <br/>Hello".
                        String textLoad = q.getCau_hoi().replaceAll(Pattern.quote("<p>"), "");
                        textLoad = textLoad.replaceAll(Pattern.quote("</p>"), "");
                        textLoad = textLoad.replaceAll(Pattern.quote("<div>"), "");
                        textLoad = textLoad.replaceAll(Pattern.quote("</div>"), "");
                        // The number is added after stripping, so it always sits on its own first
                        // line.
                        textLoad = q.getStt() + ". " + "<br/>" + textLoad;
                        // The same img rewriting as for the passage, applied to textLoad with j as
                        // the alt index.
                        if (textLoad.contains("img")) {
                            // File access is switched on per child WebView, only for prompts that
                            // mention "img".
                            webview3.getSettings().setAllowFileAccess(true);
                            Document doc = Jsoup.parse(textLoad);
                            Elements els = doc.select("img");
                            for (int j = 0; j < els.size(); j++) {
                                Element el = els.get(j);
                                String src = el.attr("src");
                                if (SongUtilities.checkAudio(src)) {
                                    String imageURL = "content://com.telvadex.hsk" + Environment.getExternalStorageDirectory() + "/HSKPractice/" + src;
                                    textLoad = textLoad.replaceAll(Pattern.quote("src=\"" + src), "src=\"" + imageURL);
                                    textLoad = textLoad.replaceAll(Pattern.quote("src='" + src), "src='" + imageURL);
                                } else {
                                    textLoad = textLoad.replaceAll(Pattern.quote("src=\"" + src), "src=\"" + DOMAIN_IMAGE_PATH + src);
                                    textLoad = textLoad.replaceAll(Pattern.quote("src='" + src), "src='" + DOMAIN_IMAGE_PATH + src);
                                }

                                textLoad = textLoad.replaceAll(Pattern.quote("alt=\"\""), "alt=\"my_image_" + j + "\"");
                                textLoad = textLoad.replaceAll(Pattern.quote("alt=''"), "alt='my_image_" + j + "'");
                            }
                        }

                        // Child pages use the same wrapper and space padding as the passage page,
                        // but on a transparent background.
                        webview3.loadDataWithBaseURL(null, String.format(" %s ", "<html><body style=\"background-color: transparent;\"><div align = \"justify\">" + "<style>img{max-width: 100%; width:auto; height: auto;}</style>" + textLoad + "</div></body></html>" ), "text/html", "UTF-8", null);

                        mainContent.addView(webview3);
                    } else {
                        // Prompts without "src" become TextViews whose colour comes from
                        // checkAnswer: the correct-answer colour when it returns 1, and the
                        // wrong-answer colour otherwise, including for an unanswered child.
                        RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                        // The id is set before the BELOW rule because addAnswerLayout anchors the
                        // answer block to it.
                        tv.setId(child_id[i]);
                        if (i == 0) {
                            params4.addRule(RelativeLayout.BELOW, webview.getId());
                        } else {
                            params4.addRule(RelativeLayout.BELOW, mainContent.findViewWithTag("Answer_tag_" + (i - 1)).getId());
                        }
                        tv.setLayoutParams(params4);
                        // checkAnswer reads the same stored answer that addAnswerLayout displays,
                        // so the prompt colour and the marks below agree.
                        if (checkAnswer(q, i) == 1) {
                            tv.setTextColor(Color.rgb(76, 175, 80));
                        } else {
                            tv.setTextColor(Color.rgb(244, 67, 54));
                        }
                        tv.setPadding(padding, padding, padding, padding);

                        // The same tag stripping as on the WebView path, without the line break;
                        // Html.fromHtml renders remaining markup such as <b>. Example: getStt 2
                        // and "<div>Ni</div>" give "2. Ni".
                        String tempTitle = q.getCau_hoi().replaceAll(Pattern.quote("<p>"), "");
                        tempTitle = tempTitle.replaceAll(Pattern.quote("</p>"), "");
                        tempTitle = tempTitle.replaceAll(Pattern.quote("<div>"), "");
                        tempTitle = tempTitle.replaceAll(Pattern.quote("</div>"), "");
                        // No img rewriting is done here, since this path is taken only when the
                        // text lacks "src".
                        tv.setText(Html.fromHtml(q.getStt() + ". " + tempTitle));

                        mainContent.addView(tv);
                    }

                    // Called after the prompt is added, so the answer block sits directly beneath
                    // it and carries the tag that the next child's BELOW rule looks up. The
                    // returned id is not used here.
                    addAnswerLayout(q, getActivity().getLayoutInflater(), webview3, tv, i);
                }

            } else {
                // Non-empty text without "src" is shown as a black TextView via Html.fromHtml,
                // with no image rewriting.
                if (!cau_hoi.equals("")) {
                    TextView tv = new TextView(getActivity());
                    // No BELOW rule, so the passage TextView sits at the top of mainContent.
                    tv.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        tv.setId(ViewUlti.generateViewId());
                    } else {
                        tv.setId(View.generateViewId());
                    }
                    tv.setTextColor(Color.BLACK);
                    int padding = (int) ScreenUlti.getPx(getActivity(), 10);
                    tv.setPadding(padding, padding, padding, padding);
                    // Html.fromHtml turns the stored markup into styled text; any img tags it
                    // meets are not loaded as pictures.
                    tv.setText(Html.fromHtml(cau_hoi));

                    mainContent.addView(tv);

                    // The same per-child id reservation as in the WebView branch.
                    int[] child_id = new int[listChildQuestions.size()];
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        for (int i = 0; i < child_id.length; i++) {
                            child_id[i] = ViewUlti.generateViewId();
                        }
                    } else {
                        for (int i = 0; i < child_id.length; i++) {
                            child_id[i] = View.generateViewId();
                        }
                    }

                    // Mirrors the child loop of the first branch, with child 0 anchored below the
                    // TextView passage tv instead of a WebView.
                    for (int i = 0; i < listChildQuestions.size(); i++) {
                        Question q = listChildQuestions.get(i);

                        // Here the WebView is named webview and the TextView tv2, because tv
                        // already names the passage.
                        WebView webview = new WebView(getActivity());
                        TextView tv2 = new TextView(getActivity());

                        // Each child makes its own "src" test, independent of the passage's form.
                        if (q.getCau_hoi().contains("src")) {
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            // Only this anchor differs from the first branch: child 0 goes below
                            // tv.
                            if (i == 0) {
                                params.addRule(RelativeLayout.BELOW, tv.getId());
                            } else {
                                params.addRule(RelativeLayout.BELOW, mainContent.findViewWithTag("Answer_tag_" + (i - 1)).getId());
                            }
                            webview.setId(child_id[i]);
                            webview.setLayoutParams(params);
                            webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                            webview.setBackgroundColor(Color.TRANSPARENT);
                            webview.getSettings().setDefaultFontSize(20);
                            webview.setWebViewClient(new WebViewClient() {
                                @Override
                                public void onPageFinished(WebView view, String url) {
                                    super.onPageFinished(view, url);
                                    webview.postInvalidateDelayed(1000);
                                }
                            });

                            // Stripping and numbering match the other branches, so a prompt
                            // renders the same whatever form the passage takes.
                            String textLoad = q.getCau_hoi().replaceAll(Pattern.quote("<p>"), "");
                            textLoad = textLoad.replaceAll(Pattern.quote("</p>"), "");
                            textLoad = textLoad.replaceAll(Pattern.quote("<div>"), "");
                            textLoad = textLoad.replaceAll(Pattern.quote("</div>"), "");
                            // Example: getStt 1 with "<div>text</div>" gives "1. <br/>text".
                            textLoad = q.getStt() + ". " + "<br/>" + textLoad;
                            if (textLoad.contains("img")) {
                                webview.getSettings().setAllowFileAccess(true);
                                Document doc = Jsoup.parse(textLoad);
                                Elements els = doc.select("img");
                                for (int j = 0; j < els.size(); j++) {
                                    Element el = els.get(j);
                                    String src = el.attr("src");
                                    if (SongUtilities.checkAudio(src)) {
                                        String imageURL = "content://com.telvadex.hsk" + Environment.getExternalStorageDirectory() + "/HSKPractice/" + src;
                                        textLoad = textLoad.replaceAll(Pattern.quote("src=\"" + src), "src=\"" + imageURL);
                                        textLoad = textLoad.replaceAll(Pattern.quote("src='" + src), "src='" + imageURL);
                                    } else {
                                        textLoad = textLoad.replaceAll(Pattern.quote("src=\"" + src), "src=\"" + DOMAIN_IMAGE_PATH + src);
                                        textLoad = textLoad.replaceAll(Pattern.quote("src='" + src), "src='" + DOMAIN_IMAGE_PATH + src);
                                    }

                                    textLoad = textLoad.replaceAll(Pattern.quote("alt=\"\""), "alt=\"my_image_" + j + "\"");
                                    textLoad = textLoad.replaceAll(Pattern.quote("alt=''"), "alt='my_image_" + j + "'");
                                }
                            }
                            // Loaded with the same wrapper, so CSS-capped images fit the dialog
                            // width.
                            webview.loadDataWithBaseURL(null, String.format(" %s ", "<html><body style=\"background-color: transparent;\"><div align = \"justify\">" + "<style>img{max-width: 100%; width:auto; height: auto;}</style>" + textLoad + "</div></body></html>" ), "text/html", "UTF-8", null);

                            mainContent.addView(webview);
                        } else {
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                            // The reserved id again serves as the anchor for this child's answer
                            // block.
                            tv2.setId(child_id[i]);
                            if (i == 0) {
                                params.addRule(RelativeLayout.BELOW, tv.getId());
                            } else {
                                params.addRule(RelativeLayout.BELOW, mainContent.findViewWithTag("Answer_tag_" + (i - 1)).getId());
                            }
                            tv2.setLayoutParams(params);
                            // The colouring follows the same rule as above: 1 selects the
                            // correct-answer colour, and every other result the wrong-answer
                            // colour.
                            if (checkAnswer(q, i) == 1) {
                                tv2.setTextColor(Color.rgb(76, 175, 80));
                            } else {
                                tv2.setTextColor(Color.rgb(244, 67, 54));
                            }
                            tv2.setPadding(padding, padding, padding, padding);

                            // The same stripping as the WebView path, without the <br/> after the
                            // number.
                            String tempTitle = q.getCau_hoi().replaceAll(Pattern.quote("<p>"), "");
                            tempTitle = tempTitle.replaceAll(Pattern.quote("</p>"), "");
                            tempTitle = tempTitle.replaceAll(Pattern.quote("<div>"), "");
                            tempTitle = tempTitle.replaceAll(Pattern.quote("</div>"), "");
                            tv2.setText(Html.fromHtml(q.getStt() + ". " + tempTitle));

                            mainContent.addView(tv2);
                        }

                        // The answer block for child i; its tag Answer_tag_i anchors child i + 1.
                        addAnswerLayout(q, getActivity().getLayoutInflater(), webview, tv2, i);
                    }
                } else {
                    // Empty text: no passage view is added, and the padding for child TextViews is
                    // computed here.
                    int padding = (int) ScreenUlti.getPx(getActivity(), 10);

                    int[] child_id = new int[listChildQuestions.size()];
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        for (int i = 0; i < child_id.length; i++) {
                            child_id[i] = ViewUlti.generateViewId();
                        }
                    } else {
                        for (int i = 0; i < child_id.length; i++) {
                            child_id[i] = View.generateViewId();
                        }
                    }

                    for (int i = 0; i < listChildQuestions.size(); i++) {
                        Question q = listChildQuestions.get(i);

                        // As in the other branches, both candidate views are created and the one
                        // not used stays detached.
                        WebView webview = new WebView(getActivity());
                        TextView tv2 = new TextView(getActivity());

                        // A child whose prompt contains "src" still gets a WebView even though the
                        // item has no passage.
                        if (q.getCau_hoi().contains("src")) {
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            // With no passage, child 0 gets no BELOW rule and sits at the top of
                            // mainContent; only later children are chained.
                            if (i != 0) {
                                params.addRule(RelativeLayout.BELOW, mainContent.findViewWithTag("Answer_tag_" + (i - 1)).getId());
                            }
                            webview.setId(child_id[i]);
                            webview.setLayoutParams(params);
                            webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                            webview.setBackgroundColor(Color.TRANSPARENT);
                            webview.getSettings().setDefaultFontSize(20);
                            webview.setWebViewClient(new WebViewClient() {
                                @Override
                                public void onPageFinished(WebView view, String url) {
                                    super.onPageFinished(view, url);
                                    webview.postInvalidateDelayed(1000);
                                }
                            });

                            // The same stripping and numbering as in the other two branches.
                            String textLoad = q.getCau_hoi().replaceAll(Pattern.quote("<p>"), "");
                            textLoad = textLoad.replaceAll(Pattern.quote("</p>"), "");
                            textLoad = textLoad.replaceAll(Pattern.quote("<div>"), "");
                            textLoad = textLoad.replaceAll(Pattern.quote("</div>"), "");
                            // Example: getStt 4 and "<p>A</p>" give "4. <br/>A".
                            textLoad = q.getStt() + ". " + "<br/>" + textLoad;
                            if (textLoad.contains("img")) {
                                webview.getSettings().setAllowFileAccess(true);
                                Document doc = Jsoup.parse(textLoad);
                                Elements els = doc.select("img");
                                for (int j = 0; j < els.size(); j++) {
                                    Element el = els.get(j);
                                    String src = el.attr("src");
                                    if (SongUtilities.checkAudio(src)) {
                                        String imageURL = "content://com.telvadex.hsk" + Environment.getExternalStorageDirectory() + "/HSKPractice/" + src;
                                        textLoad = textLoad.replaceAll(Pattern.quote("src=\"" + src), "src=\"" + imageURL);
                                        textLoad = textLoad.replaceAll(Pattern.quote("src='" + src), "src='" + imageURL);
                                    } else {
                                        textLoad = textLoad.replaceAll(Pattern.quote("src=\"" + src), "src=\"" + DOMAIN_IMAGE_PATH + src);
                                        textLoad = textLoad.replaceAll(Pattern.quote("src='" + src), "src='" + DOMAIN_IMAGE_PATH + src);
                                    }

                                    textLoad = textLoad.replaceAll(Pattern.quote("alt=\"\""), "alt=\"my_image_" + j + "\"");
                                    textLoad = textLoad.replaceAll(Pattern.quote("alt=''"), "alt='my_image_" + j + "'");
                                }
                            }
                            // The same page wrapper and load call as every other child page.
                            webview.loadDataWithBaseURL(null, String.format(" %s ", "<html><body style=\"background-color: transparent;\"><div align = \"justify\">" + "<style>img{max-width: 100%; width:auto; height: auto;}</style>" + textLoad + "</div></body></html>" ), "text/html", "UTF-8", null);

                            mainContent.addView(webview);
                        } else {
                            // Plain prompts follow the same colour rule as the other branches.
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                            tv2.setId(child_id[i]);
                            // The same rule for TextView prompts: child 0 at the top, the others
                            // below the previous answer block.
                            if (i != 0) {
                                params.addRule(RelativeLayout.BELOW, mainContent.findViewWithTag("Answer_tag_" + (i - 1)).getId());
                            }
                            tv2.setLayoutParams(params);
                            if (checkAnswer(q, i) == 1) {
                                tv2.setTextColor(Color.rgb(76, 175, 80));
                            } else {
                                tv2.setTextColor(Color.rgb(244, 67, 54));
                            }
                            tv2.setPadding(padding, padding, padding, padding);

                            // The tag stripping matches the WebView path so both render the same
                            // wording.
                            String tempTitle = q.getCau_hoi().replaceAll(Pattern.quote("<p>"), "");
                            tempTitle = tempTitle.replaceAll(Pattern.quote("</p>"), "");
                            tempTitle = tempTitle.replaceAll(Pattern.quote("<div>"), "");
                            tempTitle = tempTitle.replaceAll(Pattern.quote("</div>"), "");
                            tv2.setText(Html.fromHtml(q.getStt() + ". " + tempTitle));

                            mainContent.addView(tv2);
                        }

                        // The same call as in the other branches; the chain of tags continues from
                        // here.
                        addAnswerLayout(q, getActivity().getLayoutInflater(), webview, tv2, i);
                    }
                }
            }
        }

        // Runs after every branch, including when the text is null and nothing was added.
        // initQuestion's body in this class is empty, so the call does nothing here unless a
        // subclass overrides it.
        initQuestion();
    }

    /**
     * An empty hook called once at the end of setupViews.
     */
    public void initQuestion() {
    }

    /**
     * Adds one child's answer block under its prompt and returns the block's id only for the last
     * child; every other call, and any type outside 2, 5, 8, 11 and 14, returns 0. The anchor is
     * chosen by the same "src" test setupViews used: webViewChild when the prompt contains "src",
     * tv otherwise. Example with three children: only childCount 2 returns an id.
     */
    public int addAnswerLayout(Question q, LayoutInflater li, WebView webViewChild, TextView tv, int childCount) {
        // Resets the shared static preferences field to the private "MyPref" file before any key
        // is read. checkAnswer does the same, so both read the same store.
        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", getActivity().MODE_PRIVATE);
        // Throws NumberFormatException when getDang_cau_hoi is not a decimal integer; the value
        // picks the case below.
        int dang_cau_hoi = Integer.parseInt(q.getDang_cau_hoi());
        switch (dang_cau_hoi) {
            // Two-option layout: stored selection 1 maps to the first dot and 2 to the second, and
            // getDap_an "A" or "B" maps to 1 or 2.
            case 2: {
                // Inflated without a parent; the RelativeLayout params set below decide its
                // placement.
                View v = li.inflate(R.layout.true_false_pattern, null);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    v.setId(ViewUlti.generateViewId());
                } else {
                    v.setId(View.generateViewId());
                }

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The anchor follows the prompt view setupViews actually added for this child.
                if (q.getCau_hoi().contains("src")) {
                    params.addRule(RelativeLayout.BELOW, webViewChild.getId());
                } else {
                    params.addRule(RelativeLayout.BELOW, tv.getId());
                }
                v.setLayoutParams(params);

                // setupViews looks up this tag to place the next child's prompt.
                v.setTag("Answer_tag_" + childCount);

                // These two dots are the only option marks in this layout; no option text is
                // coloured.
                ImageView trueDot = (ImageView) v.findViewById(R.id.true_dot_image);
                ImageView falseDot = (ImageView) v.findViewById(R.id.false_dot_image);

                // The key is built from testID, pos and the child index, and -1 means nothing was
                // stored. Example: testID "7", pos 2, childCount 0 reads
                // TEST_7_READ_QUESTION_2_SELECT_0.
                int selectedPos = MySharePreferences.preferences.getInt("TEST_" + testID + "_READ_QUESTION_" + pos + "_SELECT_" + childCount, -1);

                String selectedAnswer = "";
                // correctAnswer stays 0 when getDap_an is neither "A" nor "B", and an unanswered
                // -1 then never matches it.
                int correctAnswer = 0;
                if (q.getDap_an().equals("A")) {
                    correctAnswer = 1;
                } else if (q.getDap_an().equals("B")) {
                    correctAnswer = 2;
                }

                // On a match only the chosen dot is filled with dot_fill, and selectedAnswer takes
                // that option's label.
                if (selectedPos == correctAnswer) {
                    if (selectedPos == 1) {
                        trueDot.setImageResource(R.drawable.dot_fill);
                        selectedAnswer = "Đúng";
                    } else if (selectedPos == 2) {
                        falseDot.setImageResource(R.drawable.dot_fill);
                        selectedAnswer = "Sai";
                    }
                } else {
                    // On a mismatch the correct dot gets dot_fill and a wrong choice gets
                    // dot_fill_red. With no stored choice (-1) only the correct dot is filled and
                    // selectedAnswer stays empty, which later selects the message used for an
                    // empty selection.
                    if (correctAnswer == 1) {
                        trueDot.setImageResource(R.drawable.dot_fill);
                        if (selectedPos == 2) {
                            falseDot.setImageResource(R.drawable.dot_fill_red);
                            selectedAnswer = "Sai";
                        }
                    } else if (correctAnswer == 2) {
                        falseDot.setImageResource(R.drawable.dot_fill);
                        if (selectedPos == 1) {
                            trueDot.setImageResource(R.drawable.dot_fill_red);
                            selectedAnswer = "Đúng";
                        }
                    }
                }

                // An explanation that mentions a .jpg, .png or .jpeg name, in lower or upper case,
                // goes to the web view with images. Other non-empty text is appended in the
                // read-only text box, and with no explanation the text box shows only the verdict
                // lines.
                if (q.getGiai_thich() != null && !q.getGiai_thich().equals("")) {
                    if (q.getGiai_thich().contains(".jpg") || q.getGiai_thich().contains(".JPG") || q.getGiai_thich().contains(".png") || q.getGiai_thich().contains(".PNG") || q.getGiai_thich().contains(".jpeg") || q.getGiai_thich().contains(".JPEG")) {
                        // The web view and the text box are both in the inflated layout; only the
                        // one used is made visible.
                        final WebView giai_thich_wv = (WebView) v.findViewById(R.id.giai_thich_webview);
                        giai_thich_wv.setVisibility(View.VISIBLE);
                        giai_thich_wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                        giai_thich_wv.setBackgroundColor(Color.TRANSPARENT);
                        giai_thich_wv.getSettings().setDefaultFontSize(20);
                        giai_thich_wv.setWebViewClient(new WebViewClient() {
                            @Override
                            public void onPageFinished(WebView view, String url) {
                                super.onPageFinished(view, url);
                                giai_thich_wv.postInvalidateDelayed(1000);
                            }
                        });
                        // The explanation is split on newlines. Lines containing an image
                        // extension become img tags using the same two address choices as above,
                        // other lines are copied as they are, and lines are joined with <br/>.
                        // Example: "Note\nx.png" with checkAudio false gives "Note<br/><img src='"
                        // + DOMAIN_IMAGE_PATH + "x.png'/>".
                        String[] git = q.getGiai_thich().split(Pattern.quote("\n"));
                        String git_string = "";
                        for (int g = 0; g < git.length; g++) {
                            if (git[g].contains(".jpg") || git[g].contains(".JPG") || git[g].contains(".png") || git[g].contains(".PNG") || git[g].contains(".jpeg") || git[g].contains(".JPEG")) {
                                // A whole line is treated as the image name, so any other words on
                                // that line become part of the address.
                                if (SongUtilities.checkAudio(git[g])) {
                                    git_string = git_string + "<img src='content://com.telvadex.hsk" + Environment.getExternalStorageDirectory() + "/HSKPractice/" + git[g] + "'/>";
                                } else {
                                    git_string = git_string + "<img src='" + DOMAIN_IMAGE_PATH + git[g] + "'/>";
                                }
                            } else {
                                git_string = git_string + git[g];
                            }

                            // <br/> is added between lines only, never after the last.
                            if (g < git.length - 1) {
                                git_string = git_string + "<br/>";
                            }
                        }
                        // There are three messages: a match, an empty selectedAnswer, or a wrong
                        // choice; each is followed by the explanation HTML.
                        if (selectedPos == correctAnswer) {
                            giai_thich_wv.loadDataWithBaseURL(null, String.format(" %s ", "<html><body style=\"background-color: transparent;\"><div align = \"justify\">" + "<style>img{max-width: 100%; width:auto; height: auto;}</style>"
                                    + "Bạn đã chọn: " + selectedAnswer + "<br/>"
                                    + "Bạn đã trả lời đúng." + "<br/>"
                                    + git_string + "</div></body></html>" ), "text/html", "UTF-8", null);
                        } else {
                            // An empty selectedAnswer means no stored choice, or one outside 1 and
                            // 2, so the message for an empty selection is shown.
                            if (selectedAnswer.equals("")) {
                                giai_thich_wv.loadDataWithBaseURL(null, String.format(" %s ", "<html><body style=\"background-color: transparent;\"><div align = \"justify\">" + "<style>img{max-width: 100%; width:auto; height: auto;}</style>"
                                        + "Bạn chưa chọn đáp án." + "<br/>"
                                        + "Bạn đã trả lời sai." + "<br/>"
                                        + git_string + "</div></body></html>" ), "text/html", "UTF-8", null);
                            } else {
                                giai_thich_wv.loadDataWithBaseURL(null, String.format(" %s ", "<html><body style=\"background-color: transparent;\"><div align = \"justify\">" + "<style>img{max-width: 100%; width:auto; height: auto;}</style>"
                                        + "Bạn đã chọn: " + selectedAnswer + "<br/>"
                                        + "Bạn đã trả lời sai." + "<br/>"
                                        + git_string + "</div></body></html>" ), "text/html", "UTF-8", null);
                            }
                        }
                    } else {
                        // An explanation without image names is appended as plain text after the
                        // verdict lines.
                        final EditText giai_thich_et = (EditText) v.findViewById(R.id.giai_thich_textbox);
                        giai_thich_et.setVisibility(View.VISIBLE);
                        if (selectedPos == correctAnswer) {
                            // The fixed lines and the explanation are joined with newlines, since
                            // the text box shows plain text.
                            giai_thich_et.setText("Bạn đã chọn: " + selectedAnswer + "\n" + "Bạn đã trả lời đúng." + "\n" + q.getGiai_thich());
                        } else {
                            if (selectedAnswer.equals("")) {
                                giai_thich_et.setText("Bạn chưa chọn đáp án." + "\n" + "Bạn đã trả lời sai." + "\n" + q.getGiai_thich());
                            } else {
                                giai_thich_et.setText("Bạn đã chọn: " + selectedAnswer + "\n" + "Bạn đã trả lời sai." + "\n" + q.getGiai_thich());
                            }
                        }
                    }
                } else {
                    // No explanation: only the choice and verdict lines are shown.
                    final EditText giai_thich_et = (EditText) v.findViewById(R.id.giai_thich_textbox);
                    giai_thich_et.setVisibility(View.VISIBLE);
                    if (selectedPos == correctAnswer) {
                        giai_thich_et.setText("Bạn đã chọn: " + selectedAnswer + "\n" + "Bạn đã trả lời đúng.");
                    } else {
                        if (selectedAnswer.equals("")) {
                            giai_thich_et.setText("Bạn chưa chọn đáp án." + "\n" + "Bạn đã trả lời sai.");
                        } else {
                            giai_thich_et.setText("Bạn đã chọn: " + selectedAnswer + "\n" + "Bạn đã trả lời sai.");
                        }
                    }
                }

                // Added only after all its content is set; the returned id matters only for the
                // last child.
                mainContent.addView(v);

                if (childCount == listChildQuestions.size() - 1) {
                    return v.getId();
                }
            }
            break;

            // Three-option questions. Only answer A is tested for an image extension, so B and C
            // are rendered the same way as A whatever they contain; a null getAnswer_a throws
            // NullPointerException.
            case 5: {
                // Answers given as image file names are shown in web views
                boolean anh_dap_an = q.getAnswer_a().contains(".jpg") || q.getAnswer_a().contains(".JPG") || q.getAnswer_a().contains(".png") || q.getAnswer_a().contains(".PNG") || q.getAnswer_a().contains(".jpeg") || q.getAnswer_a().contains(".JPEG");
                if (!anh_dap_an) {
                    // A text-option layout with labelled lines for A, B and C.
                    View v = li.inflate(R.layout.select_abc_pattern, null);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        v.setId(ViewUlti.generateViewId());
                    } else {
                        v.setId(View.generateViewId());
                    }

                    // Placement rules are the same as for type 2.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (q.getCau_hoi().contains("src")) {
                        params.addRule(RelativeLayout.BELOW, webViewChild.getId());
                    } else {
                        params.addRule(RelativeLayout.BELOW, tv.getId());
                    }
                    v.setLayoutParams(params);

                    // The tag keeps the chain in setupViews going.
                    v.setTag("Answer_tag_" + childCount);

                    // Each option line is prefixed with its letter and a dot.
                    TextView a = (TextView) v.findViewById(R.id.answer_A);
                    TextView b = (TextView) v.findViewById(R.id.answer_B);
                    TextView c = (TextView) v.findViewById(R.id.answer_C);
                    a.setText("A. " + q.getAnswer_a());
                    b.setText("B. " + q.getAnswer_b());
                    c.setText("C. " + q.getAnswer_c());

                    // When the prompt contains "src", the option texts are hidden and only the
                    // dots stay visible.
                    if (q.getCau_hoi().contains("src")) {
                        a.setVisibility(View.GONE);
                        b.setVisibility(View.GONE);
                        c.setVisibility(View.GONE);
                    }

                    ImageView aDot = (ImageView) v.findViewById(R.id.answer_A_dot_image);
                    ImageView bDot = (ImageView) v.findViewById(R.id.answer_B_dot_image);
                    ImageView cDot = (ImageView) v.findViewById(R.id.answer_C_dot_image);

                    // The same key scheme as type 2, with the stored value ranging over 1 to 3.
                    int selectedPos = MySharePreferences.preferences.getInt("TEST_" + testID + "_READ_QUESTION_" + pos + "_SELECT_" + childCount, -1);

                    String selectedAnswer = "";
                    int correctAnswer = 0;
                    // getDap_an "A", "B" or "C" maps to 1, 2 or 3; anything else leaves 0.
                    if (q.getDap_an().equals("A")) {
                        correctAnswer = 1;
                    } else if (q.getDap_an().equals("B")) {
                        correctAnswer = 2;
                    } else if (q.getDap_an().equals("C")) {
                        correctAnswer = 3;
                    }

                    // Both the option text and its dot are marked: the correct option gets the
                    // correct-answer colour and dot_fill, a wrong choice the wrong-answer colour
                    // and dot_fill_red.
                    if (selectedPos == correctAnswer) {
                        if (selectedPos == 1) {
                            a.setTextColor(Color.rgb(76, 175, 80));
                            aDot.setImageResource(R.drawable.dot_fill);
                            selectedAnswer = "A";
                        } else if (selectedPos == 2) {
                            b.setTextColor(Color.rgb(76, 175, 80));
                            bDot.setImageResource(R.drawable.dot_fill);
                            selectedAnswer = "B";
                        } else if (selectedPos == 3) {
                            c.setTextColor(Color.rgb(76, 175, 80));
                            cDot.setImageResource(R.drawable.dot_fill);
                            selectedAnswer = "C";
                        }
                    } else {
                        // Example: correctAnswer 1 with stored 3 marks A as correct, C as wrong,
                        // and sets selectedAnswer to "C".
                        if (correctAnswer == 1) {
                            a.setTextColor(Color.rgb(76, 175, 80));
                            aDot.setImageResource(R.drawable.dot_fill);
                            if (selectedPos == 2) {
                                b.setTextColor(Color.rgb(244, 67, 54));
                                bDot.setImageResource(R.drawable.dot_fill_red);
                                selectedAnswer = "B";
                            } else if (selectedPos == 3) {
                                c.setTextColor(Color.rgb(244, 67, 54));
                                cDot.setImageResource(R.drawable.dot_fill_red);
                                selectedAnswer = "C";
                            }
                        } else if (correctAnswer == 2) {
                            b.setTextColor(Color.rgb(76, 175, 80));
                            bDot.setImageResource(R.drawable.dot_fill);
                            if (selectedPos == 1) {
                                a.setTextColor(Color.rgb(244, 67, 54));
                                aDot.setImageResource(R.drawable.dot_fill_red);
                                selectedAnswer = "A";
                            } else if (selectedPos == 3) {
                                c.setTextColor(Color.rgb(244, 67, 54));
                                cDot.setImageResource(R.drawable.dot_fill_red);
                                selectedAnswer = "C";
                            }
                        } else if (correctAnswer == 3) {
                            c.setTextColor(Color.rgb(76, 175, 80));
                            cDot.setImageResource(R.drawable.dot_fill);
                            if (selectedPos == 1) {
                                a.setTextColor(Color.rgb(244, 67, 54));
                                aDot.setImageResource(R.drawable.dot_fill_red);
                                selectedAnswer = "A";
                            } else if (selectedPos == 2) {
                                b.setTextColor(Color.rgb(244, 67, 54));
                                bDot.setImageResource(R.drawable.dot_fill_red);
                                selectedAnswer = "B";
                            }
                        }
                    }

                    // The explanation is routed exactly as in type 2.
                    if (q.getGiai_thich() != null && !q.getGiai_thich().equals("")) {
                        if (q.getGiai_thich().contains(".jpg") || q.getGiai_thich().contains(".JPG") || q.getGiai_thich().contains(".png") || q.getGiai_thich().contains(".PNG") || q.getGiai_thich().contains(".jpeg") || q.getGiai_thich().contains(".JPEG")) {
                            final WebView giai_thich_wv = (WebView) v.findViewById(R.id.giai_thich_webview);
                            giai_thich_wv.setVisibility(View.VISIBLE);
                            giai_thich_wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                            giai_thich_wv.setBackgroundColor(Color.TRANSPARENT);
                            giai_thich_wv.getSettings().setDefaultFontSize(20);
                            giai_thich_wv.setWebViewClient(new WebViewClient() {
                                @Override
                                public void onPageFinished(WebView view, String url) {
                                    super.onPageFinished(view, url);
                                    giai_thich_wv.postInvalidateDelayed(1000);
                                }
                            });
                            // The line-by-line image conversion is the same as in type 2.
                            String[] git = q.getGiai_thich().split(Pattern.quote("\n"));
                            String git_string = "";
                            for (int g = 0; g < git.length; g++) {
                                if (git[g].contains(".jpg") || git[g].contains(".JPG") || git[g].contains(".png") || git[g].contains(".PNG") || git[g].contains(".jpeg") || git[g].contains(".JPEG")) {
                                    if (SongUtilities.checkAudio(git[g])) {
                                        git_string = git_string + "<img src='content://com.telvadex.hsk" + Environment.getExternalStorageDirectory() + "/HSKPractice/" + git[g] + "'/>";
                                    } else {
                                        git_string = git_string + "<img src='" + DOMAIN_IMAGE_PATH + git[g] + "'/>";
                                    }
                                } else {
                                    git_string = git_string + git[g];
                                }

                                if (g < git.length - 1) {
                                    git_string = git_string + "<br/>";
                                }
                            }
                            // Unlike type 2, each message also shows the stored correct letter
                            // from getDap_an.
                            if (selectedPos == correctAnswer) {
                                giai_thich_wv.loadDataWithBaseURL(null, String.format(" %s ", "<html><body style=\"background-color: transparent;\"><div align = \"justify\">" + "<style>img{max-width: 100%; width:auto; height: auto;}</style>"
                                        + "Bạn đã chọn: " + selectedAnswer + "<br/>"
                                        + "Đáp án đúng: " + q.getDap_an() + "<br/>"
                                        + "Bạn đã trả lời đúng." + "<br/>"
                                        + git_string + "</div></body></html>" ), "text/html", "UTF-8", null);
                            } else {
                                if (selectedAnswer.equals("")) {
                                    giai_thich_wv.loadDataWithBaseURL(null, String.format(" %s ", "<html><body style=\"background-color: transparent;\"><div align = \"justify\">" + "<style>img{max-width: 100%; width:auto; height: auto;}</style>"
                                            + "Bạn chưa chọn đáp án." + "<br/>"
                                            + "Đáp án đúng: " + q.getDap_an() + "<br/>"
                                            + "Bạn đã trả lời sai." + "<br/>"
                                            + git_string + "</div></body></html>" ), "text/html", "UTF-8", null);
                                } else {
                                    giai_thich_wv.loadDataWithBaseURL(null, String.format(" %s ", "<html><body style=\"background-color: transparent;\"><div align = \"justify\">" + "<style>img{max-width: 100%; width:auto; height: auto;}</style>"
                                            + "Bạn đã chọn: " + selectedAnswer + "<br/>"
                                            + "Đáp án đúng: " + q.getDap_an() + "<br/>"
                                            + "Bạn đã trả lời sai." + "<br/>"
                                            + git_string + "</div></body></html>" ), "text/html", "UTF-8", null);
                                }
                            }
                        } else {
                            // The text-box form of the three messages, each with the correct
                            // letter.
                            final EditText giai_thich_et = (EditText) v.findViewById(R.id.giai_thich_textbox);
                            giai_thich_et.setVisibility(View.VISIBLE);
                            if (selectedPos == correctAnswer) {
                                giai_thich_et.setText("Bạn đã chọn: " + selectedAnswer + "\n" + "Đáp án đúng: " + q.getDap_an() + "\n" + "Bạn đã trả lời đúng." + "\n" + q.getGiai_thich());
                            } else {
                                if (selectedAnswer.equals("")) {
                                    giai_thich_et.setText("Bạn chưa chọn đáp án." + "\n" + "Đáp án đúng: " + q.getDap_an() + "\n" + "Bạn đã trả lời sai." + "\n" + q.getGiai_thich());
                                } else {
                                    giai_thich_et.setText("Bạn đã chọn: " + selectedAnswer + "\n" + "Đáp án đúng: " + q.getDap_an() + "\n" + "Bạn đã trả lời sai." + "\n" + q.getGiai_thich());
                                }
                            }
                        }
                    } else {
                        // No explanation: the choice, the correct letter and the verdict only.
                        final EditText giai_thich_et = (EditText) v.findViewById(R.id.giai_thich_textbox);
                        giai_thich_et.setVisibility(View.VISIBLE);
                        if (selectedPos == correctAnswer) {
                            giai_thich_et.setText("Bạn đã chọn: " + selectedAnswer + "\n" + "Đáp án đúng: " + q.getDap_an() + "\n" + "Bạn đã trả lời đúng.");
                        } else {
                            if (selectedAnswer.equals("")) {
                                giai_thich_et.setText("Bạn chưa chọn đáp án." + "\n" + "Đáp án đúng: " + q.getDap_an() + "\n" + "Bạn đã trả lời sai.");
                            } else {
                                giai_thich_et.setText("Bạn đã chọn: " + selectedAnswer + "\n" + "Đáp án đúng: " + q.getDap_an() + "\n" + "Bạn đã trả lời sai.");
                            }
                        }
                    }

                    // Added once its marks and messages are complete.
                    mainContent.addView(v);

                    // Only the last child returns an id.
                    if (childCount == listChildQuestions.size() - 1) {
                        return v.getId();
                    }
                } else {
                    // Options are image names, shown in three WebViews from the
                    // select_image_abc_pattern layout.
                    View v = li.inflate(R.layout.select_image_abc_pattern, null);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        v.setId(ViewUlti.generateViewId());
                    } else {
                        v.setId(View.generateViewId());
                    }

                    // Placement rules match the text-option layout.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (q.getCau_hoi().contains("src")) {
                        params.addRule(RelativeLayout.BELOW, webViewChild.getId());
                    } else {
                        params.addRule(RelativeLayout.BELOW, tv.getId());
                    }
                    v.setLayoutParams(params);

                    v.setTag("Answer_tag_" + childCount);

                    // These ids are WebViews in this layout, unlike the TextViews of the same
                    // names in select_abc_pattern.
                    WebView answerATV = (WebView) v.findViewById(R.id.answer_A);
                    WebView answerBTV = (WebView) v.findViewById(R.id.answer_B);
                    WebView answerCTV = (WebView) v.findViewById(R.id.answer_C);
                    answerATV.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                    answerBTV.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                    answerCTV.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                    answerATV.setBackgroundColor(Color.TRANSPARENT);
                    answerBTV.setBackgroundColor(Color.TRANSPARENT);
                    answerCTV.setBackgroundColor(Color.TRANSPARENT);
                    answerATV.getSettings().setDefaultFontSize(20);
                    answerBTV.getSettings().setDefaultFontSize(20);
                    answerCTV.getSettings().setDefaultFontSize(20);
                    // Each option page schedules one extra redraw 1000 ms after it finishes
                    // loading, as the passage does.
                    answerATV.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            answerATV.postInvalidateDelayed(1000);
                        }
                    });
                    answerBTV.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            answerBTV.postInvalidateDelayed(1000);
                        }
                    });
                    answerCTV.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            answerCTV.postInvalidateDelayed(1000);
                        }
                    });

                    // Each option name becomes a single img tag addressed the same way as passage
                    // images: a content URI when checkAudio accepts it, the DOMAIN_IMAGE_PATH
                    // prefix otherwise.
                    String answerAUrl = "", answerBUrl = "", answerCUrl = "";
                    if (SongUtilities.checkAudio(q.getAnswer_a())) {
                        answerAUrl = "content://com.telvadex.hsk" + Environment.getExternalStorageDirectory() + "/HSKPractice/" + q.getAnswer_a();
                        answerAUrl = "<img src='" + answerAUrl + "'/>";
                    } else {
                        answerAUrl = DOMAIN_IMAGE_PATH + q.getAnswer_a();
                        answerAUrl = "<img src='" + answerAUrl + "'/>";
                    }
                    if (SongUtilities.checkAudio(q.getAnswer_b())) {
                        answerBUrl = "content://com.telvadex.hsk" + Environment.getExternalStorageDirectory() + "/HSKPractice/" + q.getAnswer_b();
                        answerBUrl = "<img src='" + answerBUrl + "'/>";
                    } else {
                        answerBUrl = DOMAIN_IMAGE_PATH + q.getAnswer_b();
                        answerBUrl = "<img src='" + answerBUrl + "'/>";
                    }
                    if (SongUtilities.checkAudio(q.getAnswer_c())) {
                        answerCUrl = "content://com.telvadex.hsk" + Environment.getExternalStorageDirectory() + "/HSKPractice/" + q.getAnswer_c();
                        answerCUrl = "<img src='" + answerCUrl + "'/>";
                    } else {
                        answerCUrl = DOMAIN_IMAGE_PATH + q.getAnswer_c();
                        answerCUrl = "<img src='" + answerCUrl + "'/>";
                    }

                    // The bold letter goes in front of the image so each page shows its own label.
                    answerAUrl = "<b>A. </b>" + answerAUrl;
                    answerBUrl = "<b>B. </b>" + answerBUrl;
                    answerCUrl = "<b>C. </b>" + answerCUrl;

                    // The same wrapper as elsewhere, so images are capped at the WebView's width.
                    answerAUrl = "<html><body style=\"background-color: transparent;\"><div align = \"justify\">" + "<style>img{max-width: 100%; width:auto; height: auto;}</style>" + answerAUrl + "</div></body></html>";
                    answerBUrl = "<html><body style=\"background-color: transparent;\"><div align = \"justify\">" + "<style>img{max-width: 100%; width:auto; height: auto;}</style>" + answerBUrl + "</div></body></html>";
                    answerCUrl = "<html><body style=\"background-color: transparent;\"><div align = \"justify\">" + "<style>img{max-width: 100%; width:auto; height: auto;}</style>" + answerCUrl + "</div></body></html>";

                    // Loaded with a null base URL, which is why the addresses above were made
                    // absolute.
                    answerATV.loadDataWithBaseURL(null, String.format(" %s ", answerAUrl ), "text/html", "UTF-8", null);
                    answerBTV.loadDataWithBaseURL(null, String.format(" %s ", answerBUrl ), "text/html", "UTF-8", null);
                    answerCTV.loadDataWithBaseURL(null, String.format(" %s ", answerCUrl ), "text/html", "UTF-8", null);

                    // Only dots are marked here, because the options have no text views to colour.
                    ImageView aDot = (ImageView) v.findViewById(R.id.answer_A_dot_image);
                    ImageView bDot = (ImageView) v.findViewById(R.id.answer_B_dot_image);
                    ImageView cDot = (ImageView) v.findViewById(R.id.answer_C_dot_image);

                    // The same key as the text-option layout for this child.
                    int selectedPos = MySharePreferences.preferences.getInt("TEST_" + testID + "_READ_QUESTION_" + pos + "_SELECT_" + childCount, -1);

                    String selectedAnswer = "";
                    int correctAnswer = 0;
                    if (q.getDap_an().equals("A")) {
                        correctAnswer = 1;
                    } else if (q.getDap_an().equals("B")) {
                        correctAnswer = 2;
                    } else if (q.getDap_an().equals("C")) {
                        correctAnswer = 3;
                    }

                    // The same marking as the text-option branch, applied to the dots only.
                    if (selectedPos == correctAnswer) {
                        if (selectedPos == 1) {
                            aDot.setImageResource(R.drawable.dot_fill);
                            selectedAnswer = "A";
                        } else if (selectedPos == 2) {
                            bDot.setImageResource(R.drawable.dot_fill);
                            selectedAnswer = "B";
                        } else if (selectedPos == 3) {
                            cDot.setImageResource(R.drawable.dot_fill);
                            selectedAnswer = "C";
                        }
                    } else {
                        if (correctAnswer == 1) {
                            aDot.setImageResource(R.drawable.dot_fill);
                            if (selectedPos == 2) {
                                bDot.setImageResource(R.drawable.dot_fill_red);
                                selectedAnswer = "B";
                            } else if (selectedPos == 3) {
                                cDot.setImageResource(R.drawable.dot_fill_red);
                                selectedAnswer = "C";
                            }
                        } else if (correctAnswer == 2) {
                            bDot.setImageResource(R.drawable.dot_fill);
                            if (selectedPos == 1) {
                                aDot.setImageResource(R.drawable.dot_fill_red);
                                selectedAnswer = "A";
                            } else if (selectedPos == 3) {
                                cDot.setImageResource(R.drawable.dot_fill_red);
                                selectedAnswer = "C";
                            }
                        } else if (correctAnswer == 3) {
                            cDot.setImageResource(R.drawable.dot_fill);
                            if (selectedPos == 1) {
                                aDot.setImageResource(R.drawable.dot_fill_red);
                                selectedAnswer = "A";
                            } else if (selectedPos == 2) {
                                bDot.setImageResource(R.drawable.dot_fill_red);
                                selectedAnswer = "B";
                            }
                        }
                    }

                    // Explanation routing is the same as in the other choice layouts.
                    if (q.getGiai_thich() != null && !q.getGiai_thich().equals("")) {
                        if (q.getGiai_thich().contains(".jpg") || q.getGiai_thich().contains(".JPG") || q.getGiai_thich().contains(".png") || q.getGiai_thich().contains(".PNG") || q.getGiai_thich().contains(".jpeg") || q.getGiai_thich().contains(".JPEG")) {
                            final WebView giai_thich_wv = (WebView) v.findViewById(R.id.giai_thich_webview);
                            giai_thich_wv.setVisibility(View.VISIBLE);
                            giai_thich_wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                            giai_thich_wv.setBackgroundColor(Color.TRANSPARENT);
                            giai_thich_wv.getSettings().setDefaultFontSize(20);
                            giai_thich_wv.setWebViewClient(new WebViewClient() {
                                @Override
                                public void onPageFinished(WebView view, String url) {
                                    super.onPageFinished(view, url);
                                    giai_thich_wv.postInvalidateDelayed(1000);
                                }
                            });
                            String[] git = q.getGiai_thich().split(Pattern.quote("\n"));
                            String git_string = "";
                            for (int g = 0; g < git.length; g++) {
                                if (git[g].contains(".jpg") || git[g].contains(".JPG") || git[g].contains(".png") || git[g].contains(".PNG") || git[g].contains(".jpeg") || git[g].contains(".JPEG")) {
                                    if (SongUtilities.checkAudio(git[g])) {
                                        git_string = git_string + "<img src='content://com.telvadex.hsk" + Environment.getExternalStorageDirectory() + "/HSKPractice/" + git[g] + "'/>";
                                    } else {
                                        git_string = git_string + "<img src='" + DOMAIN_IMAGE_PATH + git[g] + "'/>";
                                    }
                                } else {
                                    git_string = git_string + git[g];
                                }

                                if (g < git.length - 1) {
                                    git_string = git_string + "<br/>";
                                }
                            }
                            // Match message: choice, correct letter, verdict, then the explanation
                            // HTML.
                            if (selectedPos == correctAnswer) {
                                giai_thich_wv.loadDataWithBaseURL(null, String.format(" %s ", "<html><body style=\"background-color: transparent;\"><div align = \"justify\">" + "<style>img{max-width: 100%; width:auto; height: auto;}</style>"
                                        + "Bạn đã chọn: "+ selectedAnswer + "<br/>"
                                        + "Đáp án đúng: "+ q.getDap_an() + "<br/>"
                                        + "Bạn đã trả lời đúng." + "<br/>"
                                        + git_string + "</div></body></html>" ), "text/html", "UTF-8", null);
                            } else {
                                if (selectedAnswer.equals("")) {
                                    giai_thich_wv.loadDataWithBaseURL(null, String.format(" %s ", "<html><body style=\"background-color: transparent;\"><div align = \"justify\">" + "<style>img{max-width: 100%; width:auto; height: auto;}</style>"
                                            + "Bạn chưa chọn đáp án." + "<br/>"
                                            + "Đáp án đúng: "+ q.getDap_an() + "<br/>"
                                            + "Bạn đã trả lời sai." + "<br/>"
                                            + git_string + "</div></body></html>" ), "text/html", "UTF-8", null);
                                } else {
                                    giai_thich_wv.loadDataWithBaseURL(null, String.format(" %s ", "<html><body style=\"background-color: transparent;\"><div align = \"justify\">" + "<style>img{max-width: 100%; width:auto; height: auto;}</style>"
                                            + "Bạn đã chọn: "+ selectedAnswer + "<br/>"
                                            + "Đáp án đúng: "+ q.getDap_an() + "<br/>"
                                            + "Bạn đã trả lời sai." + "<br/>"
                                            + git_string + "</div></body></html>" ), "text/html", "UTF-8", null);
                                }
                            }
                        } else {
                            final EditText giai_thich_et = (EditText) v.findViewById(R.id.giai_thich_textbox);
                            giai_thich_et.setVisibility(View.VISIBLE);
                            if (selectedPos == correctAnswer) {
                                giai_thich_et.setText("Bạn đã chọn: " + selectedAnswer + "\n" + "Đáp án đúng: " + q.getDap_an() + "\n" + "Bạn đã trả lời đúng." + "\n" + q.getGiai_thich());
                            } else {
                                if (selectedAnswer.equals("")) {
                                    giai_thich_et.setText("Bạn chưa chọn đáp án." + "\n" + "Đáp án đúng: " + q.getDap_an() + "\n" + "Bạn đã trả lời sai." + "\n" + q.getGiai_thich());
                                } else {
                                    giai_thich_et.setText("Bạn đã chọn: " + selectedAnswer + "\n" + "Đáp án đúng: " + q.getDap_an() + "\n" + "Bạn đã trả lời sai." + "\n" + q.getGiai_thich());
                                }
                            }
                        }
                    } else {
                        // The multi-line concatenation builds the same three lines as the other
                        // no-explanation cases.
                        final EditText giai_thich_et = (EditText) v.findViewById(R.id.giai_thich_textbox);
                        giai_thich_et.setVisibility(View.VISIBLE);
                        if (selectedPos == correctAnswer) {
                            giai_thich_et.setText("Bạn đã chọn: "+ selectedAnswer + "\n"
                                            + "Đáp án đúng: "+ q.getDap_an() + "\n"
                                            + "Bạn đã trả lời đúng."
                            );
                        } else {
                            if (selectedAnswer.equals("")) {
                                giai_thich_et.setText("Bạn chưa chọn đáp án." + "\n"
                                                + "Đáp án đúng: "+ q.getDap_an() + "\n"
                                                + "Bạn đã trả lời sai."
                                );
                            } else {
                                giai_thich_et.setText("Bạn đã chọn: "+ selectedAnswer + "\n"
                                                + "Đáp án đúng: "+ q.getDap_an() + "\n"
                                                + "Bạn đã trả lời sai."
                                );
                            }
                        }
                    }

                    // Added after marking; the tag was set earlier.
                    mainContent.addView(v);

                    if (childCount == listChildQuestions.size() - 1) {
                        return v.getId();
                    }
                }
            }
            break;

            // Four-option questions with text options; the same marking scheme as type 5, extended
            // to D.
            case 8: {
                View v = li.inflate(R.layout.select_abcd_pattern, null);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    v.setId(ViewUlti.generateViewId());
                } else {
                    v.setId(View.generateViewId());
                }

                // Anchored like every other answer block, below the prompt chosen by the "src"
                // test.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (q.getCau_hoi().contains("src")) {
                    params.addRule(RelativeLayout.BELOW, webViewChild.getId());
                } else {
                    params.addRule(RelativeLayout.BELOW, tv.getId());
                }
                v.setLayoutParams(params);

                // The tag lets the next child find this block.
                v.setTag("Answer_tag_" + childCount);

                // All four option lines stay visible in this layout, even when the prompt contains
                // "src".
                TextView a = (TextView) v.findViewById(R.id.answer_A);
                TextView b = (TextView) v.findViewById(R.id.answer_B);
                TextView c = (TextView) v.findViewById(R.id.answer_C);
                TextView d = (TextView) v.findViewById(R.id.answer_D);
                a.setText("A. " + q.getAnswer_a());
                b.setText("B. " + q.getAnswer_b());
                c.setText("C. " + q.getAnswer_c());
                d.setText("D. " + q.getAnswer_d());

                ImageView aDot = (ImageView) v.findViewById(R.id.answer_A_dot_image);
                ImageView bDot = (ImageView) v.findViewById(R.id.answer_B_dot_image);
                ImageView cDot = (ImageView) v.findViewById(R.id.answer_C_dot_image);
                ImageView dDot = (ImageView) v.findViewById(R.id.answer_D_dot_image);

                // The stored selection ranges over 1 to 4, and -1 means none.
                int selectedPos = MySharePreferences.preferences.getInt("TEST_" + testID + "_READ_QUESTION_" + pos + "_SELECT_" + childCount, -1);

                String selectedAnswer = "";
                int correctAnswer = 0;
                // getDap_an "D" maps to 4; any letter outside A to D leaves 0.
                if (q.getDap_an().equals("A")) {
                    correctAnswer = 1;
                } else if (q.getDap_an().equals("B")) {
                    correctAnswer = 2;
                } else if (q.getDap_an().equals("C")) {
                    correctAnswer = 3;
                } else if (q.getDap_an().equals("D")) {
                    correctAnswer = 4;
                }

                // On a match only the chosen option is marked, with the correct-answer colour and
                // dot_fill.
                if (selectedPos == correctAnswer) {
                    if (selectedPos == 1) {
                        a.setTextColor(Color.rgb(76, 175, 80));
                        aDot.setImageResource(R.drawable.dot_fill);
                        selectedAnswer = "A";
                    } else if (selectedPos == 2) {
                        b.setTextColor(Color.rgb(76, 175, 80));
                        bDot.setImageResource(R.drawable.dot_fill);
                        selectedAnswer = "B";
                    } else if (selectedPos == 3) {
                        c.setTextColor(Color.rgb(76, 175, 80));
                        cDot.setImageResource(R.drawable.dot_fill);
                        selectedAnswer = "C";
                    } else if (selectedPos == 4) {
                        d.setTextColor(Color.rgb(76, 175, 80));
                        dDot.setImageResource(R.drawable.dot_fill);
                        selectedAnswer = "D";
                    }
                } else {
                    // On a mismatch the correct option is always marked, and a wrong choice is
                    // also marked red. Example: correct 4 with stored 2 marks D as correct and B
                    // as wrong.
                    if (correctAnswer == 1) {
                        a.setTextColor(Color.rgb(76, 175, 80));
                        aDot.setImageResource(R.drawable.dot_fill);
                        if (selectedPos == 2) {
                            b.setTextColor(Color.rgb(244, 67, 54));
                            bDot.setImageResource(R.drawable.dot_fill_red);
                            selectedAnswer = "B";
                        } else if (selectedPos == 3) {
                            c.setTextColor(Color.rgb(244, 67, 54));
                            cDot.setImageResource(R.drawable.dot_fill_red);
                            selectedAnswer = "C";
                        } else if (selectedPos == 4) {
                            d.setTextColor(Color.rgb(244, 67, 54));
                            dDot.setImageResource(R.drawable.dot_fill_red);
                            selectedAnswer = "D";
                        }
                    } else if (correctAnswer == 2) {
                        b.setTextColor(Color.rgb(76, 175, 80));
                        bDot.setImageResource(R.drawable.dot_fill);
                        if (selectedPos == 1) {
                            a.setTextColor(Color.rgb(244, 67, 54));
                            aDot.setImageResource(R.drawable.dot_fill_red);
                            selectedAnswer = "A";
                        } else if (selectedPos == 3) {
                            c.setTextColor(Color.rgb(244, 67, 54));
                            cDot.setImageResource(R.drawable.dot_fill_red);
                            selectedAnswer = "C";
                        } else if (selectedPos == 4) {
                            d.setTextColor(Color.rgb(244, 67, 54));
                            dDot.setImageResource(R.drawable.dot_fill_red);
                            selectedAnswer = "D";
                        }
                    } else if (correctAnswer == 3) {
                        c.setTextColor(Color.rgb(76, 175, 80));
                        cDot.setImageResource(R.drawable.dot_fill);
                        if (selectedPos == 1) {
                            a.setTextColor(Color.rgb(244, 67, 54));
                            aDot.setImageResource(R.drawable.dot_fill_red);
                            selectedAnswer = "A";
                        } else if (selectedPos == 2) {
                            b.setTextColor(Color.rgb(244, 67, 54));
                            bDot.setImageResource(R.drawable.dot_fill_red);
                            selectedAnswer = "B";
                        } else if (selectedPos == 4) {
                            d.setTextColor(Color.rgb(244, 67, 54));
                            dDot.setImageResource(R.drawable.dot_fill_red);
                            selectedAnswer = "D";
                        }
                    } else if (correctAnswer == 4) {
                        d.setTextColor(Color.rgb(76, 175, 80));
                        dDot.setImageResource(R.drawable.dot_fill);
                        if (selectedPos == 1) {
                            a.setTextColor(Color.rgb(244, 67, 54));
                            aDot.setImageResource(R.drawable.dot_fill_red);
                            selectedAnswer = "A";
                        } else if (selectedPos == 2) {
                            b.setTextColor(Color.rgb(244, 67, 54));
                            bDot.setImageResource(R.drawable.dot_fill_red);
                            selectedAnswer = "B";
                        } else if (selectedPos == 3) {
                            c.setTextColor(Color.rgb(244, 67, 54));
                            cDot.setImageResource(R.drawable.dot_fill_red);
                            selectedAnswer = "C";
                        }
                    }
                }

                // The explanation is shown the same way as for types 2 and 5.
                if (q.getGiai_thich() != null && !q.getGiai_thich().equals("")) {
                    if (q.getGiai_thich().contains(".jpg") || q.getGiai_thich().contains(".JPG") || q.getGiai_thich().contains(".png") || q.getGiai_thich().contains(".PNG") || q.getGiai_thich().contains(".jpeg") || q.getGiai_thich().contains(".JPEG")) {
                        final WebView giai_thich_wv = (WebView) v.findViewById(R.id.giai_thich_webview);
                        giai_thich_wv.setVisibility(View.VISIBLE);
                        giai_thich_wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                        giai_thich_wv.setBackgroundColor(Color.TRANSPARENT);
                        giai_thich_wv.getSettings().setDefaultFontSize(20);
                        giai_thich_wv.setWebViewClient(new WebViewClient() {
                            @Override
                            public void onPageFinished(WebView view, String url) {
                                super.onPageFinished(view, url);
                                giai_thich_wv.postInvalidateDelayed(1000);
                            }
                        });
                        // The same newline split and image conversion as above.
                        String[] git = q.getGiai_thich().split(Pattern.quote("\n"));
                        String git_string = "";
                        for (int g = 0; g < git.length; g++) {
                            if (git[g].contains(".jpg") || git[g].contains(".JPG") || git[g].contains(".png") || git[g].contains(".PNG") || git[g].contains(".jpeg") || git[g].contains(".JPEG")) {
                                if (SongUtilities.checkAudio(git[g])) {
                                    git_string = git_string + "<img src='content://com.telvadex.hsk" + Environment.getExternalStorageDirectory() + "/HSKPractice/" + git[g] + "'/>";
                                } else {
                                    git_string = git_string + "<img src='" + DOMAIN_IMAGE_PATH + git[g] + "'/>";
                                }
                            } else {
                                git_string = git_string + git[g];
                            }

                            if (g < git.length - 1) {
                                git_string = git_string + "<br/>";
                            }
                        }
                        // Messages include the correct letter, as in type 5.
                        if (selectedPos == correctAnswer) {
                            giai_thich_wv.loadDataWithBaseURL(null, String.format(" %s ", "<html><body style=\"background-color: transparent;\"><div align = \"justify\">" + "<style>img{max-width: 100%; width:auto; height: auto;}</style>"
                                    + "Bạn đã chọn: " + selectedAnswer + "<br/>"
                                    + "Đáp án đúng: " + q.getDap_an() + "<br/>"
                                    + "Bạn đã trả lời đúng." + "<br/>"
                                    + git_string + "</div></body></html>" ), "text/html", "UTF-8", null);
                        } else {
                            if (selectedAnswer.equals("")) {
                                giai_thich_wv.loadDataWithBaseURL(null, String.format(" %s ", "<html><body style=\"background-color: transparent;\"><div align = \"justify\">" + "<style>img{max-width: 100%; width:auto; height: auto;}</style>"
                                        + "Bạn chưa chọn đáp án." + "<br/>"
                                        + "Đáp án đúng: " + q.getDap_an() + "<br/>"
                                        + "Bạn đã trả lời sai." + "<br/>"
                                        + git_string + "</div></body></html>" ), "text/html", "UTF-8", null);
                            } else {
                                giai_thich_wv.loadDataWithBaseURL(null, String.format(" %s ", "<html><body style=\"background-color: transparent;\"><div align = \"justify\">" + "<style>img{max-width: 100%; width:auto; height: auto;}</style>"
                                        + "Bạn đã chọn: " + selectedAnswer + "<br/>"
                                        + "Đáp án đúng: " + q.getDap_an() + "<br/>"
                                        + "Bạn đã trả lời sai." + "<br/>"
                                        + git_string + "</div></body></html>" ), "text/html", "UTF-8", null);
                            }
                        }
                    } else {
                        // The plain-text explanation goes after the verdict lines.
                        final EditText giai_thich_et = (EditText) v.findViewById(R.id.giai_thich_textbox);
                        giai_thich_et.setVisibility(View.VISIBLE);
                        if (selectedPos == correctAnswer) {
                            giai_thich_et.setText("Bạn đã chọn: " + selectedAnswer + "\n" + "Đáp án đúng: " + q.getDap_an() + "\n" + "Bạn đã trả lời đúng." + "\n" + q.getGiai_thich());
                        } else {
                            if (selectedAnswer.equals("")) {
                                giai_thich_et.setText("Bạn chưa chọn đáp án." + "\n" + "Đáp án đúng: " + q.getDap_an() + "\n" + "Bạn đã trả lời sai." + "\n" + q.getGiai_thich());
                            } else {
                                giai_thich_et.setText("Bạn đã chọn: " + selectedAnswer + "\n" + "Đáp án đúng: " + q.getDap_an() + "\n" + "Bạn đã trả lời sai." + "\n" + q.getGiai_thich());
                            }
                        }
                    }
                } else {
                    final EditText giai_thich_et = (EditText) v.findViewById(R.id.giai_thich_textbox);
                    giai_thich_et.setVisibility(View.VISIBLE);
                    if (selectedPos == correctAnswer) {
                        giai_thich_et.setText("Bạn đã chọn: " + selectedAnswer + "\n" + "Đáp án đúng: " + q.getDap_an() + "\n" + "Bạn đã trả lời đúng.");
                    } else {
                        if (selectedAnswer.equals("")) {
                            giai_thich_et.setText("Bạn chưa chọn đáp án." + "\n" + "Đáp án đúng: " + q.getDap_an() + "\n" + "Bạn đã trả lời sai.");
                        } else {
                            giai_thich_et.setText("Bạn đã chọn: " + selectedAnswer + "\n" + "Đáp án đúng: " + q.getDap_an() + "\n" + "Bạn đã trả lời sai.");
                        }
                    }
                }

                // Added only after marking and messages are set.
                mainContent.addView(v);

                if (childCount == listChildQuestions.size() - 1) {
                    return v.getId();
                }
            }
            break;

            // Typed-answer questions. Optional option lines A to D are added as separate
            // TextViews, then a read-only text box shows the stored answer against getDap_an.
            case 11: {
                TextView a = null;
                TextView b = null;
                TextView c = null;
                TextView d = null;

                // Option lines are built only when answer A is non-empty. B, C and D are each
                // added when non-empty and placed below the nearest earlier line that exists; for
                // example, with A and C present and B empty, C goes below A.
                if (q.getAnswer_a() != null && !q.getAnswer_a().equals("")) {
                    int padding = (int) ScreenUlti.getPx(getActivity(), 10);

                    a = new TextView(getActivity());
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        a.setId(ViewUlti.generateViewId());
                    } else {
                        a.setId(View.generateViewId());
                    }

                    // Line A takes the usual prompt anchor, since it is the first view under the
                    // prompt.
                    RelativeLayout.LayoutParams params_a = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (q.getCau_hoi().contains("src")) {
                        params_a.addRule(RelativeLayout.BELOW, webViewChild.getId());
                    } else {
                        params_a.addRule(RelativeLayout.BELOW, tv.getId());
                    }

                    a.setLayoutParams(params_a);
                    a.setPadding(padding, padding, padding, padding);
                    a.setTextColor(Color.BLACK);
                    a.setText("A. " + q.getAnswer_a());

                    mainContent.addView(a);

                    // B is checked only inside A's block, so it never appears without A.
                    if (q.getAnswer_b() != null && !q.getAnswer_b().equals("")) {
                        b = new TextView(getActivity());
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            b.setId(ViewUlti.generateViewId());
                        } else {
                            b.setId(View.generateViewId());
                        }

                        RelativeLayout.LayoutParams params_b = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params_b.addRule(RelativeLayout.BELOW, a.getId());
                        b.setLayoutParams(params_b);
                        b.setPadding(padding, padding, padding, padding);
                        b.setTextColor(Color.BLACK);
                        b.setText("B. " + q.getAnswer_b());

                        mainContent.addView(b);
                    }

                    // C goes below B when B exists, otherwise below A.
                    if (q.getAnswer_c() != null && !q.getAnswer_c().equals("")) {
                        c = new TextView(getActivity());
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            c.setId(ViewUlti.generateViewId());
                        } else {
                            c.setId(View.generateViewId());
                        }

                        RelativeLayout.LayoutParams params_c = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        if (b != null) {
                            params_c.addRule(RelativeLayout.BELOW, b.getId());
                        } else {
                            params_c.addRule(RelativeLayout.BELOW, a.getId());
                        }

                        c.setLayoutParams(params_c);
                        c.setPadding(padding, padding, padding, padding);
                        c.setTextColor(Color.BLACK);
                        c.setText("C. " + q.getAnswer_c());

                        mainContent.addView(c);
                    }

                    // D goes below C, else B, else A, whichever earlier line exists.
                    if (q.getAnswer_d() != null && !q.getAnswer_d().equals("")) {
                        d = new TextView(getActivity());
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            d.setId(ViewUlti.generateViewId());
                        } else {
                            d.setId(View.generateViewId());
                        }

                        RelativeLayout.LayoutParams params_d = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        if (c != null) {
                            params_d.addRule(RelativeLayout.BELOW, c.getId());
                        } else if (b !=  null) {
                            params_d.addRule(RelativeLayout.BELOW, b.getId());
                        } else {
                            params_d.addRule(RelativeLayout.BELOW, a.getId());
                        }

                        d.setLayoutParams(params_d);
                        d.setPadding(padding, padding, padding, padding);
                        d.setTextColor(Color.BLACK);
                        d.setText("D. " + q.getAnswer_d());

                        mainContent.addView(d);
                    }
                }

                // The text box block follows the option lines, or the prompt when there are none.
                View v = li.inflate(R.layout.textbox_pattern, null);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    v.setId(ViewUlti.generateViewId());
                } else {
                    v.setId(View.generateViewId());
                }

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The block goes below the last option line created; with no option A it falls
                // back to the prompt anchor.
                if (a != null) {
                    if (d != null) {
                        params.addRule(RelativeLayout.BELOW, d.getId());
                    } else if (c != null) {
                        params.addRule(RelativeLayout.BELOW, c.getId());
                    } else if (b != null) {
                        params.addRule(RelativeLayout.BELOW, b.getId());
                    } else {
                        params.addRule(RelativeLayout.BELOW, a.getId());
                    }
                } else if (q.getCau_hoi().contains("src")) {
                    params.addRule(RelativeLayout.BELOW, webViewChild.getId());
                } else {
                    params.addRule(RelativeLayout.BELOW, tv.getId());
                }
                v.setLayoutParams(params);

                // Only this block carries the chain tag; the option lines above are untagged.
                v.setTag("Answer_tag_" + childCount);

                // The box has its own tag, separate from the chain tag on its block.
                EditText inputAnswer = (EditText) v.findViewById(R.id.text_box);
                inputAnswer.setTag("Textbox_" + childCount);
                // The key listener is removed and focus disabled, so the box only displays the
                // review text.
                inputAnswer.setKeyListener(null);
                inputAnswer.setCursorVisible(false);
                inputAnswer.setPressed(false);
                inputAnswer.setFocusable(false);

                // The comparison ignores case and surrounding whitespace: stored " Ni Hao " and
                // getDap_an "ni hao" both become "ni hao" and count as correct. A null getDap_an
                // throws NullPointerException.
                String selectedAnswer = MySharePreferences.preferences.getString("TEST_" + testID + "_READ_QUESTION_" + pos + "_TEXTBOX_" + childCount, "");
                selectedAnswer = selectedAnswer.toLowerCase().trim();

                // Only the compared copy is normalised; the message below shows getDap_an as
                // stored.
                String correctAnswer = q.getDap_an();
                correctAnswer = correctAnswer.toLowerCase().trim();

                // Explanations with image files are shown in the web view, plain ones are appended to the text
                boolean con_anh_giai_thich = false;
                // Set only for a non-empty explanation with no image extension; the explanation is
                // then appended as plain text gt after the HTML message.
                boolean loai_bo_giai_thich = false;

                // Any explanation naming a .jpg, .png or .jpeg file, in either case, goes to the
                // web view instead.
                if (q.getGiai_thich() != null && (q.getGiai_thich().contains(".jpg") || q.getGiai_thich().contains(".JPG") || q.getGiai_thich().contains(".png") || q.getGiai_thich().contains(".PNG") || q.getGiai_thich().contains(".jpeg") || q.getGiai_thich().contains(".JPEG"))) {
                    con_anh_giai_thich = true;
                }

                if (q.getGiai_thich() != null && !q.getGiai_thich().equals("")) {
                    if (!con_anh_giai_thich) {
                        loai_bo_giai_thich = true;
                    }
                }

                // gt starts with a newline so the explanation begins on its own line, and stays
                // empty otherwise.
                String gt = "";
                if (loai_bo_giai_thich) {
                    gt = "\n" + q.getGiai_thich();
                }

                // TextUtils.concat keeps the coloured spans from Html.fromHtml while appending the
                // plain explanation. The stored answer is re-read raw and passed through
                // Html.fromHtml, so any markup in it is rendered rather than shown literally. A
                // wrong answer also shows getDap_an in the correct-answer colour.
                if (selectedAnswer.equals(correctAnswer)) {
                    inputAnswer.setText(TextUtils.concat(Html.fromHtml("Bạn đã trả lời đúng: " + "<font color = \"#72bf4a\">" + MySharePreferences.preferences.getString("TEST_" + testID + "_READ_QUESTION_" + pos + "_TEXTBOX_" + childCount, "") + "</font>"), gt));
                } else {
                    inputAnswer.setText(TextUtils.concat(Html.fromHtml("Bạn đã trả lời sai: " + "<font color = \"#ef413d\">" + MySharePreferences.preferences.getString("TEST_" + testID + "_READ_QUESTION_" + pos + "_TEXTBOX_" + childCount, "") + "</font>" + "<br>" + "Đáp án đúng: " + "<font color = \"#72bf4a\">" + q.getDap_an() + "</font>"), gt));
                }

                // Image explanations are shown only in the web view and carry no verdict lines,
                // since those are already in the text box.
                if (con_anh_giai_thich) {
                    final WebView giai_thich_wv = (WebView) v.findViewById(R.id.giai_thich_webview);
                    giai_thich_wv.setVisibility(View.VISIBLE);
                    giai_thich_wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                    giai_thich_wv.setBackgroundColor(Color.TRANSPARENT);
                    giai_thich_wv.getSettings().setDefaultFontSize(20);
                    giai_thich_wv.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            giai_thich_wv.postInvalidateDelayed(1000);
                        }
                    });
                    // The same line-by-line image conversion as in the choice layouts.
                    String[] git = q.getGiai_thich().split(Pattern.quote("\n"));
                    String git_string = "";
                    for (int g = 0; g < git.length; g++) {
                        if (git[g].contains(".jpg") || git[g].contains(".JPG") || git[g].contains(".png") || git[g].contains(".PNG") || git[g].contains(".jpeg") || git[g].contains(".JPEG")) {
                            if (SongUtilities.checkAudio(git[g])) {
                                git_string = git_string + "<img src='content://com.telvadex.hsk" + Environment.getExternalStorageDirectory() + "/HSKPractice/" + git[g] + "'/>";
                            } else {
                                git_string = git_string + "<img src='" + DOMAIN_IMAGE_PATH + git[g] + "'/>";
                            }
                        } else {
                            git_string = git_string + git[g];
                        }

                        if (g < git.length - 1) {
                            git_string = git_string + "<br/>";
                        }
                    }

                    // Only the converted explanation is loaded, with no message lines.
                    giai_thich_wv.loadDataWithBaseURL(null, String.format(" %s ", "<html><body style=\"background-color: transparent;\"><div align = \"justify\">" + "<style>img{max-width: 100%; width:auto; height: auto;}</style>"
                            + git_string + "</div></body></html>" ), "text/html", "UTF-8", null);
                }

                // Added after the text and explanation are set.
                mainContent.addView(v);

                // As in every case, only the last child returns an id.
                if (childCount == listChildQuestions.size() - 1) {
                    return v.getId();
                }
            }
            break;

            // Free-text answers: the text area shows the stored text with no verdict; correctness
            // is left to checkAnswer.
            case 14: {
                View v = li.inflate(R.layout.textarea_pattern, null);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    v.setId(ViewUlti.generateViewId());
                } else {
                    v.setId(View.generateViewId());
                }

                // Anchored below the prompt like the other blocks.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (q.getCau_hoi().contains("src")) {
                    params.addRule(RelativeLayout.BELOW, webViewChild.getId());
                } else {
                    params.addRule(RelativeLayout.BELOW, tv.getId());
                }
                v.setLayoutParams(params);

                // The chain tag for the next child.
                v.setTag("Answer_tag_" + childCount);

                // The area has its own tag, distinct from the chain tag.
                EditText inputAnswer = (EditText) v.findViewById(R.id.text_area);
                inputAnswer.setTag("TextArea_" + childCount);
                inputAnswer.setKeyListener(null);
                inputAnswer.setCursorVisible(false);
                inputAnswer.setPressed(false);
                inputAnswer.setFocusable(false);

                // Uses the TEXTAREA key, separate from the TEXTBOX key of type 11; an empty string
                // is shown when nothing was stored.
                inputAnswer.setText(MySharePreferences.preferences.getString("TEST_" + testID + "_READ_QUESTION_" + pos + "_TEXTAREA_" + childCount, ""));

                mainContent.addView(v);

                // Returns the id only for the last child.
                if (childCount == listChildQuestions.size() - 1) {
                    return v.getId();
                }
            }
            break;
        }
        // Reached for types without a case and for every child except the last.
        return 0;
    }

    /**
     * Returns 1 when the stored answer for this child matches getDap_an and 0 otherwise, using the
     * same keys and mappings as addAnswerLayout. setupViews uses the result only to pick a prompt
     * colour. Types outside the five cases return 0.
     */
    public int checkAnswer(Question q, int childCount) {
        // Reassigns the shared preferences field, as addAnswerLayout does, before reading.
        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", getActivity().MODE_PRIVATE);
        int dang_cau_hoi = Integer.parseInt(q.getDang_cau_hoi());
        switch (dang_cau_hoi) {
            case 2: {
                // Example: getDap_an "B" gives 2; a stored 2 returns 1, and a stored 1 or the
                // default -1 returns 0.
                int selectedPos = MySharePreferences.preferences.getInt("TEST_" + testID + "_READ_QUESTION_" + pos + "_SELECT_" + childCount, -1);

                int correctAnswer = 0;
                // Only "A" and "B" are mapped for this type.
                if (q.getDap_an().equals("A")) {
                    correctAnswer = 1;
                } else if (q.getDap_an().equals("B")) {
                    correctAnswer = 2;
                }

                // A missing selection (-1) never equals a mapped answer, so it returns 0.
                if (selectedPos == correctAnswer) {
                    return 1;
                } else {
                    return 0;
                }
            }

            case 5: {
                // Example: getDap_an "C" gives 3, so a stored 3 returns 1.
                int selectedPos = MySharePreferences.preferences.getInt("TEST_" + testID + "_READ_QUESTION_" + pos + "_SELECT_" + childCount, -1);

                int correctAnswer = 0;
                if (q.getDap_an().equals("A")) {
                    correctAnswer = 1;
                } else if (q.getDap_an().equals("B")) {
                    correctAnswer = 2;
                } else if (q.getDap_an().equals("C")) {
                    correctAnswer = 3;
                }

                if (selectedPos == correctAnswer) {
                    return 1;
                } else {
                    return 0;
                }
            }

            case 8: {
                // The same as type 5, with "D" mapped to 4.
                int selectedPos = MySharePreferences.preferences.getInt("TEST_" + testID + "_READ_QUESTION_" + pos + "_SELECT_" + childCount, -1);

                int correctAnswer = 0;
                if (q.getDap_an().equals("A")) {
                    correctAnswer = 1;
                } else if (q.getDap_an().equals("B")) {
                    correctAnswer = 2;
                } else if (q.getDap_an().equals("C")) {
                    correctAnswer = 3;
                } else if (q.getDap_an().equals("D")) {
                    correctAnswer = 4;
                }

                if (selectedPos == correctAnswer) {
                    return 1;
                } else {
                    return 0;
                }
            }

            case 11: {
                // The same trimmed, lower-cased comparison that the type 11 text box shows.
                String selectedAnswer = MySharePreferences.preferences.getString("TEST_" + testID + "_READ_QUESTION_" + pos + "_TEXTBOX_" + childCount, "");
                selectedAnswer = selectedAnswer.toLowerCase().trim();

                // Trimming and lower-casing here makes "Hao " and "hao" compare equal.
                String correctAnswer = q.getDap_an();
                correctAnswer = correctAnswer.toLowerCase().trim();

                if (selectedAnswer.equals(correctAnswer)) {
                    return 1;
                } else {
                    return 0;
                }
            }

            case 14: {
                // Free text matches only when it equals getDap_an after trimming and lower-casing,
                // so any difference in inner wording or spacing returns 0.
                String selectedAnswer = MySharePreferences.preferences.getString("TEST_" + testID + "_READ_QUESTION_" + pos + "_TEXTAREA_" + childCount, "");
                selectedAnswer = selectedAnswer.toLowerCase().trim();

                // The expected text is normalised the same way as the stored text.
                String correctAnswer = q.getDap_an();
                correctAnswer = correctAnswer.toLowerCase().trim();

                if (selectedAnswer.equals(correctAnswer)) {
                    return 1;
                } else {
                    return 0;
                }
            }
        }
        // Unknown types fall through to 0, the same value as a wrong answer.
        return 0;
    }

}

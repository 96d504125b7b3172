/*
 * Shows, in a dialog, the review of one stored test question: the parent question's content, then
 * each child question with the saved answer marked against its Dap_an. newInstance packs a test id
 * and a question position into the arguments, onCreate unpacks them, and onCreateDialog inflates
 * the layout and calls setupViews, which loads the questions through MySharePreferences and builds
 * every view in code inside a RelativeLayout. Each child is drawn as a WebView when its text
 * contains "src" and as a colored TextView otherwise. addAnswerLayout then appends an answer block
 * tagged "Answer_tag_" plus the child index, and the next child is placed below that block, so
 * children must be built in index order. Saved picks and typed answers come from the "MyPref"
 * SharedPreferences under keys built from testID, pos and the child index; a level-6 question
 * without children instead gets a toggle between the saved answer and the explanation.
 */
package com.telvadex.hsk.activity;

import android.app.Dialog;
import android.content.Context;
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
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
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
import org.jsoup.select.Elements;

/**
 * Dialog fragment that only displays results: every answer field it builds is made read-only or is
 * display-only, and the one value it reports back is the dismiss callback.
 */
public class AnswerWritingDialogFragment extends AppCompatDialogFragment {

	/**
	 * Chooses the callback in onDismiss. A value of 1 calls callBack.onDismiss and any other value
	 * calls callBack.onOk; the field starts at 1.
	 */
	int dismiss = 1;
	/**
	 * mainContent holds the question and all child blocks, stacked with RelativeLayout.BELOW rules
	 * that need every view to have an id. mainContent_2 only receives the level-6
	 * answer/explanation layout.
	 */
	RelativeLayout mainContent, mainContent_2;
	/**
	 * Filled by MySharePreferences.getTestWriting for testID; setupViews reads element pos, so pos
	 * must be a valid index into it.
	 */
	ArrayList<Question> listQuestions = new ArrayList<Question>();
	/**
	 * Children of the selected question, loaded by parent id. A child's index i is also the i used
	 * in the preference keys, in the "Answer_tag_" tags and in the id array built before each
	 * loop.
	 */
	ArrayList<Question> listChildQuestions = new ArrayList<Question>();
	/**
	 * Set only by newInstance, never restored from the arguments, so an instance created any other
	 * way has no callback.
	 */
	DialogCallBack callBack;
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";
	/**
	 * Key prefix for every preference read here ("TEST_" + testID + ...), and also the argument to
	 * the question loaders.
	 */
	private String testID;
	/**
	 * Index of the parent question in listQuestions and part of each answer key, such as
	 * TEST_<testID>_WRITE_QUESTION_<pos>_SELECT_<i>.
	 */
	private int pos;
	/**
	 * The parent question picked by pos; its id selects the children and, in the level-6 case, its
	 * Giai_thich is shown as the right answer.
	 */
	Question question;

	/**
	 * Two toggle buttons of the level-6 layout; touching one loads its text into answer_webview
	 * and highlights it.
	 */
	TextView user_answer, right_answer;
	/**
	 * Shared display for the level-6 toggle; both buttons reload this same WebView.
	 */
	MyWebview answer_webview;
	/**
	 * Tracks which text the level-6 WebView shows: 1 for the saved answer, 2 for the explanation.
	 * It starts at 1 because the first load shows the saved answer.
	 */
	int view_answer = 1;

	/**
	 * Builds the fragment with the test id in ARG_PARAM1 and the position in ARG_PARAM2. The
	 * callback is assigned straight to the field, because a DialogCallBack cannot travel in a
	 * Bundle.
	 */
	public static AnswerWritingDialogFragment newInstance(String param1,
			int param2, DialogCallBack back) {
		AnswerWritingDialogFragment fragment = new AnswerWritingDialogFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putInt(ARG_PARAM2, param2);
		fragment.setArguments(args);
		// The callback is kept only on this instance; if the system recreates the fragment through
		// the empty constructor, callBack is null, and onDismiss checks for that.
		fragment.callBack = back;

		return fragment;
	}

	/**
	 * The framework uses this public no-argument constructor when it recreates the fragment, which
	 * is why the state is passed through setArguments rather than through a constructor.
	 */
	public AnswerWritingDialogFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without arguments, testID stays null and pos stays 0, and setupViews still runs with
		// those values.
		if (getArguments() != null) {
			testID = getArguments().getString(ARG_PARAM1);
			pos = getArguments().getInt(ARG_PARAM2);
		}

	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflating with a null parent leaves the root's layout attributes unused; the AlertDialog
		// builder hosts the view through setView.
		View view = inflater.inflate(R.layout.answer_writing_dialog, null);

		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setView(view).create();

		// The animation style is written into the window attributes of the dialog that was just
		// created, before it is shown.
		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		// A transparent background draws only the inflated layout itself and not the default
		// dialog frame.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Every view is built here, before the dialog is returned, so the content is in place on
		// first display; setupViews depends on testID and pos having been read in onCreate.
		setupViews(view);

		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		// Runs after the base class handles the dismissal; the dismiss flag picks which callback
		// method fires.
		if (callBack != null) {
			if (dismiss == 1)
				callBack.onDismiss();
			else
				callBack.onOk();
		}
	}

	private void setupViews(View view) {
		ImageView closeIV = (ImageView) view.findViewById(R.id.close);
		// A touch listener rather than a click listener, so the icon can dim on press and dismiss
		// only when the finger lifts.
		closeIV.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				// Returning true on ACTION_DOWN claims the gesture, so the same view receives the
				// UP or CANCEL that follows.
				case MotionEvent.ACTION_DOWN:
					v.setAlpha(0.5f);
					return true;
				// Restores the alpha before dismiss(), which leads to onDismiss and the callback.
				case MotionEvent.ACTION_UP:
					v.setAlpha(1);
					dismiss();
					return true;
				// A cancelled gesture only restores the alpha and does not dismiss.
				case MotionEvent.ACTION_CANCEL:
					v.setAlpha(1);
					return false;
				}
				// Any other action, such as a move, is consumed without a change.
				return true;
			}
		});

		// Loads every question of the test into listQuestions; the next line indexes that list
		// with pos.
		MySharePreferences.getTestWriting(getActivity(), listQuestions, testID);
		question = listQuestions.get(pos);
		// Children are loaded by the parent question's id and drive every loop below; when there
		// are none, only the parent content (or the level-6 toggle) appears.
		MySharePreferences.getTestWritingChild(getActivity(),
				listChildQuestions, testID, question.getId());

		// Both containers come from the inflated layout; views are added to them in code with
		// generated ids.
		mainContent = (RelativeLayout) view.findViewById(R.id.main_content);
		mainContent_2 = (RelativeLayout) view.findViewById(R.id.main_content_2);
		String cau_hoi = question.getCau_hoi();
		// A null question text builds nothing, and only initQuestion runs.
		if (cau_hoi != null) {
			// Any text containing "src" is treated as HTML for a WebView. Plain text goes to a
			// TextView, and empty text means that only the children are shown.
			if (cau_hoi.contains("src")) {
				// question is webview
				final MyWebview myWebview = new MyWebview(getActivity());
				// The WebView gets a fixed height, so long question HTML scrolls inside it instead
				// of growing the dialog.
				LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
				// The division runs first: a 1920 px screen gives 1920 / 5 = 384, and 384 * 2 =
				// 768 px.
				params.height = (ScreenUlti.getScreenHeight(getActivity()) / 5) * 2;
				// The margins use whatever ScreenUlti.getPx returns for 10, the same conversion
				// used for the paddings below.
				params.leftMargin = (int) ScreenUlti.getPx(getActivity(), 10);
				params.rightMargin = (int) ScreenUlti.getPx(getActivity(), 10);
				myWebview.setLayoutParams(params);
				myWebview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
				myWebview.setBackgroundColor(Color.rgb(0xFF, 0xD4, 0x8F));
				myWebview.setScrollbarFadingEnabled(false);

				// Every WebView built in this class uses a default font size of 20.
				myWebview.getSettings().setDefaultFontSize(20);
				// After each page load, one redraw is scheduled 1000 ms later through
				// postInvalidateDelayed.
				myWebview.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);
						myWebview.postInvalidateDelayed(1000);
					}
				});
				// File access is switched on only when the HTML holds an img tag, and only then
				// are the image sources rewritten.
				if (cau_hoi.contains("img")) {
					// Jsoup parses the HTML only to list the img elements; the rewriting itself is
					// done with string replacement on cau_hoi.
					myWebview.getSettings().setAllowFileAccess(true);

					// get image
					Document doc = Jsoup.parse(cau_hoi);
					Elements img = doc.select("img");
					for (int i = 0; i < img.size(); i++) {
						// The src attribute exactly as Jsoup read it; the same value is used as
						// the search text in the replacements below.
						String name = img.get(i).attr("src");
						if (SongUtilities.checkAudio(name)) {
							name = "content://com.telvadex.hsk"
									+ Environment.getExternalStorageDirectory()
									+ "/HSKPractice/"
									+ name;
							// Pattern.quote makes the old src match literally, and both the
							// double-quoted and single-quoted attribute forms are rewritten. For
							// example, src="a.png" becomes src="<content path>a.png".
							cau_hoi = cau_hoi.replaceAll(
									Pattern.quote("src=\"" + img.get(i).attr("src")),
									"src=\"" + name).replaceAll(
											Pattern.quote("src='" + img.get(i).attr("src")),
											"src='" + name);
						} else {
							// Server case: src="a.png" becomes src="" + SERVER_URL +
							// "images/a.png", in either quote style.
							cau_hoi = cau_hoi.replaceAll(
									Pattern.quote("src=\"" + img.get(i).attr("src")),
									"src=\"" + AnalyticsApplication.SERVER_URL + "images/" + img.get(i).attr("src"))
									.replaceAll(
											Pattern.quote("src='" + img.get(i).attr("src")),
											"src='" + AnalyticsApplication.SERVER_URL + "images/" + img.get(i).attr("src"));
						}
						// Empty alt attributes are replaced with "my_image_" followed by the loop
						// index, in both quote styles.
						cau_hoi = cau_hoi.replaceAll(Pattern.quote("alt=\"\""),
								"alt=\"my_image_" + i + "\"").replaceAll(
										Pattern.quote("alt=''"),
										"alt='my_image_" + i + "'");

					}
				}
				// Wraps the fragment in a page with a transparent body and justified text. The CSS
				// caps images at 100% width, so they shrink to fit the WebView.
				String html = "<html><body style=\"background-color: transparent;\"><div align = \"justify\"><style>img{max-width: 100%; width:auto; height: auto;}</style>"
						+ cau_hoi + "</div></body></html>";

				// With a null base URL, every image path must be absolute, which is why the
				// sources were rewritten above; String.format only pads the page with a space on
				// each side.
				myWebview.loadDataWithBaseURL(null,
						String.format(" %s ", html),
						"text/html", "UTF-8", null);
				// View.generateViewId exists from API 17 (JELLY_BEAN_MR1) on, so older devices use
				// ViewUlti's generator. The id is needed because the first child is laid out BELOW
				// this view.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
					myWebview.setId(ViewUlti.generateViewId());
				else
					myWebview.setId(View.generateViewId());
				// The question WebView must be in mainContent before the children, whose BELOW
				// rules refer to its id.
				mainContent.addView(myWebview);

				// Padding for the plain-text child TextViews in this branch.
				int padding_ = (int) ScreenUlti.getPx(getActivity(), 10);

				// create answer TextView
				int[] child_id = new int[listChildQuestions.size()];
				// An id for every child is generated up front; each child's WebView or TextView
				// takes child_id[i] before it is added.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
					for (int i = 0; i < child_id.length; i++) {
						child_id[i] = ViewUlti.generateViewId();
					}
				else
					for (int i = 0; i < child_id.length; i++) {
						child_id[i] = View.generateViewId();
					}
				// Children are processed strictly in index order: child i > 0 is anchored below
				// the block tagged "Answer_tag_" + (i - 1), which the previous iteration's
				// addAnswerLayout added.
				for (int i = 0; i < listChildQuestions.size(); i++) {
					Question q = listChildQuestions.get(i);

					// Both views are created on every iteration, but only one gets an id and is
					// added, chosen by whether the child text contains "src". addAnswerLayout
					// repeats the same test to pick which one to anchor below.
					final WebView answer = new WebView(getActivity());
					final TextView answer_2 = new TextView(getActivity());

					// A child whose text contains "src" is shown as HTML in a WebView; any other
					// child becomes a TextView colored by checkAnswer.
					if (q.getCau_hoi().contains("src")) {
						// get answer layout
						LayoutParams params_ = new LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT);
						// The first child sits directly below the question WebView.
						if (i == 0) {
							params_.addRule(RelativeLayout.BELOW,
									myWebview.getId());
						} else {
							// Later children sit below the previous child's answer block. This
							// lookup finds a view only if addAnswerLayout added one, which it does
							// only for types 2, 5, 8, 11 and 14.
							params_.addRule(RelativeLayout.BELOW, mainContent
									.findViewWithTag("Answer_tag_" + (i - 1))
									.getId());
						}
						// The id must be set before addAnswerLayout runs, because the answer
						// block's BELOW rule uses w.getId().
						answer.setId(child_id[i]);
						answer.setLayoutParams(params_);
						answer.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
						answer.setBackgroundColor(Color.TRANSPARENT);

						answer.getSettings().setDefaultFontSize(20);
						answer.setWebViewClient(new WebViewClient() {
							@Override
							public void onPageFinished(WebView view, String url) {
								super.onPageFinished(view, url);
								answer.postInvalidateDelayed(1000);
							}
						});

						// Removes the p and div tags so the child's content has no block wrappers
						// of its own.
						cau_hoi = q.getCau_hoi()
								.replaceAll(Pattern.quote("<p>"), "")
								.replaceAll(Pattern.quote("</p>"), "")
								.replaceAll(Pattern.quote("<div>"), "")
								.replaceAll(Pattern.quote("</div>"), "");
						// The number and the content are split by a line break; for example, Stt 3
						// and "<p>Hi</p>" give "3. <br/>Hi".
						cau_hoi = q.getStt() + ". <br/>" + cau_hoi;
						// Applies the same image src and alt rewriting as the parent question, but
						// to this child's HTML.
						if (cau_hoi.contains("img")) {
							answer.getSettings().setAllowFileAccess(true);

							// get image
							Document doc = Jsoup.parse(cau_hoi);
							Elements img = doc.select("img");
							for (int j = 0; j < img.size(); j++) {
								String name = img.get(j).attr("src");
								if (SongUtilities.checkAudio(name)) {
									name = "content://com.telvadex.hsk"
											+ Environment
													.getExternalStorageDirectory()
											+ "/HSKPractice/"
											+ name;
									cau_hoi = cau_hoi.replaceAll(
											Pattern.quote("src=\""
													+ img.get(j).attr("src")),
											"src=\"" + name).replaceAll(
											Pattern.quote("src='"
													+ img.get(j).attr("src")),
											"src='" + name);
								} else {
									cau_hoi = cau_hoi.replaceAll(
											Pattern.quote("src=\""
													+ img.get(j).attr("src")),
											"src=\""
													+ AnalyticsApplication.SERVER_URL + "images/"
													+ img.get(j).attr("src"))
											.replaceAll(
													Pattern.quote("src='"
															+ img.get(j).attr(
																	"src")),
													"src='"
															+ AnalyticsApplication.SERVER_URL + "images/"
															+ img.get(j).attr(
																	"src"));
								}
								cau_hoi = cau_hoi.replaceAll(
										Pattern.quote("alt=\"\""), "alt=\"my_image_"
												+ j + "\"").replaceAll(
										Pattern.quote("alt=''"), "alt='my_image_"
												+ j + "'");

							}
						}
						// Reuses the same page wrapper as the question WebView, with the child's
						// HTML in place of the question.
						html = "<html><body style=\"background-color: transparent;\"><div align = \"justify\"><style>img{max-width: 100%; width:auto; height: auto;}</style>"
								+ cau_hoi + "</div></body></html>";

						answer.loadDataWithBaseURL(null,
								String.format(" %s ", html),
								"text/html", "UTF-8", null);

						// Added before addAnswerLayout, so the answer block that follows can
						// anchor below this view by id.
						mainContent.addView(answer);
					} else {
						// get answer layout
						LayoutParams params_ = new LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT);
						// The id is set before the rule below, but both come before the view is
						// added and before addAnswerLayout reads t.getId().
						answer_2.setId(child_id[i]);
						if (i == 0) {
							params_.addRule(RelativeLayout.BELOW,
									myWebview.getId());
						} else {
							params_.addRule(RelativeLayout.BELOW, mainContent
									.findViewWithTag("Answer_tag_" + (i - 1))
									.getId());
						}
						answer_2.setLayoutParams(params_);
						// The whole child TextView is colored Color.rgb(76, 175, 80) when
						// checkAnswer returns 1 and Color.rgb(244, 67, 54) otherwise, including
						// for types that checkAnswer does not handle.
						if (checkAnswer(q, i) == 1) {
							answer_2.setTextColor(Color.rgb(76, 175, 80));
						} else {
							answer_2.setTextColor(Color.rgb(244, 67, 54));
						}
						answer_2.setPadding(padding_, padding_, padding_,
								padding_);
						// Tags are stripped here too, so the number and the text stay on one line
						// in the TextView.
						cau_hoi = q.getCau_hoi()
								.replaceAll(Pattern.quote("<p>"), "")
								.replaceAll(Pattern.quote("</p>"), "")
								.replaceAll(Pattern.quote("<div>"), "")
								.replaceAll(Pattern.quote("</div>"), "");
						// For example, Stt 2 and "<div>Go</div>" give "2. Go", which Html.fromHtml
						// then renders.
						cau_hoi = q.getStt() + ". " + cau_hoi;
						// Html.fromHtml renders any inline markup left in the child text, such as
						// bold tags, inside the TextView.
						answer_2.setText(Html.fromHtml(cau_hoi));
						mainContent.addView(answer_2);
					}
					// Appends the answer block for child i, anchored below whichever of answer or
					// answer_2 was just added, and tags it so that child i + 1 can anchor below
					// it.
					addAnswerLayout(q, getActivity().getLayoutInflater(),
							answer, answer_2, i);
				}
			} else {
				// Plain question text: it becomes a TextView, unless this is the special level-6
				// case below.
				if (!cau_hoi.equals("")) {
					// question is string
					TextView question_2 = new TextView(getActivity());
					// A single MATCH_PARENT by WRAP_CONTENT params object, used by question_2 and
					// also reused for the level-6 layout.
					LayoutParams params = new LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					question_2.setLayoutParams(params);
					// The id is needed because the first child in the else branch below is
					// anchored under question_2.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
						question_2.setId(ViewUlti.generateViewId());
					else
						question_2.setId(View.generateViewId());
					question_2.setTextColor(Color.BLACK);
					int padding = (int) ScreenUlti.getPx(getActivity(), 10);
					question_2.setPadding(padding, padding, padding, padding);
					// Html.fromHtml renders the plain question text, so inline markup in it is
					// shown as formatted text.
					question_2.setText(Html.fromHtml(cau_hoi));

					// Only a question with no children whose test level is 6 gets the
					// answer/explanation toggle; every other plain question lists its children.
					if (listChildQuestions.isEmpty()
							&& MySharePreferences.getLevelOfTest(getActivity(),
									testID) == 6) {
						// The shared static preferences field is reassigned before reading, as
						// addAnswerLayout and checkAnswer also do.
						MySharePreferences.preferences = getActivity().getSharedPreferences(
								"MyPref", Context.MODE_PRIVATE);
						// The saved answer for this case is keyed by test only, not by pos. When
						// nothing is stored, the default empty string gives an empty page.
						final String user_ans = MySharePreferences.preferences.getString(
								"TEST_" + testID
										+ "_ANSWER_TEXTAREA_SPECIAL", "");
						// The "right answer" side of the toggle is the parent question's
						// Giai_thich rather than its Dap_an.
						final String right_ans = question.getGiai_thich();

						// The toggle layout goes into mainContent_2, not mainContent, so it is not
						// part of the child stacking.
						RelativeLayout layout = (RelativeLayout) getActivity()
								.getLayoutInflater().inflate(
										R.layout.answer_textarea_time_pattern,
										null);
						layout.setLayoutParams(params);
						mainContent_2.addView(layout);

						// The ids button_1, button_2 and text_paragraph come from
						// answer_textarea_time_pattern; the code expects button_1 to be the
						// saved-answer button.
						user_answer = (TextView) layout
								.findViewById(R.id.button_1);
						right_answer = (TextView) layout
								.findViewById(R.id.button_2);
						answer_webview = (MyWebview) layout
								.findViewById(R.id.text_paragraph);

						// The horizontal scrollbar is turned off, so wide content is not scrolled
						// sideways.
						answer_webview
								.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
						answer_webview.setBackgroundColor(Color.TRANSPARENT);
						answer_webview.setHorizontalScrollBarEnabled(false);

						answer_webview.getSettings().setDefaultFontSize(20);
						answer_webview.setWebViewClient(new WebViewClient() {
							@Override
							public void onPageFinished(WebView view, String url) {
								super.onPageFinished(view, url);
								answer_webview.postInvalidateDelayed(1000);
							}
						});

						// The first load shows the saved answer, which matches the starting
						// view_answer of 1.
						String html = "<html><body style=\"background-color: transparent;\"><div align = \"justify\"><style>img{max-width: 100%; width:auto; height: auto;}</style>"
								+ user_ans + "</div></body></html>";

						// Same loading pattern as the other WebViews: a null base URL and a space
						// on each side of the page.
						answer_webview.loadDataWithBaseURL(null,
								String.format(" %s ", html),
								"text/html", "UTF-8", null);

						// This button switches the shared WebView back to the saved answer.
						user_answer.setOnTouchListener(new View.OnTouchListener() {

							@Override
							public boolean onTouch(View v, MotionEvent event) {
								// While the saved answer is already on screen, touches are passed
								// on unconsumed and nothing reloads.
								if (view_answer == 1) {
									return false;
								}
								switch (event.getAction()) {
								case MotionEvent.ACTION_DOWN:
									v.setAlpha(0.5f);
									return true;
								// The switch happens on finger-up, after the alpha from
								// ACTION_DOWN is restored.
								case MotionEvent.ACTION_UP:
									v.setAlpha(1);

									// Rebuilds the same wrapper page around user_ans that was used
									// for the first load.
									String html = "<html><body style=\"background-color: transparent;\"><div align = \"justify\"><style>img{max-width: 100%; width:auto; height: auto;}</style>"
											+ user_ans
											+ "</div></body></html>";
									// The cache and history are cleared before the new content is
									// loaded into the same WebView.
									answer_webview.clearCache(true);
									answer_webview.clearHistory();
									answer_webview
											.loadDataWithBaseURL(
													null,
													String.format(" %s ", html),
													"text/html", "UTF-8", null);
									// The flag is updated first, then the pressed button is
									// highlighted with white text on Color.rgb(249, 166, 26) and
									// the other button reset to black on white.
									view_answer = 1;
									user_answer.setTextColor(Color.WHITE);
									user_answer
											.setBackgroundColor(Color.rgb(249,
													166, 26));
									right_answer.setTextColor(Color.BLACK);
									right_answer.setBackgroundColor(Color.WHITE);
									return true;
								case MotionEvent.ACTION_CANCEL:
									v.setAlpha(1);
									return false;
								}
								return true;
							}
						});

						// Mirror of the saved-answer button: it loads right_ans and sets
						// view_answer to 2.
						right_answer.setOnTouchListener(new View.OnTouchListener() {

							@Override
							public boolean onTouch(View v, MotionEvent event) {
								// Ignores touches while the explanation is already shown, so
								// repeated taps do not reload it.
								if (view_answer == 2) {
									return false;
								}
								switch (event.getAction()) {
								case MotionEvent.ACTION_DOWN:
									v.setAlpha(0.5f);
									return true;
								case MotionEvent.ACTION_UP:
									v.setAlpha(1);

									String html = "<html><body style=\"background-color: transparent;\"><div align = \"justify\"><style>img{max-width: 100%; width:auto; height: auto;}</style>"
											+ right_ans
											+ "</div></body></html>";
									answer_webview.clearCache(true);
									answer_webview.clearHistory();
									answer_webview
											.loadDataWithBaseURL(
													null,
													String.format(" %s ", html),
													"text/html", "UTF-8", null);
									// Hands the active state to this button; the next tap on the
									// saved-answer button passes its view_answer == 2 check and
									// reloads.
									view_answer = 2;
									right_answer.setTextColor(Color.WHITE);
									right_answer.setBackgroundColor(Color.rgb(
											249, 166, 26));
									user_answer.setTextColor(Color.BLACK);
									user_answer.setBackgroundColor(Color.WHITE);
									return true;
								case MotionEvent.ACTION_CANCEL:
									v.setAlpha(1);
									return false;
								}
								return true;
							}
						});
					} else {
						// Here the question TextView is added first, so its id can anchor the
						// first child.
						mainContent.addView(question_2);

						// create answer TextView
						int[] child_id = new int[listChildQuestions.size()];
						// The same up-front id generation and per-child loop as the WebView
						// branch, but anchored to question_2.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
							for (int i = 0; i < child_id.length; i++) {
								child_id[i] = ViewUlti.generateViewId();
							}
						else
							for (int i = 0; i < child_id.length; i++) {
								child_id[i] = View.generateViewId();
							}
						// Index order again matters, because each later child looks up the
						// previous child's "Answer_tag_" block.
						for (int i = 0; i < listChildQuestions.size(); i++) {
							Question q = listChildQuestions.get(i);

							final WebView answer = new WebView(getActivity());
							final TextView answer_2 = new TextView(getActivity());

							// Same choice as above: a WebView for child text containing "src", a
							// colored TextView otherwise.
							if (q.getCau_hoi().contains("src")) {
								// get answer layout
								LayoutParams params_ = new LayoutParams(
										LayoutParams.MATCH_PARENT,
										LayoutParams.WRAP_CONTENT);
								// The first child sits below the plain-text question.
								if (i == 0) {
									params_.addRule(RelativeLayout.BELOW,
											question_2.getId());
								} else {
									// Depends on the previous iteration's addAnswerLayout having
									// added a tagged block.
									params_.addRule(
											RelativeLayout.BELOW,
											mainContent.findViewWithTag(
													"Answer_tag_" + (i - 1))
													.getId());
								}
								answer.setId(child_id[i]);
								answer.setLayoutParams(params_);
								answer.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
								answer.setBackgroundColor(Color.TRANSPARENT);

								answer.getSettings().setDefaultFontSize(20);
								answer.setWebViewClient(new WebViewClient() {
									@Override
									public void onPageFinished(WebView view,
											String url) {
										super.onPageFinished(view, url);
										answer.postInvalidateDelayed(1000);
									}
								});

								cau_hoi = q.getCau_hoi()
										.replaceAll(Pattern.quote("<p>"), "")
										.replaceAll(Pattern.quote("</p>"), "")
										.replaceAll(Pattern.quote("<div>"), "")
										.replaceAll(Pattern.quote("</div>"), "");
								// Same numbering as the other WebView children: Stt, ". ", a line
								// break, then the stripped HTML.
								cau_hoi = q.getStt() + ". <br/>" + cau_hoi;

								if (cau_hoi.contains("img")) {
									answer.getSettings().setAllowFileAccess(
											true);

									// get image
									Document doc = Jsoup.parse(cau_hoi);
									Elements img = doc.select("img");
									for (int j = 0; j < img.size(); j++) {
										String name = img.get(j).attr("src");
										if (SongUtilities.checkAudio(name)) {
											name = "content://com.telvadex.hsk"
													+ Environment
															.getExternalStorageDirectory()
													+ "/HSKPractice/"
													+ name;
											cau_hoi = cau_hoi.replaceAll(
													Pattern.quote("src=\""
															+ img.get(j).attr(
																	"src")),
													"src=\"" + name).replaceAll(
													Pattern.quote("src='"
															+ img.get(j).attr(
																	"src")),
													"src='" + name);
										} else {
											cau_hoi = cau_hoi.replaceAll(
													Pattern.quote("src=\""
															+ img.get(j).attr(
																	"src")),
													"src=\""
															+ AnalyticsApplication.SERVER_URL + "images/"
															+ img.get(j).attr(
																	"src"))
													.replaceAll(
															Pattern.quote("src='"
																	+ img.get(j)
																			.attr("src")),
															"src='"
																	+ AnalyticsApplication.SERVER_URL + "images/"
																	+ img.get(j)
																			.attr("src"));
										}
										cau_hoi = cau_hoi.replaceAll(Pattern
												.quote("alt=\"\""),
												"alt=\"my_image_" + j + "\"")
												.replaceAll(
														Pattern.quote("alt=''"),
														"alt='my_image_" + j
																+ "'");

									}
								}
								String html = "<html><body style=\"background-color: transparent;\"><div align = \"justify\"><style>img{max-width: 100%; width:auto; height: auto;}</style>"
										+ cau_hoi + "</div></body></html>";

								answer.loadDataWithBaseURL(
										null,
										String.format(" %s ", html),
										"text/html", "UTF-8", null);
								// Added before addAnswerLayout, which anchors the block below it
								// by id.
								mainContent.addView(answer);
							} else {
								// get answer layout
								LayoutParams params_ = new LayoutParams(
										LayoutParams.MATCH_PARENT,
										LayoutParams.WRAP_CONTENT);
								answer_2.setId(child_id[i]);
								// The first child goes below question_2; later ones go below the
								// previous answer block.
								if (i == 0) {
									params_.addRule(RelativeLayout.BELOW,
											question_2.getId());
								} else {
									params_.addRule(
											RelativeLayout.BELOW,
											mainContent.findViewWithTag(
													"Answer_tag_" + (i - 1))
													.getId());
								}
								answer_2.setLayoutParams(params_);
								// Colored by checkAnswer, with the same two colors as the TextView
								// children in the WebView branch.
								if (checkAnswer(q, i) == 1) {
									answer_2.setTextColor(Color.rgb(76, 175,
											80));
								} else {
									answer_2.setTextColor(Color.rgb(244, 67, 54));
								}
								answer_2.setPadding(padding, padding,
										padding, padding);
								cau_hoi = q.getCau_hoi()
										.replaceAll(Pattern.quote("<p>"), "")
										.replaceAll(Pattern.quote("</p>"), "")
										.replaceAll(Pattern.quote("<div>"), "")
										.replaceAll(Pattern.quote("</div>"), "");
								cau_hoi = q.getStt() + ". " + cau_hoi;
								answer_2.setText(Html.fromHtml(cau_hoi));
								mainContent.addView(answer_2);
							}
							// Adds and tags the answer block for this child, which the next
							// iteration looks up.
							addAnswerLayout(q, getActivity()
									.getLayoutInflater(), answer, answer_2, i);
						}
					}
				} else {
					// Empty question text: only the children are shown, starting at the top of
					// mainContent.
					int padding_ = (int) ScreenUlti.getPx(getActivity(), 10);

					// create answer TextView
					int[] child_id = new int[listChildQuestions.size()];
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
						for (int i = 0; i < child_id.length; i++) {
							child_id[i] = ViewUlti.generateViewId();
						}
					else
						for (int i = 0; i < child_id.length; i++) {
							child_id[i] = View.generateViewId();
						}
					// Same per-child loop, but nothing is drawn above the first child.
					for (int i = 0; i < listChildQuestions.size(); i++) {
						Question q = listChildQuestions.get(i);

						final WebView answer = new WebView(getActivity());
						final TextView answer_2 = new TextView(getActivity());

						if (q.getCau_hoi().contains("src")) {
							// get answer layout
							LayoutParams params = new LayoutParams(
									LayoutParams.MATCH_PARENT,
									LayoutParams.WRAP_CONTENT);
							// With no question view, child 0 gets no BELOW rule and sits at the
							// top of the RelativeLayout; later children chain as before.
							if (i != 0) {
								params.addRule(RelativeLayout.BELOW,
										mainContent.findViewWithTag(
												"Answer_tag_" + (i - 1))
												.getId());
							}
							answer.setId(child_id[i]);
							answer.setLayoutParams(params);
							answer.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
							answer.setBackgroundColor(Color.TRANSPARENT);

							answer.getSettings().setDefaultFontSize(20);
							answer.setWebViewClient(new WebViewClient() {
								@Override
								public void onPageFinished(WebView view,
										String url) {
									super.onPageFinished(view, url);
									answer.postInvalidateDelayed(1000);
								}
							});

							cau_hoi = q.getCau_hoi()
									.replaceAll(Pattern.quote("<p>"), "")
									.replaceAll(Pattern.quote("</p>"), "")
									.replaceAll(Pattern.quote("<div>"), "")
									.replaceAll(Pattern.quote("</div>"), "");
							// Same numbering format and tag stripping as the other WebView
							// children.
							cau_hoi = q.getStt() + ". <br/>" + cau_hoi;

							if (cau_hoi.contains("img")) {
								answer.getSettings().setAllowFileAccess(true);

								// get image
								Document doc = Jsoup.parse(cau_hoi);
								Elements img = doc.select("img");
								for (int j = 0; j < img.size(); j++) {
									String name = img.get(j).attr("src");
									if (SongUtilities.checkAudio(name)) {
										name = "content://com.telvadex.hsk"
												+ Environment
														.getExternalStorageDirectory()
												+ "/HSKPractice/"
												+ name;
										cau_hoi = cau_hoi
												.replaceAll(
														Pattern.quote("src=\""
																+ img.get(j)
																		.attr("src")),
														"src=\"" + name)
												.replaceAll(
														Pattern.quote("src='"
																+ img.get(j)
																		.attr("src")),
														"src='" + name);
									} else {
										cau_hoi = cau_hoi
												.replaceAll(
														Pattern.quote("src=\""
																+ img.get(j)
																		.attr("src")),
														"src=\""
																+ AnalyticsApplication.SERVER_URL + "images/"
																+ img.get(j)
																		.attr("src"))
												.replaceAll(
														Pattern.quote("src='"
																+ img.get(j)
																		.attr("src")),
														"src='"
																+ AnalyticsApplication.SERVER_URL + "images/"
																+ img.get(j)
																		.attr("src"));
									}
									cau_hoi = cau_hoi.replaceAll(
											Pattern.quote("alt=\"\""),
											"alt=\"my_image_" + j + "\"")
											.replaceAll(Pattern.quote("alt=''"),
													"alt='my_image_" + j + "'");

								}
							}

							String html = "<html><body style=\"background-color: transparent;\"><div align = \"justify\"><style>img{max-width: 100%; width:auto; height: auto;}</style>"
									+ cau_hoi + "</div></body></html>";

							answer.loadDataWithBaseURL(null,
									String.format(" %s ", html),
									"text/html", "UTF-8", null);

							mainContent.addView(answer);
						} else {
							// get answer layout
							LayoutParams params = new LayoutParams(
									LayoutParams.MATCH_PARENT,
									LayoutParams.WRAP_CONTENT);
							answer_2.setId(child_id[i]);
							// Only children after the first are anchored; child 0 keeps default
							// placement.
							if (i != 0) {
								params.addRule(RelativeLayout.BELOW,
										mainContent.findViewWithTag(
												"Answer_tag_" + (i - 1))
												.getId());
							}
							answer_2.setLayoutParams(params);
							if (checkAnswer(q, i) == 1) {
								answer_2.setTextColor(Color.rgb(76, 175, 80));
							} else {
								answer_2.setTextColor(Color.rgb(244, 67, 54));
							}
							answer_2.setPadding(padding_, padding_, padding_,
									padding_);
							cau_hoi = q.getCau_hoi()
									.replaceAll(Pattern.quote("<p>"), "")
									.replaceAll(Pattern.quote("</p>"), "")
									.replaceAll(Pattern.quote("<div>"), "")
									.replaceAll(Pattern.quote("</div>"), "");
							cau_hoi = q.getStt() + ". " + cau_hoi;
							answer_2.setText(Html.fromHtml(cau_hoi));
							mainContent.addView(answer_2);
						}
						// Tags the block "Answer_tag_" + i so that child i + 1 can anchor below
						// it.
						addAnswerLayout(q,
								getActivity().getLayoutInflater(), answer,
								answer_2, i);
					}
				}
			}
		}
		// Runs after every branch, including when the question text is null.
		initQuestion();
	}

	public void initQuestion() {

	}

	/**
	 * Builds and adds child i's answer block for its question type, anchored below w when the
	 * child text contains "src" and below t otherwise, and tags it "Answer_tag_" + i. Returns the
	 * block's id only for the last child and 0 in every other case, including types it does not
	 * handle.
	 */
	public int addAnswerLayout(Question q, LayoutInflater inflater, WebView w,
			TextView t, int i) {
		// Refreshes the shared static preferences before any key is read.
		MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref",
				Context.MODE_PRIVATE);
		// Dang_cau_hoi must be a numeric string, or Integer.parseInt throws. Only 2, 5, 8, 11 and
		// 14 add a block; any other value adds nothing and no tag, so no later child can anchor
		// below this one.
		switch (Integer.parseInt(q.getDang_cau_hoi())) {
		// Two-choice block: the saved pick and Dap_an "A" or "B" are compared as 1 or 2.
		case 2: {
			// true false pattern
			View view_2 = inflater.inflate(R.layout.true_false_pattern, null);
			// The block needs an id of its own so its id can be returned, and the tag set below
			// lets the next child find it.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
				view_2.setId(ViewUlti.generateViewId());
			else
				view_2.setId(View.generateViewId());
			// The anchor follows the same "src" test as setupViews, so it points at the view that
			// was actually given an id and added.
			LayoutParams params_2 = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			if (q.getCau_hoi().contains("src")) {
				params_2.addRule(RelativeLayout.BELOW, w.getId());
			} else {
				params_2.addRule(RelativeLayout.BELOW, t.getId());
			}
			view_2.setLayoutParams(params_2);
			// This tag is what setupViews searches for when it places child i + 1.
			view_2.setTag("Answer_tag_" + i);
			ImageView dot_1_2 = (ImageView) view_2
					.findViewById(R.id.true_dot_image);
			ImageView dot_2_2 = (ImageView) view_2
					.findViewById(R.id.false_dot_image);
			// A missing selection reads as -1, which never equals 0, 1 or 2, so an unanswered
			// child shows only the right dot.
			int answer = MySharePreferences.preferences.getInt("TEST_" + testID
					+ "_WRITE_QUESTION_" + pos + "_SELECT_" + i, -1);
			// Dap_an values other than "A" or "B" leave right_answer at 0.
			int right_answer = 0;
			if (q.getDap_an().equals("A"))
				right_answer = 1;
			else if (q.getDap_an().equals("B"))
				right_answer = 2;
			// A correct pick fills only its own dot with dot_fill.
			if (answer == right_answer) {
				if (answer == 1)
					dot_1_2.setImageResource(R.drawable.dot_fill);
				else if (answer == 2)
					dot_2_2.setImageResource(R.drawable.dot_fill);
			} else {
				// A wrong pick shows the correct dot as dot_fill and the chosen dot as
				// dot_fill_red; for example, Dap_an "A" with a saved 2 marks true filled and false
				// red.
				if (right_answer == 1) {
					dot_1_2.setImageResource(R.drawable.dot_fill);
					if (answer == 2)
						dot_2_2.setImageResource(R.drawable.dot_fill_red);
				} else if (right_answer == 2) {
					dot_2_2.setImageResource(R.drawable.dot_fill);
					if (answer == 1)
						dot_1_2.setImageResource(R.drawable.dot_fill_red);
				}
			}
			// check if there's any explanation
			if (q.getGiai_thich() != null && !q.getGiai_thich().equals("")) {
				// Any image extension in Giai_thich, upper or lower case, sends the explanation to
				// the WebView; otherwise it goes into the text box as plain text.
				if (q.getGiai_thich().contains(".jpg")
						|| q.getGiai_thich().contains(".JPG")
						|| q.getGiai_thich().contains(".png")
						|| q.getGiai_thich().contains(".PNG")
						|| q.getGiai_thich().contains(".jpeg")
						|| q.getGiai_thich().contains(".JPEG")) {
					// webview
					WebView giai_thich = (WebView) view_2
							.findViewById(R.id.giai_thich_webview);
					// The explanation views start hidden in the inflated layout, and only the one
					// in use is made visible.
					giai_thich.setVisibility(View.VISIBLE);
					giai_thich
							.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
					giai_thich.setBackgroundColor(Color.TRANSPARENT);

					giai_thich.getSettings().setDefaultFontSize(20);
					final WebView giai_thich_wv = giai_thich;
					// Same delayed redraw after page load as the other WebViews.
					giai_thich.setWebViewClient(new WebViewClient() {
						@Override
						public void onPageFinished(WebView view, String url) {
							super.onPageFinished(view, url);
							giai_thich_wv.postInvalidateDelayed(1000);
						}
					});
					// The explanation is processed line by line: a line with an image extension
					// becomes an img tag, and every other line is kept as it is.
					String[] line = q.getGiai_thich().split(
							Pattern.quote("\n"));
					String git_string = "";
					// Lines are joined with <br/>, with none after the last; for example,
					// "See\nfig.png" becomes "See<br/><img src='...images/fig.png'/>" when
					// checkAudio is false.
					for (int x = 0; x < line.length; x++) {
						if (line[x].contains(".jpg")
								|| line[x].contains(".JPG")
								|| line[x].contains(".png")
								|| line[x].contains(".PNG")
								|| line[x].contains(".jpeg")
								|| line[x].contains(".JPEG")) {
							if (SongUtilities.checkAudio(line[x])) {
								git_string += ("<img src='" + "content://com.telvadex.hsk"
										+ Environment
												.getExternalStorageDirectory()
										+ "/HSKPractice/" + line[x] + "'/>");
							} else {
								git_string += ("<img src='" + AnalyticsApplication.SERVER_URL + "images/"
										+ line[x] + "'/>");
							}
						} else {
							git_string += (line[x]);
						}
						// The check keeps a trailing <br/> off the last line.
						if (x < line.length - 1) {
							git_string += ("<br/>");
						}
					}
					// Uses the same wrapper, so explanation images are scaled to the view's width.
					String html = "<html><body style=\"background-color: transparent;\"><div align = \"justify\"><style>img{max-width: 100%; width:auto; height: auto;}</style>"
							+ git_string + "</div></body></html>";

					giai_thich.loadDataWithBaseURL(null,
							String.format(" %s ", html),
							"text/html", "UTF-8", null);
				} else {
					// textbox
					EditText textbox = (EditText) view_2
							.findViewById(R.id.giai_thich_textbox);
					// The text-box path shows Giai_thich unchanged, with no HTML rendering.
					textbox.setVisibility(View.VISIBLE);
					textbox.setText(q.getGiai_thich());
				}
			}

			// The block is added after all of its content is set; the next child's BELOW rule
			// finds it by its tag.
			mainContent.addView(view_2);
			// Only the last child returns an id; every other call falls through to return 0.
			if (i == listChildQuestions.size() - 1)
				return view_2.getId();
			break;
		}
		// Three-choice block in two variants, chosen by whether answer_a names an image file.
		case 5: {
			// ABC pattern
			View view_3;
			// Only answer_a decides the variant; in the image layout, B and C are also always
			// wrapped in img tags.
			if (q.getAnswer_a().contains(".jpg")
					|| q.getAnswer_a().contains(".JPG")
					|| q.getAnswer_a().contains(".png")
					|| q.getAnswer_a().contains(".PNG")
					|| q.getAnswer_a().contains(".jpeg")
					|| q.getAnswer_a().contains(".JPEG")) {
				// The image variant shows each option in its own WebView in place of a TextView.
				view_3 = inflater.inflate(R.layout.select_image_abc_pattern,
						null);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
					view_3.setId(ViewUlti.generateViewId());
				else
					view_3.setId(View.generateViewId());
				LayoutParams params_3 = new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				if (q.getCau_hoi().contains("src")) {
					params_3.addRule(RelativeLayout.BELOW, w.getId());
				} else {
					params_3.addRule(RelativeLayout.BELOW, t.getId());
				}
				view_3.setLayoutParams(params_3);
				// Tagged like every other block, so the next child can anchor below it.
				view_3.setTag("Answer_tag_" + i);
				final WebView answerA = (WebView) view_3
						.findViewById(R.id.answer_A);
				final WebView answerB = (WebView) view_3
						.findViewById(R.id.answer_B);
				final WebView answerC = (WebView) view_3
						.findViewById(R.id.answer_C);
				answerA.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
				answerB.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
				answerC.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
				answerA.setBackgroundColor(Color.TRANSPARENT);
				answerB.setBackgroundColor(Color.TRANSPARENT);
				answerC.setBackgroundColor(Color.TRANSPARENT);

				answerA.getSettings().setDefaultFontSize(20);
				answerB.getSettings().setDefaultFontSize(20);
				answerC.getSettings().setDefaultFontSize(20);
				// Each of the three WebViews gets its own client that redraws only itself after
				// its page loads.
				answerA.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);
						answerA.postInvalidateDelayed(1000);
					}
				});
				answerB.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);
						answerB.postInvalidateDelayed(1000);
					}
				});
				answerC.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);
						answerC.postInvalidateDelayed(1000);
					}
				});
				String answer_a = "";
				if (SongUtilities.checkAudio(q.getAnswer_a())) {
					answer_a = "content://com.telvadex.hsk"
							+ Environment.getExternalStorageDirectory()
							+ "/HSKPractice/" + q.getAnswer_a();
					answer_a = "<img src='" + answer_a +"'/>";
				} else
					answer_a = "<img src='" + AnalyticsApplication.SERVER_URL + "images/"
							+ q.getAnswer_a() + "'/>";

				String answer_b = "";
				if (SongUtilities.checkAudio(q.getAnswer_b())) {
					answer_b = "content://com.telvadex.hsk"
							+ Environment.getExternalStorageDirectory()
							+ "/HSKPractice/" + q.getAnswer_b();
					answer_b = "<img src='" + answer_b +"'/>";
				} else
					answer_b = "<img src='" + AnalyticsApplication.SERVER_URL + "images/"
							+ q.getAnswer_b() + "'/>";

				String answer_c = "";
				if (SongUtilities.checkAudio(q.getAnswer_c())) {
					answer_c = "content://com.telvadex.hsk"
							+ Environment.getExternalStorageDirectory()
							+ "/HSKPractice/" + q.getAnswer_c();
					answer_c = "<img src='" + answer_c +"'/>";
				} else
					answer_c = "<img src='" + AnalyticsApplication.SERVER_URL + "images/"
							+ q.getAnswer_c() + "'/>";
				
				// A bold letter goes in front of each option, so the image still shows its label.
				answer_a = "<b>A. </b>" + answer_a;
				answer_b = "<b>B. </b>" + answer_b;
				answer_c = "<b>C. </b>" + answer_c;
				
				// One page is loaded per option, each with the image-scaling wrapper.
				String html = "<html><body style=\"background-color: transparent;\"><div align = \"justify\"><style>img{max-width: 100%; width:auto; height: auto;}</style>"
						+ answer_a + "</div></body></html>";
				answerA.loadDataWithBaseURL(null,
						String.format(" %s ", html),
						"text/html", "UTF-8", null);

				html = "<html><body style=\"background-color: transparent;\"><div align = \"justify\"><style>img{max-width: 100%; width:auto; height: auto;}</style>"
						+ answer_b + "</div></body></html>";
				answerB.loadDataWithBaseURL(null,
						String.format(" %s ", html),
						"text/html", "UTF-8", null);

				html = "<html><body style=\"background-color: transparent;\"><div align = \"justify\"><style>img{max-width: 100%; width:auto; height: auto;}</style>"
						+ answer_c + "</div></body></html>";
				answerC.loadDataWithBaseURL(null,
						String.format(" %s ", html),
						"text/html", "UTF-8", null);
				
				// The dots are the only marking in the image variant; no text colors are changed.
				ImageView image1, image2, image3;
				image1 = (ImageView) view_3
						.findViewById(R.id.answer_A_dot_image);
				image2 = (ImageView) view_3
						.findViewById(R.id.answer_B_dot_image);
				image3 = (ImageView) view_3
						.findViewById(R.id.answer_C_dot_image);
				// This branch reads the selection under the "_WRITE_QUESTION_" key, as the text
				// branch below and checkAnswer do.
				int answer = MySharePreferences.preferences.getInt("TEST_" + testID
						+ "_WRITE_QUESTION_" + pos + "_SELECT_" + i, -1);
				// Dap_an "A", "B" or "C" maps to 1, 2 or 3; anything else leaves 0, which matches
				// no saved pick of 1 to 3.
				int right_answer = 0;
				if (q.getDap_an().equals("A"))
					right_answer = 1;
				else if (q.getDap_an().equals("B"))
					right_answer = 2;
				else if (q.getDap_an().equals("C"))
					right_answer = 3;

				// A correct pick gets a filled dot only; for example, Dap_an "C" with a saved 1
				// fills dot 3 and marks dot 1 red.
				if (answer == right_answer) {
					if (answer == 1)
						image1.setImageResource(R.drawable.dot_fill);
					else if (answer == 2)
						image2.setImageResource(R.drawable.dot_fill);
					else if (answer == 3)
						image3.setImageResource(R.drawable.dot_fill);
				} else {
					// When the pick is wrong or missing, the correct option is always filled, and
					// a wrong pick is also marked red.
					if (right_answer == 1) {
						image1.setImageResource(R.drawable.dot_fill);
						if (answer == 2) {
							image2.setImageResource(R.drawable.dot_fill_red);
						} else if (answer == 3) {
							image3.setImageResource(R.drawable.dot_fill_red);
						}
					} else if (right_answer == 2) {
						image2.setImageResource(R.drawable.dot_fill);
						if (answer == 1) {
							image1.setImageResource(R.drawable.dot_fill_red);
						} else if (answer == 3) {
							image3.setImageResource(R.drawable.dot_fill_red);
						}
					} else if (right_answer == 3) {
						image3.setImageResource(R.drawable.dot_fill);
						if (answer == 1) {
							image1.setImageResource(R.drawable.dot_fill_red);
						} else if (answer == 2) {
							image2.setImageResource(R.drawable.dot_fill_red);
						}
					}
				}
				// check if there's any explanation
				if (q.getGiai_thich() != null && !q.getGiai_thich().equals("")) {
					// The explanation handling is the same as in the two-choice block: image lines
					// go to the WebView, and plain text goes to the text box.
					if (q.getGiai_thich().contains(".jpg")
							|| q.getGiai_thich().contains(".JPG")
							|| q.getGiai_thich().contains(".png")
							|| q.getGiai_thich().contains(".PNG")
							|| q.getGiai_thich().contains(".jpeg")
							|| q.getGiai_thich().contains(".JPEG")) {
						// webview
						WebView giai_thich = (WebView) view_3
								.findViewById(R.id.giai_thich_webview);
						giai_thich.setVisibility(View.VISIBLE);
						giai_thich
								.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
						giai_thich.setBackgroundColor(Color.TRANSPARENT);

						giai_thich.getSettings().setDefaultFontSize(20);
						final WebView giai_thich_wv = giai_thich;
						giai_thich
								.setWebViewClient(new WebViewClient() {
									@Override
									public void onPageFinished(WebView view,
											String url) {
										super.onPageFinished(view, url);
										giai_thich_wv.postInvalidateDelayed(1000);
									}
								});
						String[] line = q.getGiai_thich().split(
								Pattern.quote("\n"));
						String git_string = "";
						for (int x = 0; x < line.length; x++) {
							if (line[x].contains(".jpg")
									|| line[x].contains(".JPG")
									|| line[x].contains(".png")
									|| line[x].contains(".PNG")
									|| line[x].contains(".jpeg")
									|| line[x].contains(".JPEG")) {
								if (SongUtilities.checkAudio(line[x])) {
									git_string += ("<img src='" + "content://com.telvadex.hsk"
											+ Environment
													.getExternalStorageDirectory()
											+ "/HSKPractice/" + line[x] + "'/>");
								} else {
									git_string += ("<img src='" + AnalyticsApplication.SERVER_URL + "images/"
											+ line[x] + "'/>");
								}
							} else {
								git_string += (line[x]);
							}
							if (x < line.length - 1) {
								git_string += ("<br/>");
							}
						}
						html = "<html><body style=\"background-color: transparent;\"><div align = \"justify\"><style>img{max-width: 100%; width:auto; height: auto;}</style>"
								+ git_string + "</div></body></html>";

						giai_thich.loadDataWithBaseURL(null,
								String.format(" %s ", html),
								"text/html", "UTF-8", null);
					} else {
						// textbox
						EditText textbox = (EditText) view_3
								.findViewById(R.id.giai_thich_textbox);
						textbox.setVisibility(View.VISIBLE);
						textbox.setText(q.getGiai_thich());
					}
				}
			} else {
				// Text variant: the options are TextViews that are colored as well as dotted.
				view_3 = inflater.inflate(R.layout.select_abc_pattern, null);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
					view_3.setId(ViewUlti.generateViewId());
				else
					view_3.setId(View.generateViewId());
				LayoutParams params_3 = new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				if (q.getCau_hoi().contains("src")) {
					params_3.addRule(RelativeLayout.BELOW, w.getId());
				} else {
					params_3.addRule(RelativeLayout.BELOW, t.getId());
				}
				view_3.setLayoutParams(params_3);
				view_3.setTag("Answer_tag_" + i);
				TextView text_A = (TextView) view_3
						.findViewById(R.id.answer_A);
				TextView text_B = (TextView) view_3
						.findViewById(R.id.answer_B);
				TextView text_C = (TextView) view_3
						.findViewById(R.id.answer_C);
				// The letters are added in code, so the layout's TextViews receive only the raw
				// option text.
				text_A.setText("A. " + q.getAnswer_a());
				text_B.setText("B. " + q.getAnswer_b());
				text_C.setText("C. " + q.getAnswer_c());
				// When the child text contains "src", the option texts are hidden, leaving only
				// the dots.
				if (q.getCau_hoi().contains("src")) {
					text_A.setVisibility(View.GONE);
					text_B.setVisibility(View.GONE);
					text_C.setVisibility(View.GONE);
				}
				ImageView image1, image2, image3;
				image1 = (ImageView) view_3
						.findViewById(R.id.answer_A_dot_image);
				image2 = (ImageView) view_3
						.findViewById(R.id.answer_B_dot_image);
				image3 = (ImageView) view_3
						.findViewById(R.id.answer_C_dot_image);
				// Read under the same key format as the image variant and checkAnswer, so both
				// agree on the index i.
				int answer = MySharePreferences.preferences.getInt("TEST_" + testID
						+ "_WRITE_QUESTION_" + pos + "_SELECT_" + i, -1);
				int right_answer = 0;
				if (q.getDap_an().equals("A"))
					right_answer = 1;
				else if (q.getDap_an().equals("B"))
					right_answer = 2;
				else if (q.getDap_an().equals("C"))
					right_answer = 3;

				// A correct pick turns its text Color.rgb(76, 175, 80) and fills its dot.
				if (answer == right_answer) {
					if (answer == 1) {
						text_A.setTextColor(Color.rgb(76, 175, 80));
						image1.setImageResource(R.drawable.dot_fill);
					} else if (answer == 2) {
						text_B.setTextColor(Color.rgb(76, 175, 80));
						image2.setImageResource(R.drawable.dot_fill);
					} else if (answer == 3) {
						text_C.setTextColor(Color.rgb(76, 175, 80));
						image3.setImageResource(R.drawable.dot_fill);
					}
				} else {
					// A wrong pick turns the correct option Color.rgb(76, 175, 80) with dot_fill
					// and the chosen option Color.rgb(244, 67, 54) with dot_fill_red.
					if (right_answer == 1) {
						text_A.setTextColor(Color.rgb(76, 175, 80));
						image1.setImageResource(R.drawable.dot_fill);
						if (answer == 2) {
							text_B.setTextColor(Color.rgb(244, 67, 54));
							image2.setImageResource(R.drawable.dot_fill_red);
						} else if (answer == 3) {
							text_C.setTextColor(Color.rgb(244, 67, 54));
							image3.setImageResource(R.drawable.dot_fill_red);
						}
					} else if (right_answer == 2) {
						text_B.setTextColor(Color.rgb(76, 175, 80));
						image2.setImageResource(R.drawable.dot_fill);
						if (answer == 1) {
							text_A.setTextColor(Color.rgb(244, 67, 54));
							image1.setImageResource(R.drawable.dot_fill_red);
						} else if (answer == 3) {
							text_C.setTextColor(Color.rgb(244, 67, 54));
							image3.setImageResource(R.drawable.dot_fill_red);
						}
					} else if (right_answer == 3) {
						text_C.setTextColor(Color.rgb(76, 175, 80));
						image3.setImageResource(R.drawable.dot_fill);
						if (answer == 1) {
							text_A.setTextColor(Color.rgb(244, 67, 54));
							image1.setImageResource(R.drawable.dot_fill_red);
						} else if (answer == 2) {
							text_B.setTextColor(Color.rgb(244, 67, 54));
							image2.setImageResource(R.drawable.dot_fill_red);
						}
					}
				}
				// check if there's any explanation
				if (q.getGiai_thich() != null && !q.getGiai_thich().equals("")) {
					// Explanation handling is the same as in the other choice blocks.
					if (q.getGiai_thich().contains(".jpg")
							|| q.getGiai_thich().contains(".JPG")
							|| q.getGiai_thich().contains(".png")
							|| q.getGiai_thich().contains(".PNG")
							|| q.getGiai_thich().contains(".jpeg")
							|| q.getGiai_thich().contains(".JPEG")) {
						// webview
						WebView giai_thich = (WebView) view_3
								.findViewById(R.id.giai_thich_webview);
						giai_thich.setVisibility(View.VISIBLE);
						giai_thich
								.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
						giai_thich.setBackgroundColor(Color.TRANSPARENT);

						giai_thich.getSettings().setDefaultFontSize(20);
						final WebView giai_thich_wv = giai_thich;
						giai_thich
								.setWebViewClient(new WebViewClient() {
									@Override
									public void onPageFinished(WebView view,
											String url) {
										super.onPageFinished(view, url);
										giai_thich_wv.postInvalidateDelayed(1000);
									}
								});
						String[] line = q.getGiai_thich().split(
								Pattern.quote("\n"));
						String git_string = "";
						for (int x = 0; x < line.length; x++) {
							if (line[x].contains(".jpg")
									|| line[x].contains(".JPG")
									|| line[x].contains(".png")
									|| line[x].contains(".PNG")
									|| line[x].contains(".jpeg")
									|| line[x].contains(".JPEG")) {
								if (SongUtilities.checkAudio(line[x])) {
									git_string += ("<img src='" + "content://com.telvadex.hsk"
											+ Environment
													.getExternalStorageDirectory()
											+ "/HSKPractice/" + line[x] + "'/>");
								} else {
									git_string += ("<img src='" + AnalyticsApplication.SERVER_URL + "images/"
											+ line[x] + "'/>");
								}
							} else {
								git_string += (line[x]);
							}
							if (x < line.length - 1) {
								git_string += ("<br/>");
							}
						}
						String html = "<html><body style=\"background-color: transparent;\"><div align = \"justify\"><style>img{max-width: 100%; width:auto; height: auto;}</style>"
								+ git_string + "</div></body></html>";

						giai_thich.loadDataWithBaseURL(null,
								String.format(" %s ", html),
								"text/html", "UTF-8", null);
					} else {
						// textbox
						EditText textbox = (EditText) view_3
								.findViewById(R.id.giai_thich_textbox);
						textbox.setVisibility(View.VISIBLE);
						textbox.setText(q.getGiai_thich());
					}
				}
			}
			// Both variants are added here, after their branch has set up the block's content, id,
			// params and tag.
			mainContent.addView(view_3);
			if (i == listChildQuestions.size() - 1)
				return view_3.getId();
			break;
		}
		// Four-choice block, always text-based: Dap_an "A" to "D" maps to 1 to 4.
		case 8: {
			// ABCD pattern
			View view_4 = inflater.inflate(
					R.layout.select_abcd_pattern, null);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
				view_4.setId(ViewUlti.generateViewId());
			else
				view_4.setId(View.generateViewId());
			LayoutParams params_4 = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			if (q.getCau_hoi().contains("src")) {
				params_4.addRule(RelativeLayout.BELOW, w.getId());
			} else {
				params_4.addRule(RelativeLayout.BELOW, t.getId());
			}
			view_4.setLayoutParams(params_4);
			// The tag is what the next child's BELOW rule looks up.
			view_4.setTag("Answer_tag_" + i);
			TextView text_1_4 = (TextView) view_4
					.findViewById(R.id.answer_A);
			TextView text_2_4 = (TextView) view_4
					.findViewById(R.id.answer_B);
			TextView text_3_4 = (TextView) view_4
					.findViewById(R.id.answer_C);
			TextView text_4 = (TextView) view_4
					.findViewById(R.id.answer_D);
			// The letter prefixes are added here, as in the three-choice text variant.
			text_1_4.setText("A. " + q.getAnswer_a());
			text_2_4.setText("B. " + q.getAnswer_b());
			text_3_4.setText("C. " + q.getAnswer_c());
			text_4.setText("D. " + q.getAnswer_d());
			ImageView dot_1 = (ImageView) view_4
					.findViewById(R.id.answer_A_dot_image);
			ImageView dot_2 = (ImageView) view_4
					.findViewById(R.id.answer_B_dot_image);
			ImageView dot_3 = (ImageView) view_4
					.findViewById(R.id.answer_C_dot_image);
			ImageView dot_4 = (ImageView) view_4
					.findViewById(R.id.answer_D_dot_image);
			// A missing pick reads as -1 and leaves only the correct option marked.
			int answer = MySharePreferences.preferences
					.getInt("TEST_" + testID + "_WRITE_QUESTION_" + pos
							+ "_SELECT_" + i, -1);
			// An unrecognized Dap_an leaves 0, so no option is marked as correct.
			int right_answer = 0;
			if (q.getDap_an().equals("A"))
				right_answer = 1;
			else if (q.getDap_an().equals("B"))
				right_answer = 2;
			else if (q.getDap_an().equals("C"))
				right_answer = 3;
			else if (q.getDap_an().equals("D"))
				right_answer = 4;

			// The same coloring rule as the three-choice text variant, extended to the fourth
			// option.
			if (answer == right_answer) {
				if (answer == 1) {
					text_1_4.setTextColor(Color.rgb(76, 175, 80));
					dot_1.setImageResource(R.drawable.dot_fill);
				} else if (answer == 2) {
					text_2_4.setTextColor(Color.rgb(76, 175, 80));
					dot_2.setImageResource(R.drawable.dot_fill);
				} else if (answer == 3) {
					text_3_4.setTextColor(Color.rgb(76, 175, 80));
					dot_3.setImageResource(R.drawable.dot_fill);
				} else if (answer == 4) {
					text_4.setTextColor(Color.rgb(76, 175, 80));
					dot_4.setImageResource(R.drawable.dot_fill);
				}
			} else {
				// For example, Dap_an "A" with a saved 4 colors A with Color.rgb(76, 175, 80) and
				// dot_fill, and D with Color.rgb(244, 67, 54) and dot_fill_red.
				if (right_answer == 1) {
					text_1_4.setTextColor(Color.rgb(76, 175, 80));
					dot_1.setImageResource(R.drawable.dot_fill);
					if (answer == 2) {
						text_2_4.setTextColor(Color.rgb(244, 67, 54));
						dot_2.setImageResource(R.drawable.dot_fill_red);
					} else if (answer == 3) {
						text_3_4.setTextColor(Color.rgb(244, 67, 54));
						dot_3.setImageResource(R.drawable.dot_fill_red);
					} else if (answer == 4) {
						text_4.setTextColor(Color.rgb(244, 67, 54));
						dot_4.setImageResource(R.drawable.dot_fill_red);
					}
				} else if (right_answer == 2) {
					text_2_4.setTextColor(Color.rgb(76, 175, 80));
					dot_2.setImageResource(R.drawable.dot_fill);
					if (answer == 1) {
						text_1_4.setTextColor(Color.rgb(244, 67, 54));
						dot_1.setImageResource(R.drawable.dot_fill_red);
					} else if (answer == 3) {
						text_3_4.setTextColor(Color.rgb(244, 67, 54));
						dot_3.setImageResource(R.drawable.dot_fill_red);
					} else if (answer == 4) {
						text_4.setTextColor(Color.rgb(244, 67, 54));
						dot_4.setImageResource(R.drawable.dot_fill_red);
					}
				} else if (right_answer == 3) {
					text_3_4.setTextColor(Color.rgb(76, 175, 80));
					dot_3.setImageResource(R.drawable.dot_fill);
					if (answer == 1) {
						text_1_4.setTextColor(Color.rgb(244, 67, 54));
						dot_1.setImageResource(R.drawable.dot_fill_red);
					} else if (answer == 2) {
						text_2_4.setTextColor(Color.rgb(244, 67, 54));
						dot_2.setImageResource(R.drawable.dot_fill_red);
					} else if (answer == 4) {
						text_4.setTextColor(Color.rgb(244, 67, 54));
						dot_4.setImageResource(R.drawable.dot_fill_red);
					}
				} else if (right_answer == 4) {
					text_4.setTextColor(Color.rgb(76, 175, 80));
					dot_4.setImageResource(R.drawable.dot_fill);
					if (answer == 1) {
						text_1_4.setTextColor(Color.rgb(244, 67, 54));
						dot_1.setImageResource(R.drawable.dot_fill_red);
					} else if (answer == 2) {
						text_2_4.setTextColor(Color.rgb(244, 67, 54));
						dot_2.setImageResource(R.drawable.dot_fill_red);
					} else if (answer == 3) {
						text_3_4.setTextColor(Color.rgb(244, 67, 54));
						dot_3.setImageResource(R.drawable.dot_fill_red);
					}
				}
			}
			// check if there's any explanation
			if (q.getGiai_thich() != null && !q.getGiai_thich().equals("")) {
				// Same image test on Giai_thich as the other blocks.
				if (q.getGiai_thich().contains(".jpg")
						|| q.getGiai_thich().contains(".JPG")
						|| q.getGiai_thich().contains(".png")
						|| q.getGiai_thich().contains(".PNG")
						|| q.getGiai_thich().contains(".jpeg")
						|| q.getGiai_thich().contains(".JPEG")) {
					// webview
					WebView giai_thich = (WebView) view_4
							.findViewById(R.id.giai_thich_webview);
					giai_thich.setVisibility(View.VISIBLE);
					giai_thich
							.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
					giai_thich.setBackgroundColor(Color.TRANSPARENT);
					// This WebView uses a hardware layer from API 19 (KITKAT) on and a software
					// layer below that.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						giai_thich.setLayerType(View.LAYER_TYPE_HARDWARE,
								null);
					} else {
						giai_thich.setLayerType(View.LAYER_TYPE_SOFTWARE,
								null);
					}

					giai_thich.getSettings().setDefaultFontSize(20);
					final WebView giai_thich_wv = giai_thich;
					giai_thich.setWebViewClient(new WebViewClient() {
						@Override
						public void onPageFinished(WebView view, String url) {
							super.onPageFinished(view, url);
							giai_thich_wv.postInvalidateDelayed(1000);
						}
					});
					String[] line = q.getGiai_thich().split(
							Pattern.quote("\n"));
					String git_string = "";
					for (int x = 0; x < line.length; x++) {
						if (line[x].contains(".jpg")
								|| line[x].contains(".JPG")
								|| line[x].contains(".png")
								|| line[x].contains(".PNG")
								|| line[x].contains(".jpeg")
								|| line[x].contains(".JPEG")) {
							if (SongUtilities.checkAudio(line[x])) {
								git_string += ("<img src='" + "content://com.telvadex.hsk"
										+ Environment
												.getExternalStorageDirectory()
										+ "/HSKPractice/" + line[x] + "'/>");
							} else {
								git_string += ("<img src='" + AnalyticsApplication.SERVER_URL + "images/"
										+ line[x] + "'/>");
							}
						} else {
							git_string += (line[x]);
						}
						if (x < line.length - 1) {
							git_string += ("<br/>");
						}
					}
					String html = "<html><body style=\"background-color: transparent;\"><div align = \"justify\"><style>img{max-width: 100%; width:auto; height: auto;}</style>"
							+ git_string + "</div></body></html>";

					giai_thich.loadDataWithBaseURL(null,
							String.format(" %s ", html),
							"text/html", "UTF-8", null);
				} else {
					// textbox
					EditText textbox = (EditText) view_4
							.findViewById(R.id.giai_thich_textbox);
					textbox.setVisibility(View.VISIBLE);
					textbox.setText(q.getGiai_thich());
				}
			}
			// Added last, after its content and tag are set, for the same anchoring reason as the
			// other blocks.
			mainContent.addView(view_4);
			if (i == listChildQuestions.size() - 1)
				return view_4.getId();
			break;
		}
		// Typed-answer block: optional option lines A to D, then a read-only box comparing the
		// saved text with Dap_an.
		case 11: {
			// textbox pattern
			TextView sub_question_1 = null, sub_question_2 = null, sub_question_3 = null, sub_question_4 = null;
			// The option lines appear only when answer_a is non-empty; empty B, C or D are
			// skipped, and each line is chained below the last one that exists.
			if (q.getAnswer_a() != null && !q.getAnswer_a().equals("")) {
				// Same padding value as the other TextViews in this class.
				int padding_ = (int) ScreenUlti.getPx(getActivity(), 10);

				sub_question_1 = new TextView(
						getActivity());
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
					sub_question_1.setId(ViewUlti.generateViewId());
				else
					sub_question_1.setId(View.generateViewId());
				LayoutParams params = new LayoutParams(
						LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
				// The first option line takes the position the block itself would otherwise have,
				// below w or t.
				if (q.getCau_hoi().contains("src")) {
					params.addRule(RelativeLayout.BELOW, w.getId());
				} else {
					params.addRule(RelativeLayout.BELOW, t.getId());
				}
				sub_question_1.setLayoutParams(params);
				sub_question_1.setPadding(padding_, padding_,
						padding_, padding_);
				sub_question_1.setTextColor(Color.BLACK);
				sub_question_1.setText("A. " + q.getAnswer_a());
				mainContent.addView(sub_question_1);

				// B is always placed directly below A.
				if (q.getAnswer_b() != null && !q.getAnswer_b().equals("")) {
					sub_question_2 = new TextView(getActivity());
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
						sub_question_2.setId(ViewUlti.generateViewId());
					else
						sub_question_2.setId(View.generateViewId());
					LayoutParams params_ = new LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);

					// Each option line needs a generated id, so later lines and the text box can
					// anchor below it.
					params_.addRule(RelativeLayout.BELOW,
							sub_question_1.getId());
					sub_question_2.setLayoutParams(params_);
					sub_question_2.setPadding(padding_, padding_,
							padding_, padding_);
					sub_question_2.setTextColor(Color.BLACK);
					sub_question_2.setText("B. " + q.getAnswer_b());
					mainContent.addView(sub_question_2);
				}

				// C goes below B when B exists and below A otherwise.
				if (q.getAnswer_c() != null && !q.getAnswer_c().equals("")) {
					sub_question_3 = new TextView(getActivity());
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
						sub_question_3.setId(ViewUlti.generateViewId());
					else
						sub_question_3.setId(View.generateViewId());
					LayoutParams params_ = new LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					// For example, with A and C present and B empty, C goes directly below A.
					if (sub_question_2 != null)
						params_.addRule(RelativeLayout.BELOW,
								sub_question_2.getId());
					else
						params_.addRule(RelativeLayout.BELOW,
								sub_question_1.getId());
					sub_question_3.setLayoutParams(params_);
					sub_question_3.setPadding(padding_, padding_,
							padding_, padding_);
					sub_question_3.setTextColor(Color.BLACK);
					sub_question_3.setText("C. " + q.getAnswer_c());
					mainContent.addView(sub_question_3);
				}

				// D chains below the closest existing line among C, B and A.
				if (q.getAnswer_d() != null && !q.getAnswer_d().equals("")) {
					sub_question_4 = new TextView(getActivity());
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
						sub_question_4.setId(ViewUlti.generateViewId());
					else
						sub_question_4.setId(View.generateViewId());
					LayoutParams params_ = new LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);

					// Checks from the bottom up, so D always follows the last option line that was
					// drawn.
					if (sub_question_3 != null)
						params_.addRule(RelativeLayout.BELOW,
								sub_question_3.getId());
					else if (sub_question_2 != null)
						params_.addRule(RelativeLayout.BELOW,
								sub_question_2.getId());
					else
						params_.addRule(RelativeLayout.BELOW,
								sub_question_1.getId());
					sub_question_4.setLayoutParams(params_);
					sub_question_4.setPadding(padding_, padding_,
							padding_, padding_);
					sub_question_4.setTextColor(Color.BLACK);
					sub_question_4.setText("D. " + q.getAnswer_d());
					mainContent.addView(sub_question_4);
				}
			}
			// The text box block always exists, whether or not option lines were drawn.
			View view_1 = inflater.inflate(R.layout.textbox_pattern, null);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
				view_1.setId(ViewUlti.generateViewId());
			else
				view_1.setId(View.generateViewId());
			LayoutParams params_1 = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// The box goes below the last option line drawn, or, with no option lines, below the
			// child's WebView or TextView.
			if (sub_question_1 != null) {
				if (sub_question_4 != null) {
					params_1.addRule(RelativeLayout.BELOW,
							sub_question_4.getId());
				} else if (sub_question_3 != null) {
					params_1.addRule(RelativeLayout.BELOW,
							sub_question_3.getId());
				} else if (sub_question_2 != null) {
					params_1.addRule(RelativeLayout.BELOW,
							sub_question_2.getId());
				} else {
					params_1.addRule(RelativeLayout.BELOW,
							sub_question_1.getId());
				}
			} else {
				// Same "src" test used elsewhere to find the view that holds the child text.
				if (q.getCau_hoi().contains("src")) {
					params_1.addRule(RelativeLayout.BELOW, w.getId());
				} else {
					params_1.addRule(RelativeLayout.BELOW, t.getId());
				}
			}
			view_1.setLayoutParams(params_1);
			// Only the box block is tagged, so the next child anchors below the box and not below
			// any option line.
			view_1.setTag("Answer_tag_" + i);
			EditText text = (EditText) view_1
					.findViewById(R.id.text_box);
			// EditTexts are tagged by child index ("Textbox_" + i) in the same way as the blocks.
			text.setTag("Textbox_" + i);
			// Removing the key listener and focus makes the box display-only while keeping its
			// EditText look.
			text.setKeyListener(null);
			text.setCursorVisible(false);
			text.setPressed(false);
			text.setFocusable(false);
			// A missing answer reads as the empty string.
			String answer_pre = MySharePreferences.preferences.getString("TEST_" + testID
					+ "_WRITE_QUESTION_" + pos + "_TEXTBOX_" + i, "");
			// Case and outer spaces are ignored on both sides: a saved " Apple " matches Dap_an
			// "apple".
			String answer_pre_trim = answer_pre.toLowerCase().trim();
			String dap_an_trim = q.getDap_an().toLowerCase().trim();
			// Uses the same comparison as checkAnswer case 11. On a match, only the saved answer
			// is shown; otherwise both the saved answer and Dap_an appear, each in its own font
			// color.
			if (answer_pre_trim.equals(dap_an_trim)) {
				text.setText(Html.fromHtml("Bạn đã trả lời đúng: <font color = \"#72bf4a\">"
						+ answer_pre + "</font>"));
			} else
				text.setText(Html.fromHtml("Bạn đã trả lời sai: <font color = \"#ef413d\">"
						+ answer_pre
						+ "</font><br>"
						+ "Đáp án đúng: <font color = \"#72bf4a\">"
						+ q.getDap_an() + "</font>"));

			// Added after the option lines, which were added as soon as they were built, so every
			// line it anchors below is already present.
			mainContent.addView(view_1);
			if (i == listChildQuestions.size() - 1)
				return view_1.getId();
			break;
		}
		// Long typed-answer block: a read-only area holding the result message and, when present,
		// the text explanation.
		case 14: {
			// textarea pattern
			View view_5 = inflater.inflate(R.layout.textarea_pattern, null);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
				view_5.setId(ViewUlti.generateViewId());
			else
				view_5.setId(View.generateViewId());
			LayoutParams params_5 = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			if (q.getCau_hoi().contains("src")) {
				params_5.addRule(RelativeLayout.BELOW, w.getId());
			} else {
				params_5.addRule(RelativeLayout.BELOW, t.getId());
			}
			view_5.setLayoutParams(params_5);
			view_5.setTag("Answer_tag_" + i);
			// The area is made read-only the same way as the text box block.
			EditText text_2_5 = (EditText) view_5
					.findViewById(R.id.text_area);
			// EditTexts here are tagged "TextArea_" + i.
			text_2_5.setTag("TextArea_" + i);
			text_2_5.setKeyListener(null);
			text_2_5.setCursorVisible(false);
			text_2_5.setPressed(false);
			text_2_5.setFocusable(false);
			// A missing answer reads as the empty string.
			String answer_pre = MySharePreferences.preferences.getString("TEST_" + testID
					+ "_WRITE_QUESTION_" + pos + "_TEXTAREA_" + i, "");
			String answer_pre_trim = answer_pre.toLowerCase().trim();
			String dap_an_trim = q.getDap_an().toLowerCase().trim();
			// An image extension anywhere in Giai_thich sends the whole explanation to the WebView
			// instead of the text area.
			boolean image = false;
			if (q.getGiai_thich() != null && (q.getGiai_thich().contains(".jpg")
					|| q.getGiai_thich().contains(".JPG")
					|| q.getGiai_thich().contains(".png")
					|| q.getGiai_thich().contains(".PNG")
					|| q.getGiai_thich().contains(".jpeg")
					|| q.getGiai_thich().contains(".JPEG"))) {
				image = true;
			}
			// A non-image, non-empty explanation is appended to the message after a newline; a
			// null or empty one appends nothing.
			boolean showExplain = (q.getGiai_thich() != null && !q.getGiai_thich()
					.equals("")) && !image;
			String showExplainString = "";
			// showExplainString is plain text, so TextUtils.concat adds it after the styled
			// message without HTML parsing.
			if(showExplain){
				showExplainString = "\n"+q.getGiai_thich();
			}
			// This display decides by checkAnswer, which also accepts single alternatives
			// separated by '|'.
			if (checkAnswer(q, i) == 1) {
				text_2_5.setText(TextUtils.concat(Html
						.fromHtml("Bạn đã trả lời đúng: <font color = \"#72bf4a\">"
								+ answer_pre + "</font>"), showExplainString));
			} else
				text_2_5.setText(TextUtils.concat(Html
						.fromHtml("Bạn đã trả lời sai: <font color = \"#ef413d\">"
								+ answer_pre
								+ "</font><br>"
								+ "Đáp án đúng: <font color = \"#72bf4a\">"
								+ q.getDap_an() + "</font>"), showExplainString));
			// image explanation is shown in a webview
			if (image
					&& !q.getGiai_thich().equals("")) {
				// image can be true only when Giai_thich is non-null, so this branch always has
				// explanation text to split.
				WebView giai_thich = (WebView) view_5
						.findViewById(R.id.giai_thich_webview);
				giai_thich.setVisibility(View.VISIBLE);
				giai_thich
						.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
				giai_thich.setBackgroundColor(Color.TRANSPARENT);
				// Same layer choice as the four-choice explanation: hardware from KITKAT on,
				// software below.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					giai_thich.setLayerType(View.LAYER_TYPE_HARDWARE,
							null);
				} else {
					giai_thich.setLayerType(View.LAYER_TYPE_SOFTWARE,
							null);
				}

				giai_thich.getSettings().setDefaultFontSize(20);
				final WebView giai_thich_wv = giai_thich;
				giai_thich.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);
						giai_thich_wv.postInvalidateDelayed(1000);
					}
				});
				// Same line-by-line image conversion as the other explanation WebViews.
				String[] line = q.getGiai_thich().split(
						Pattern.quote("\n"));
				String git_string = "";
				for (int x = 0; x < line.length; x++) {
					if (line[x].contains(".jpg")
							|| line[x].contains(".JPG")
							|| line[x].contains(".png")
							|| line[x].contains(".PNG")
							|| line[x].contains(".jpeg")
							|| line[x].contains(".JPEG")) {
						if (SongUtilities.checkAudio(line[x])) {
							git_string += ("<img src='" + "content://com.telvadex.hsk"
									+ Environment
											.getExternalStorageDirectory()
									+ "/HSKPractice/" + line[x] + "'/>");
						} else {
							git_string += ("<img src='" + AnalyticsApplication.SERVER_URL + "images/"
									+ line[x] + "'/>");
						}
					} else {
						git_string += (line[x]);
					}
					if (x < line.length - 1) {
						git_string += ("<br/>");
					}
				}
				String html = "<html><body style=\"background-color: transparent;\"><div align = \"justify\"><style>img{max-width: 100%; width:auto; height: auto;}</style>"
						+ git_string + "</div></body></html>";

				giai_thich.loadDataWithBaseURL(null,
						String.format(" %s ", html),
						"text/html", "UTF-8", null);
			}
			// Added once its message and any explanation are set; the tag set earlier lets the
			// next child anchor below it.
			mainContent.addView(view_5);
			// Only the last child returns its block id; earlier children reach return 0.
			if (i == listChildQuestions.size() - 1)
				return view_5.getId();
			break;
		}
		}
		// Reached by every non-last child and by any type without a block.
		return 0;
	}

	/**
	 * Returns 1 when the saved answer for child i matches the child's Dap_an and 0 otherwise.
	 * setupViews uses it to color child TextViews, and addAnswerLayout uses it for the long-answer
	 * message.
	 */
	public int checkAnswer(Question q, int i) {
		// The same shared static preferences field is refreshed here, so this works even when it
		// is called before addAnswerLayout.
		MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref",
				Context.MODE_PRIVATE);
		// Types other than 2, 5, 8, 11 and 14 fall through to return 0, and a non-numeric type
		// throws from parseInt.
		switch (Integer.parseInt(q.getDang_cau_hoi())) {
		// Two-choice: the saved int 1 or 2 must equal the position of Dap_an "A" or "B".
		case 2:
			// true false pattern
			int answer = MySharePreferences.preferences.getInt("TEST_" + testID
					+ "_WRITE_QUESTION_" + pos + "_SELECT_" + i, -1);
			// When Dap_an is neither letter, right_answer stays 0, and a default of -1 does not
			// match it.
			int right_answer = 0;
			if (q.getDap_an().equals("A"))
				right_answer = 1;
			else if (q.getDap_an().equals("B"))
				right_answer = 2;

			// For example, Dap_an "B" and a saved pick of 2 return 1, and a saved 1 breaks out to
			// return 0.
			if (answer == right_answer) {
				return 1;
			}
			break;
		// Three-choice: the same key, with "C" mapped to 3.
		case 5:
			// ABC pattern
			answer = MySharePreferences.preferences.getInt("TEST_" + testID + "_WRITE_QUESTION_"
					+ pos + "_SELECT_" + i, -1);
			// The variables declared in case 2 are reused; they are assigned again here, so
			// nothing carries over.
			right_answer = 0;
			if (q.getDap_an().equals("A"))
				right_answer = 1;
			else if (q.getDap_an().equals("B"))
				right_answer = 2;
			else if (q.getDap_an().equals("C"))
				right_answer = 3;

			if (answer == right_answer) {
				return 1;
			}
			break;
		// Four-choice: "D" maps to 4, and everything else works as in the cases above.
		case 8:
			// ABCD pattern
			answer = MySharePreferences.preferences.getInt("TEST_" + testID + "_WRITE_QUESTION_"
					+ pos + "_SELECT_" + i, -1);
			right_answer = 0;
			if (q.getDap_an().equals("A"))
				right_answer = 1;
			else if (q.getDap_an().equals("B"))
				right_answer = 2;
			else if (q.getDap_an().equals("C"))
				right_answer = 3;
			else if (q.getDap_an().equals("D"))
				right_answer = 4;

			if (answer == right_answer) {
				return 1;
			}
			break;
		// Short typed answer: an exact match after lowercasing and trimming both sides.
		case 11:
			// textbox pattern
			String answer_pre = MySharePreferences.preferences.getString("TEST_" + testID
					+ "_WRITE_QUESTION_" + pos + "_TEXTBOX_" + i, "");

			// When both the saved answer and Dap_an are empty, the two empty strings are equal and
			// the answer counts as correct.
			String answer_pre_trim = answer_pre.toLowerCase().trim();
			String dap_an_trim = q.getDap_an().toLowerCase().trim();

			// For example, a saved "  HELLO " and Dap_an "hello" both become "hello" and return 1.
			if (answer_pre_trim.equals(dap_an_trim)) {
				return 1;
			}
			break;
		case 14:
			// textarea pattern; several accepted answers are separated by '|'
			answer_pre = MySharePreferences.preferences.getString("TEST_" + testID
					+ "_WRITE_QUESTION_" + pos + "_TEXTAREA_" + i, "");
			// Dap_an is used as a whole here; the split into alternatives happens below, after
			// lowercasing and trimming.
			String dap_an = q.getDap_an();
			// Both sides are lowercased and trimmed once, before any splitting.
			answer_pre_trim = answer_pre.toLowerCase().trim();
			dap_an_trim = dap_an.toLowerCase().trim();

			// An empty Dap_an never matches, unlike case 11; with a '|' present, the answer is
			// checked against each alternative.
			if (!dap_an_trim.equals("") && dap_an_trim.contains("|")) {
				// For example, "Cat|dog" becomes "cat|dog" and then the parts "cat" and "dog".
				String dap_ans[] = dap_an_trim.split(Pattern.quote("|"));
				// The first alternative equal to the saved answer returns 1; for example, a saved
				// " Dog " becomes "dog" and matches the second part.
				for (int j = 0; j < dap_ans.length; j++) {
					if (dap_ans[j].equals(answer_pre_trim)) {
						return 1;
					}
				}
			} else if (!dap_an_trim.equals("")
					&& answer_pre_trim.equals(dap_an_trim)) {
				// Without a '|', a single exact match after lowercasing and trimming is needed.
				return 1;
			}
			break;
		}
		// Reached by every mismatch and by every unhandled type.
		return 0;
	}
}

/*
 * Displays one News item's HTML content in a WebView and sets up the host toolbar for it. onCreate
 * takes the News from the arguments. onCreateView then builds two HTML wrappers from its content:
 * tempInput, which is used only as the plain text when sharing, and input, the displayed page with
 * image-scaling CSS, optional table borders, image sources prefixed with the server path, and
 * light grey colours turned black. The options menu shows only share. The back arrow sends a fresh
 * IntroFragment to MainActivity, which must host this fragment.
 */
package com.telvadex.hsk.activity;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telvadex.hsk.R;
import com.telvadex.hsk.ulti.AnalyticsApplication;
import com.telvadex.hsk.model.News;
import com.telvadex.hsk.ulti.GoogleAnalytic;
import com.telvadex.hsk.ulti.ShareHelper;

import java.util.regex.Pattern;

public class IntroDetailFragment extends Fragment {
    /**
     * This is the key that newInstance stores the News Parcelable under and that onCreate reads it
     * back from.
     */
    private static final String ARG_PARAM1 = "param1";
    /**
     * This HTML is kept only for the share action, where it is converted to plain text.
     */
    String tempInput;
    WebView webView;
    private News news;
    String input;

    public IntroDetailFragment() {
        // Required empty public constructor
    }

    /**
     * Instances must come from here; otherwise news stays null and onCreateView fails at
     * news.getContent().
     */
    public static IntroDetailFragment newInstance(News param1) {
        IntroDetailFragment fragment = new IntroDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PARAM1, param1);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            news = getArguments().getParcelable(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_intro_detail, container, false);
        webView = (WebView) view.findViewById(R.id.intro_webview);

        // Relative image sources are resolved against the image server
        tempInput =  "<html><body style=\"background-color: transparent;\"><div align = \"justify\">"+ news.getContent()+"</div></body></html>";
        // The pattern has no regex metacharacters, so src='pic.png' becomes
        // src='<SERVER_URL>images/pic.png'. Sources in double quotes are left unchanged.
        tempInput = tempInput.replaceAll("src='", "src='" + AnalyticsApplication.SERVER_URL + "images/");
        // Content with a styled table gets extra CSS so that table, row and cell borders are
        // drawn.
        if(news.getContent().contains("<table style")){
            // A max-width of 100% scales wide images down to the WebView width while keeping their
            // aspect ratio.
            input =  "<html><body><div align = \"justify\"><style>img{max-width: 100%; width:auto; height: auto;} table, tr, td {border:1; border-color: black;} </style> "+ news.getContent()+"</div></body></html>";
        }
        else{
            input =  "<html><body><div align = \"justify\"><style>img{max-width: 100%; width:auto; height: auto;} </style> "+ news.getContent()+"</div></body></html>";
        }
        input = input.replaceAll("src='", "src='" + AnalyticsApplication.SERVER_URL + "images/");
        // Turn light grey text black so it stays readable
        input = input.replaceAll(Pattern.quote("rgb(237, 237, 237)" ), "#000000");
        input = input.replaceAll(Pattern.quote("#ededed" ), "#000000");
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setBackgroundColor(Color.TRANSPARENT);
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            // chromium, enable hardware acceleration
            webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        } else {
            // older android version, disable hardware acceleration
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }


                 // Size 20 applies to any text whose HTML sets no font size of its own.
                 webView.getSettings().setDefaultFontSize(20);
                webView.setWebViewClient(new WebViewClient());


        // With a null base URL only absolute URLs can load, which is why the image sources are
        // prefixed above. The format adds a space on each side of the page.
        webView.loadDataWithBaseURL(null,String.format(" %s ",input), "text/html", "UTF-8", null);
        // This replaces the plain client set just above, so this one handles page events.
        webView.setWebViewClient(new WebViewClient() {


            @Override
            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(view, url);

                // A redraw is requested one second after the page finishes loading.
                webView.postInvalidateDelayed(1000);
            }
        });
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are never called for this
        // fragment.
        setHasOptionsMenu(true);
        ((MainActivity) getActivity()).getSupportActionBar().show();
        ((MainActivity) getActivity()).mToolbar.setBackgroundColor(Color.rgb(242,103,74));

        (((MainActivity) getActivity())).actionBarTitle
                .setVisibility(View.VISIBLE);
        (((MainActivity) getActivity())).actionBarTitle
                .setText(news.getTitle());
        (((MainActivity) getActivity())).actionBarTitle
                .setTextColor(Color.WHITE);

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
        // Of the four items, only share stays visible on this screen.
        menu.findItem(R.id.action_setup).setVisible(false);
        menu.findItem(R.id.action_list).setVisible(false);
        menu.findItem(R.id.action_share).setVisible(true);
        menu.findItem(R.id.action_none).setVisible(false);
    }

    public void onBack() {
        // The new IntroFragment reads the scroll position saved when this item was opened and
        // restores the list there.
        IntroFragment fragment = new IntroFragment();
        ((MainActivity) getActivity()).showQuangCaoFull(fragment, 2);
        GoogleAnalytic.sendActiontracker(MainActivity.mTracker, "Intro Detail Screen","Press Button","Back");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_settings:
                return true;
            case android.R.id.home:
                // User chose the back arrow, return to the intro list
                onBack();
                return true;
            case R.id.action_share:
                // The shared text is the title followed by tempInput with its tags stripped by
                // Html.fromHtml, sent along with the app's store listing link.
                String msg = "\n\n" + news.getTitle();
                String content = "\n" + Html.fromHtml(tempInput);
                ShareHelper shareHelper = new ShareHelper(getActivity(), "https://play.google.com/store/apps/details?id=com.telvadex.hsk", msg, content);
                shareHelper.share();
                GoogleAnalytic.sendActiontracker(MainActivity.mTracker, "Intro Detail Screen","Press Button","Share button");

                return true;
            case R.id.action_setup:

                return true;
            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The screen name is logged on every resume, including returns from other apps.
        GoogleAnalytic.sendScreenName(MainActivity.mTracker, "Intro Detail Screen");
    }

}

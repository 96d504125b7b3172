package com.telvadex.hsk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.telvadex.hsk.activity.MainActivity;
import com.telvadex.hsk.database.DataAdapter;
import com.telvadex.hsk.ulti.AnalyticsApplication;
import com.telvadex.hsk.ulti.MySharePreferences;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stub.AppServer;

/**
 * Shared by the tests: the stand-in server on the hsk.server address, waiting on the app's
 * background work (Volley, AsyncTask) while the main looper runs, and reaching the screens,
 * dialogs, preferences, media folder and tracker hits the way every test class does.
 */
public abstract class AppTest {
    protected static HttpServer server;

    @Before
    public void startServer() throws Exception {
        // The app keeps one DataAdapter for its whole life; each test is a new app.
        Field instance = DataAdapter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = AppServer.start(AnalyticsApplication.SERVER_URL, AppServer.ROOT);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** The stand-in server sends half of this file of its folder, then breaks off. */
    public static void breakOff(String file) throws IOException {
        byte[] data = Files.readAllBytes(new File(AppServer.ROOT, file).toPath());
        server.createContext(URI.create(AnalyticsApplication.SERVER_URL).getPath() + file, exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(data, 0, data.length / 2);
            exchange.getResponseBody().flush();
            throw new IOException("broken off");
        });
    }

    public static void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idleFor(100);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** A finger down and up on the view, for the screens that act on touch events. */
    public static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
    }

    /** A finger down and up in the middle of row pos of a list, where the lists' touch listeners look for it. */
    public static void tapRow(RecyclerView list, int pos) {
        View row = list.getLayoutManager().findViewByPosition(pos);
        float x = (row.getLeft() + row.getRight()) / 2f, y = (row.getTop() + row.getBottom()) / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Clicks the view with this id in a dialog's window. */
    public static void click(View dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the main looper's clock on by ms, running what falls due. */
    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The fragment in the main screen's container, once the main looper has run. */
    public static Fragment screen(MainActivity main) {
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The view with this tag on the current screen. */
    public static View find(MainActivity main, String tag) {
        return screen(main).getView().findViewWithTag(tag);
    }

    /** The visible navigation button of a test part drawn with the given picture (Next and Submit have no tag). */
    public static View button(MainActivity main, int drawable) {
        ViewGroup content = main.findViewById(R.id.main_content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View v = content.getChildAt(i);
            if (v instanceof ImageView && v.getVisibility() == View.VISIBLE && drawn(v) == drawable) {
                return v;
            }
        }
        throw new AssertionError("no button");
    }

    /** The resource an ImageView's picture was made from. */
    public static int drawn(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    /** Opens a part of a test the way the part before hands on to it: level, time left, preferences. */
    public static MainActivity openPart(Fragment part, String test, int level, int timeLeft) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.current_level = level;
        MySharePreferences.preferences = prefs();
        MySharePreferences.editor = prefs().edit();
        MySharePreferences.editor.putInt("TEST_" + test + "_TIME_REMAIN", timeLeft).commit();
        main.test_time = timeLeft;
        main.showQuangCaoFull(part, 1);
        idle();
        return main;
    }

    /** The toolbar's own back arrow. */
    public static void toolbarBack(MainActivity main) {
        for (int i = 0; i < main.mToolbar.getChildCount(); i++) {
            if (main.mToolbar.getChildAt(i) instanceof ImageButton) {
                main.mToolbar.getChildAt(i).performClick();
            }
        }
    }

    /** The dialog fragment added under this tag, or null. */
    public static DialogFragment dialog(FragmentActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The window of the dialog showing under this tag once the main looper has run, or null. */
    public static View shown(FragmentActivity activity, String tag) {
        idle();
        DialogFragment dialog = dialog(activity, tag);
        return dialog == null || dialog.getDialog() == null || !dialog.getDialog().isShowing() ? null : dialog.getDialog().getWindow().getDecorView();
    }

    /** The score dialog's numbers: total, listening, reading, writing. */
    public static List<String> scores(DialogFragment report) {
        View score = report.getDialog().getWindow().getDecorView();
        return Arrays.asList(texts(score.findViewById(R.id.guide_total_score)).get(0), texts(score.findViewById(R.id.score_listening)).get(0),
                texts(score.findViewById(R.id.score_reading)).get(0), texts(score.findViewById(R.id.score_writing)).get(0));
    }

    /** The app's preferences ("MyPref"). */
    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
    }

    /** The folder the app keeps the downloaded audio and images in. */
    public static File media() {
        return new File(Environment.getExternalStorageDirectory(), "HSKPractice");
    }

    /** The tracker's hits so far: a screen's name, or an event's category/label. */
    public static List<String> events() {
        List<String> out = new ArrayList<>();
        for (Map<String, String> hit : MainActivity.mTracker.hits) {
            out.add(hit.containsKey("&cd") ? hit.get("&cd") : hit.get("&ec") + "/" + hit.get("&el"));
        }
        return out;
    }

    /** The texts of the visible TextViews below a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}

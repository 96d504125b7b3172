/*
 * Hosts every screen as a fragment in R.id.container under one custom toolbar, and runs the exam
 * countdown. onCreate stores the analytics tracker in the static mTracker, finds the toolbar views
 * that fragments restyle, and shows HomeFragment only on first creation. showQuangCaoFull swaps
 * fragments. startTest and stopTest drive a Handler loop that lowers test_time once a second and
 * sets isFinishTest when it reaches zero. Static fields are reachable without an instance, as
 * HomeFragment does with mTracker.
 */
package com.telvadex.hsk.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.ActionMenuItem;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.telvadex.hsk.R;
import com.telvadex.hsk.ulti.AnalyticsApplication;

/**
 * Holds every screen as a fragment under one toolbar, and the test countdown.
 */
public class MainActivity extends AppCompatActivity {
    public static Tracker mTracker;
    public static int current_level;
    public static int test_full_audio_resource;
    public static int test_full_image_resource;

    public Toolbar mToolbar;
    public TextView actionBarTitle;
    public View actionBarTitleImage;
    public ImageView actionBarIconImage;
    /**
     * Chỗ của quảng cáo (không có quảng cáo thật).
     */
    public View mAdView;

    /**
     * Thời gian làm bài còn lại (ms); 0 là không đếm giờ.
     */
    public int test_time;
    public boolean isCountTime;
    public boolean isFinishTest;

    private Handler mHandler = new Handler();
    /**
     * While isCountTime is set, each run subtracts one second, then either clamps the time to zero
     * and marks the test finished, or reschedules itself. With test_time 3000 it goes to 2000,
     * then 1000, then 0, and stops after the third run. When isCountTime is false the loop keeps
     * rescheduling without changing test_time, so the clock pauses.
     */
    private final Runnable countTime = new Runnable() {
        @Override
        public void run() {
            if (isCountTime) {
                test_time = test_time - 1000;
            }
            if (test_time <= 0) {
                test_time = 0;
                isFinishTest = true;
            } else {
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mTracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        actionBarTitle = (TextView) findViewById(R.id.action_bar_title);
        actionBarTitleImage = findViewById(R.id.action_bar_title_image);
        actionBarIconImage = (ImageView) findViewById(R.id.action_bar_icon_image);
        mAdView = findViewById(R.id.ad_view);

        // On recreation the fragment manager restores the previous screen, and replacing it here
        // would throw that screen away for home.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new HomeFragment()).commit();
        }
    }

    /**
     * Nút back của máy làm như nút back trên thanh công cụ của màn hình đang mở.
     */
    @Override
    public void onBackPressed() {
        // A synthetic home menu item is dispatched so the open screen's options handler runs. Only
        // when nothing consumes it does the default back handling apply.
        if (!onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new ActionMenuItem(this, 0, android.R.id.home, 0, 0, null))) {
            super.onBackPressed();
        }
    }

    /**
     * Chuyển sang màn hình mới: type 1 là đi tới, 2 là quay lại.
     */
    public void showQuangCaoFull(Fragment fragment, int type) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (type == 1) {
            transaction.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        } else {
            transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        }
        // commitAllowingStateLoss lets the swap run even after state has been saved, though the
        // swap can then be lost on restore. No back stack entry is added, so Back does not undo
        // it.
        transaction.replace(R.id.container, fragment).commitAllowingStateLoss();
    }

    /**
     * Bắt đầu (hoặc tiếp tục) đếm ngược test_time, mỗi giây một lần khi isCountTime.
     */
    public void startTest() {
        isCountTime = true;
        isFinishTest = false;
        // Removing the pending tick first keeps only one in the queue, so calling startTest twice
        // does not make the clock run twice as fast.
        mHandler.removeCallbacks(countTime);
        mHandler.postDelayed(countTime, 1000);
    }

    public void stopTest() {
        // After this, if startTest runs again without a new test_time, the first tick takes 0 to
        // -1000, clamps it to 0 and marks the test finished.
        mHandler.removeCallbacks(countTime);
        test_time = 0;
        isCountTime = false;
        isFinishTest = false;
    }

    public void shareApp() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
        startActivity(Intent.createChooser(intent, getString(R.string.app_name)));
    }

    public void rateApp() {
        // The market scheme opens the store app. If no app handles it, startActivity throws
        // ActivityNotFoundException.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
    }

    public void feedback() {
        // ACTION_SENDTO with a mailto uri limits the choice to email apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@examplesoft.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        startActivity(intent);
    }
}

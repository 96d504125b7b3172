/*
 * The application object, which lazily builds one Volley request queue and one analytics tracker
 * and exposes itself through a static instance. onCreate stores mInstance, so getInstance returns
 * null before the application has been created. getRequestQueue and getDefaultTracker build their
 * object on the first call and return the same one afterwards.
 */
package com.telvadex.hsk.ulti;

import android.app.Application;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Application class: the Volley request queue and the analytics tracker.
 */
public class AnalyticsApplication extends Application {
    /**
     * Địa chỉ máy chủ dữ liệu (index.php, audio/, images/). Đặt bằng thuộc tính hệ thống hsk.server.
     */
    public static final String SERVER_URL = System.getProperty("hsk.server", "http://203.0.113.10:84/apphsk/");

    private static AnalyticsApplication mInstance;
    private RequestQueue mRequestQueue;
    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static synchronized AnalyticsApplication getInstance() {
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // Uses the application context so the long-lived queue does not hold on to an
            // activity.
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // A null or empty tag falls back to the class name, so every request carries a tag that
        // can be used to cancel it.
        req.setTag(TextUtils.isEmpty(tag) ? "AnalyticsApplication" : tag);
        getRequestQueue().add(req);
    }

    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(getPackageName());
        }
        return mTracker;
    }
}

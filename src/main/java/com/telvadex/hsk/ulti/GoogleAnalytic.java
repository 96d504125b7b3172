/*
 * Sends Google Analytics event and screen-view hits through a given Tracker, and logs each hit to
 * Logcat.
 */
package com.telvadex.hsk.ulti;

import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GoogleAnalytic {
    public static void sendActiontracker(Tracker tracker, String event, String tap, String label){
        // Maps event to category, tap to action and label to label.
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(event)
                .setAction(tap)
                .setLabel(label)
                .build());
        Log.d("Google Analytic: ", event + " - " + tap + " - " + label);
    }

    public static void sendScreenName(Tracker tracker, String screen){
        tracker.setScreenName(screen);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Clearing the screen name after sending keeps it off later hits from the same tracker.
        tracker.setScreenName(null);
        Log.d("Google Analytic: ", screen);
    }
}

package cat.api.api.supportClasses;

import android.app.Application;

import cat.api.api.R;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Holds the one analytics tracker that the screens send their screen views and events to.
 */
public class MyApplication extends Application {
    private Tracker mTracker;

    /**
     * Synchronized so that two first calls at once cannot create two trackers.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            // Created on first use from the global_tracker configuration.
            mTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }
}

// Stand-in: the analytics client.
package com.google.firebase.analytics;

import android.content.Context;

public class FirebaseAnalytics {

    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    /**
     * Ignores context, which the real client uses to start up.
     */
    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }
}

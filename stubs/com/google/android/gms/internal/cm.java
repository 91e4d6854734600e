// Stand-in for the Firebase Analytics internals that FirebaseAnalytics.a(Context) calls: one
// object per process that hands back the analytics object, which records nothing.
package com.google.android.gms.internal;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

public class cm {

    private static cm instance;
    private FirebaseAnalytics analytics;

    public static synchronized cm a(Context context) {
        if (instance == null) {
            instance = new cm();
        }
        return instance;
    }

    public synchronized FirebaseAnalytics n() {
        if (analytics == null) {
            analytics = new FirebaseAnalytics(this);
        }
        return analytics;
    }
}

package com.google.firebase.a;

import android.content.Context;

import com.google.android.gms.internal.cm;

public final class FirebaseAnalytics {
    /**
     * Assigned once in the constructor and never changed afterwards.
     */
    private final cm a;

    public static class c {
    }

    public static class b {
    }

    public static class a_3 {
    }

    public FirebaseAnalytics(cm impl) {
        com.google.android.gms.common.internal.c.a(impl);
        this.a = impl;
    }

    /**
     * The instance comes from cm rather than from a new constructor call.
     */
    public static FirebaseAnalytics a(Context context) {
        return cm.a(context).n();
    }
}

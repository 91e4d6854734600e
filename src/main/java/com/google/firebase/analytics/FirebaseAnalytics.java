/*
 * Keeps a non-null cm passed to the constructor; getInstance returns whatever cm.a(context).n()
 * yields for the given context. The nested classes c, b and a_3 are empty.
 */
package com.google.firebase.analytics;

import android.content.Context;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.cm;

public final class FirebaseAnalytics {
    private final cm impl;

    public static class c {
    }

    public static class b {
    }

    public static class a_3 {
    }

    public FirebaseAnalytics(cm impl) {
        // Rejects a null delegate before the final field is assigned.
        Preconditions.checkNotNull(impl);
        this.impl = impl;
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return cm.a(context).n();
    }
}

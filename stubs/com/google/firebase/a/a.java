// Stand-in for the Firebase analytics entry point, under the shrunk name that MainActivity calls
// (com.google.firebase.a.a.a(Context)). No registry here serves it; it records nothing.
package com.google.firebase.a;

import android.content.Context;

public class a {

    private static a instance;

    public static synchronized a a(Context context) {
        if (instance == null)
            instance = new a();
        return instance;
    }
}

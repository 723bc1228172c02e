// Stand-in for Stetho (debug bridge to Chrome DevTools; not served): initialising it does nothing.
package com.facebook.stetho;

import android.content.Context;

public final class Stetho {

    private Stetho() {
    }

    public static void initializeWithDefaults(Context context) {
    }
}

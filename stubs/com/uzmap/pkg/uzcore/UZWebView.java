/*
 * Stand-in for the hybrid-app engine's page (not served anywhere): it only holds the Android
 * context that the page runs in, which its modules use.
 */
package com.uzmap.pkg.uzcore;

import android.content.Context;

public class UZWebView {
    private final Context context;

    public UZWebView(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}

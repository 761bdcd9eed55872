/*
 * Stand-in for the hybrid-app engine's module base class (not served anywhere): a module lives on
 * a page, reaches Android through the page's context, and is cleaned when the page closes.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;
import android.content.Intent;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {
    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }

    public Context context() {
        return webView.getContext();
    }

    public void startActivity(Intent intent) {
        context().startActivity(intent);
    }

    /** Called by the engine when the page closes. */
    protected void onClean() {
    }
}

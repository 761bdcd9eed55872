/*
 * Stand-in for the hybrid-app engine's call context (not served anywhere): one JavaScript call of
 * a module method, with the call's params and the JavaScript callback that answers it.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

import java.util.function.BiConsumer;

public class UZModuleContext {
    private final JSONObject params;
    private final BiConsumer<JSONObject, Boolean> callback;

    /** callback receives each answer and whether the callback is deleted after it. */
    public UZModuleContext(JSONObject params, BiConsumer<JSONObject, Boolean> callback) {
        this.params = params;
        this.callback = callback;
    }

    public boolean optBoolean(String name) {
        return params.optBoolean(name);
    }

    public int optInt(String name, int fallback) {
        return params.optInt(name, fallback);
    }

    public String optString(String name, String fallback) {
        return params.optString(name, fallback);
    }

    public void success(JSONObject ret, boolean delete) {
        callback.accept(ret, delete);
    }
}

/*
 * Opens a camera screen from script and hands its result back to the script. openCamera keeps the
 * caller's callback context, copies the caller's options into intent extras, registers a receiver
 * for the result action and only then starts CameraPlusActivity. When a broadcast with that action
 * arrives, its "result" string is wrapped as {"result": ...} and passed to the stored callback.
 * onClean drops the callback and unregisters the receiver when the page closes.
 */
package com.lanrelix.cameraPlus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraPlus extends UZModule {
    static final int ACTIVITY_REQUEST_CODE_A = 100;
    /**
     * The receiver's filter matches only this action, so the sender must use the same string.
     */
    private static final String ACTION_RESULT = "com.lanrelix.cameraPlus.MY_MODULE_RESULT";
    /**
     * Each openCamera call replaces this, so only the most recent caller receives results.
     */
    private UZModuleContext mJsCallback;
    private BroadcastReceiver resultReceiver;

    public CameraPlus(UZWebView webView) {
        super(webView);
    }

    public void jsmethod_openCamera(UZModuleContext moduleContext) {
        this.mJsCallback = moduleContext;
        boolean autoBack = moduleContext.optBoolean("autoback");
        // Missing "seconds" becomes 0, and missing resolutions become "540p".
        int closeSeconds = moduleContext.optInt("seconds", 0);

        String imgResolution = moduleContext.optString("imgResolution", "540p");
        String videoResolution = moduleContext.optString("videoResolution", "540p");
        String watermarker = moduleContext.optString("watermarker", "");

        // 跳转到另一个 Activity
        Intent intent = new Intent(context(), CameraPlusActivity.class);
        intent.putExtra("autoBack", autoBack);
        intent.putExtra("seconds", closeSeconds);
        intent.putExtra("imgResolution", imgResolution);
        intent.putExtra("videoResolution", videoResolution);
        intent.putExtra("watermarker", watermarker);

        // The receiver is registered before the activity starts, so a result sent while the camera
        // screen is open is not missed.
        registerReceiver();
        startActivity(intent);
    }

    private void registerReceiver() {
        // 先注销上一次注册的接收器，避免重复回调
        if (resultReceiver != null) {
            context().unregisterReceiver(resultReceiver);
            resultReceiver = null;
        }
        // 注册 BroadcastReceiver
        IntentFilter filter = new IntentFilter(ACTION_RESULT);
        resultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra gives null, and JSONObject.put with a null value removes the
                // key, so the callback then gets an empty object.
                String returnedData = intent.getStringExtra("result");
                handleResult(returnedData);
            }
        };
        // Android 13 and later require an export flag, and RECEIVER_NOT_EXPORTED blocks broadcasts
        // from other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context().registerReceiver(resultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context().registerReceiver(resultReceiver, filter);
        }
    }

    private void handleResult(String result) {
        // 处理返回的数据
        JSONObject ret = new JSONObject();
        try {
            ret.put("result", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This is null once onClean has run, so a late result is only logged.
        if (mJsCallback != null) {
            mJsCallback.success(ret, false);
        } else {
            Log.d("CameraPlus", "mJsCallback null??" + result);
        }
    }

    @Override
    protected void onClean() {
        // 页面关闭清理
        if (mJsCallback != null) {
            mJsCallback = null;
        }
        if (resultReceiver != null) {
            context().unregisterReceiver(resultReceiver);
        }
    }
}

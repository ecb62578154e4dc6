// Stand-in for Capacitor's bridge (the host program): the base of a plug-in, run by its BridgeActivity.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.ActivityCallback;

import java.lang.reflect.Method;

public class Plugin {
    private BridgeActivity bridge;
    private PluginCall resultCall;
    private String resultCallback;

    void attach(BridgeActivity bridge) { this.bridge = bridge; }

    public Context getContext() { return bridge; }

    public Activity getActivity() { return bridge; }

    public void load() {}

    /**
     * Only appends the event to the activity's list, whereas Capacitor's Plugin sends it to the
     * web app's listeners for that name.
     */
    protected void notifyListeners(String eventName, JSObject data) { bridge.events.add(eventName + " " + data); }

    /** The result reaches the @ActivityCallback method named callbackName. */
    protected void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        resultCall = call;
        resultCallback = callbackName;
        bridge.startActivityForResult(intent, BridgeActivity.PLUGIN_REQUEST);
    }

    void handleActivityResult(int resultCode, Intent data) throws Exception {
        if (resultCallback == null) return;
        Method callback = getClass().getDeclaredMethod(resultCallback, PluginCall.class, ActivityResult.class);
        if (!callback.isAnnotationPresent(ActivityCallback.class)) throw new NoSuchMethodException(resultCallback);
        callback.setAccessible(true);
        callback.invoke(this, resultCall, new ActivityResult(resultCode, data));
    }

    protected void handleOnPause() {}

    protected void handleOnDestroy() {}
}

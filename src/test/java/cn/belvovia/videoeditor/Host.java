package cn.belvovia.videoeditor;

import android.content.Context;
import android.provider.Settings;
import android.view.KeyEvent;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import licenseserver.LicenseServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part for the tests and the example: a device with an ANDROID_ID whose licence server
 * is the stand-in, MainActivity started on it, and plug-in calls made as the bridge makes them.
 */
final class Host extends ExternalResource {
    LicenseServer server;
    Context context;
    MainActivity activity;

    @Override
    protected void before() throws Exception {
        server = new LicenseServer();
        context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "8f14e45fceea167a");
        context.getSharedPreferences("belvovia-preferences", Context.MODE_PRIVATE).edit().putString("licenseServer", server.address()).commit();
    }

    void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Calls a plug-in method with JSON options; the outcome may still be pending. */
    PluginCall send(String method, String options) throws Exception {
        return activity.call("Belvovia", method, new JSObject(options));
    }

    /** Calls a plug-in method and waits for its first outcome: "resolve {…}" or "reject message". */
    String call(String method, String options) throws Exception {
        return outcome(send(method, options));
    }

    static String outcome(PluginCall call) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; call.getOutcomes().isEmpty() && System.currentTimeMillis() < end; Thread.sleep(5)) ShadowLooper.idleMainLooper();
        // What the worker posted before it settled the call runs too.
        ShadowLooper.idleMainLooper();
        return call.getOutcomes().isEmpty() ? null : call.getOutcomes().get(0);
    }

    /** Presses and releases the back button. */
    void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    @Override protected void after() { server.close(); }
}

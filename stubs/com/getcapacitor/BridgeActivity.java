// Stand-in for Capacitor's bridge (the host program): the activity that creates, loads and calls plug-ins.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BridgeActivity extends Activity {
    static final int PLUGIN_REQUEST = 1001;
    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final List<Plugin> plugins = new ArrayList<>();
    /** For the host: every event the plug-ins sent, as "name {data}". */
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());

    public void registerPlugin(Class<? extends Plugin> pluginClass) { pluginClasses.add(pluginClass); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            for (Class<? extends Plugin> pluginClass : pluginClasses) {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.attach(this);
                plugin.load();
                plugins.add(plugin);
            }
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    /** The plug-in that @CapacitorPlugin names so, or null. */
    public Plugin getPlugin(String name) {
        for (Plugin plugin : plugins) if (plugin.getClass().getAnnotation(CapacitorPlugin.class).name().equals(name)) return plugin;
        return null;
    }

    /** Calls a @PluginMethod as the web app does, by names and JSON options; the outcome arrives on the returned call. */
    public PluginCall call(String pluginName, String methodName, JSObject options) throws Exception {
        Plugin plugin = getPlugin(pluginName);
        if (plugin == null) throw new IllegalArgumentException("No plug-in " + pluginName);
        Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
        if (!method.isAnnotationPresent(PluginMethod.class)) throw new IllegalArgumentException("Not a plug-in method: " + methodName);
        PluginCall call = new PluginCall(options);
        method.invoke(plugin, call);
        return call;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results return on the fixed PLUGIN_REQUEST code and go to every loaded plug-in, each
        // ignoring them unless it started an activity; Capacitor instead delivers them through an
        // activity result launcher registered for each plug-in.
        if (requestCode != PLUGIN_REQUEST) return;
        try {
            for (Plugin plugin : plugins) plugin.handleActivityResult(resultCode, data);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (Plugin plugin : plugins) plugin.handleOnPause();
    }

    @Override
    protected void onDestroy() {
        for (Plugin plugin : plugins) plugin.handleOnDestroy();
        super.onDestroy();
    }
}

// Stand-in for Capacitor's bridge (the host program): one call from the web app, its options and its outcome.
package com.getcapacitor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginCall {
    private final JSObject data;
    private final List<String> outcomes = new ArrayList<>();

    public PluginCall(JSObject data) { this.data = data; }

    public String getString(String name) { return getString(name, null); }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Boolean getBoolean(String name) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : null;
    }

    public Integer getInt(String name, Integer defaultValue) {
        Number value = number(name);
        return value == null ? defaultValue : Integer.valueOf(value.intValue());
    }

    public Long getLong(String name, Long defaultValue) {
        Number value = number(name);
        return value == null ? defaultValue : Long.valueOf(value.longValue());
    }

    public Double getDouble(String name, Double defaultValue) {
        Number value = number(name);
        return value == null ? defaultValue : Double.valueOf(value.doubleValue());
    }

    private Number number(String name) {
        Object value = data.opt(name);
        return value instanceof Number ? (Number) value : null;
    }

    public JSArray getArray(String name, JSArray defaultValue) {
        JSONArray value = data.optJSONArray(name);
        try {
            return value == null ? defaultValue : new JSArray(value.toString());
        } catch (JSONException error) {
            return defaultValue;
        }
    }

    public JSObject getObject(String name) {
        JSONObject value = data.optJSONObject(name);
        try {
            return value == null ? null : JSObject.fromJSONObject(value);
        } catch (JSONException error) {
            return null;
        }
    }

    public void resolve() { resolve(new JSObject()); }

    /**
     * This stub only records each outcome as text, in order; Capacitor's PluginCall sends it to
     * the web app instead.
     */
    public synchronized void resolve(JSObject result) { outcomes.add("resolve " + result); }

    public synchronized void reject(String message) { outcomes.add("reject " + message); }

    /** For the host: each resolve and reject so far, in order. */
    public synchronized List<String> getOutcomes() { return new ArrayList<>(outcomes); }
}

// Stand-in for Capacitor's bridge (the host program): a JSON object whose put chains and throws nothing checked.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    public JSObject() {}

    public JSObject(String json) throws JSONException { super(json); }

    public static JSObject fromJSONObject(JSONObject object) throws JSONException { return new JSObject(object.toString()); }

    @Override public JSObject put(String key, boolean value) { return put(key, (Object) value); }
    @Override public JSObject put(String key, int value) { return put(key, (Object) value); }
    @Override public JSObject put(String key, long value) { return put(key, (Object) value); }
    @Override public JSObject put(String key, double value) { return put(key, (Object) value); }

    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException error) {
            // A value org.json rejects throws here, whereas Capacitor's JSObject.put ignores the
            // failure and returns itself.
            throw new IllegalArgumentException(error);
        }
        return this;
    }
}

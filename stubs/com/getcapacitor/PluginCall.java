// Stand-in for the Capacitor bridge (com.getcapacitor): one call of the web layer, its JSON options
// and the way back to the caller through resolve or reject.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

public class PluginCall {
    /** Where the answer of the call goes. */
    public interface Answer {
        void resolved(JSObject data);

        void rejected(String message);
    }

    private final JSObject data;
    private final Answer answer;

    public PluginCall(JSObject data, Answer answer) {
        this.data = data == null ? new JSObject() : data;
        this.answer = answer;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object v = data.opt(name);
        return v instanceof String ? (String) v : defaultValue;
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object v = data.opt(name);
        return v instanceof Integer ? (Integer) v : defaultValue;
    }

    public Long getLong(String name, Long defaultValue) {
        Object v = data.opt(name);
        return v instanceof Integer || v instanceof Long ? Long.valueOf(((Number) v).longValue()) : defaultValue;
    }

    public Float getFloat(String name, Float defaultValue) {
        Object v = data.opt(name);
        return v instanceof Number ? Float.valueOf(((Number) v).floatValue()) : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object v = data.opt(name);
        return v instanceof Boolean ? (Boolean) v : defaultValue;
    }

    public JSArray getArray(String name) {
        Object v = data.opt(name);
        if (v instanceof JSArray) return (JSArray) v;
        try {
            return v instanceof JSONArray ? new JSArray(v.toString()) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public void resolve() {
        resolve(new JSObject());
    }

    /**
     * Unlike Capacitor, where resolve and reject send a message back to the web view, this stub
     * passes the result straight to the Answer on the calling thread.
     */
    public void resolve(JSObject result) {
        answer.resolved(result);
    }

    public void reject(String message) {
        answer.rejected(message);
    }
}

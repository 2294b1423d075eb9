// Stand-in for Capacitor's Android runtime (see README): one call of the web UI, its options and
// what the plugin resolved (data) or rejected (message).
package com.getcapacitor;

public class PluginCall {

    private final JSObject options;
    private JSObject resolved;
    private String rejected;

    public PluginCall(JSObject options) {
        this.options = options;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object v = options.opt(key);
        return v instanceof String ? (String) v : defaultValue;
    }

    public Integer getInt(String key) {
        return getInt(key, null);
    }

    public Integer getInt(String key, Integer defaultValue) {
        Number n = number(key);
        return n == null ? defaultValue : Integer.valueOf(n.intValue());
    }

    public Long getLong(String key) {
        return getLong(key, null);
    }

    public Long getLong(String key, Long defaultValue) {
        Number n = number(key);
        return n == null ? defaultValue : Long.valueOf(n.longValue());
    }

    public Double getDouble(String key, Double defaultValue) {
        Number n = number(key);
        return n == null ? defaultValue : Double.valueOf(n.doubleValue());
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object v = options.opt(key);
        return v instanceof Boolean ? (Boolean) v : defaultValue;
    }

    private Number number(String key) {
        Object v = options.opt(key);
        return v instanceof Number ? (Number) v : null;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        resolved = data;
    }

    public void reject(String message) {
        rejected = message;
    }

    /** What the call resolved, or null. */
    public JSObject getResolved() {
        return resolved;
    }

    /** The message the call was rejected with, or null. */
    public String getRejected() {
        return rejected;
    }
}

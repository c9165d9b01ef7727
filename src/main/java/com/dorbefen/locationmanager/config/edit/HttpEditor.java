/*
 * Stages edits to the "http" config group through fluent setters, each of which calls the
 * inherited put. The inherited build later sends every field through applyOverride and then the
 * generic coercion step. That hook cleans up a few fields: it swaps non-positive timeouts for the
 * spec default, normalises the method text and turns Map headers or params into JSONObject.
 */
package com.dorbefen.locationmanager.config.edit;

import com.dorbefen.locationmanager.config.meta.FieldIndex;
import com.dorbefen.locationmanager.config.meta.SpecIndex;
import com.dorbefen.locationmanager.config.state.HttpState;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Staging wrapper for {@code HttpState}.
 *
 * <p>Changes to any setter are buffered in {@link AbstractGroupEditor#overrides}.</p>
 *
 * <p>Coercion rules enforced by {@link #applyOverride}:</p>
 * <ul>
 *   <li>{@code timeout} — non-positive values are replaced with the spec default</li>
 *   <li>{@code method} — trimmed and upper-cased</li>
 *   <li>{@code headers}, {@code params} — {@link Map} values are coerced to {@link JSONObject}</li>
 * </ul>
 */
public final class HttpEditor extends AbstractGroupEditor<HttpState> {

    public HttpEditor(HttpState base) {
        // Key tracking is on by default, so any setter called here makes userConfigured() return
        // true.
        this(base, true);
    }

    public HttpEditor(HttpState base, boolean trackExplicit) {
        super("http", base, trackExplicit);
    }

    /**
     * {@code Map}/{@code JSONObject} coercion, {@code timeout} default and {@code method} upcase.
     */
    @Override
    public Object applyOverride(FieldIndex.Meta fm, Object v) {
        // A null value is passed on unchanged, leaving it to the generic coercion step in build.
        if (v == null) return null;

        switch (fm.key) {
            case "timeout":
                // For example, a staged timeout of 0 coerces to Long 0, fails the positive check
                // and is replaced by the spec default; a value that does not coerce to Long falls
                // through and is returned as given.
                Object coerced = SpecIndex.coerce(v, Long.class);
                if (coerced instanceof Long) {
                    if ((Long) coerced <= 0L) {
                        return fm.spec.defaultInt();
                    }
                }
                break;
            case "method":
                // Non-string values go through String.valueOf first, so " post " becomes "POST".
                return String.valueOf(v).trim().toUpperCase();
            case "headers":
            case "params":
                if (!(v instanceof JSONObject)) {
                    if (v instanceof Map) {
                        JSONObject json = new JSONObject();
                        // Map keys are turned into strings with String.valueOf; an entry that
                        // makes put throw JSONException is left out of the result.
                        for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                            try { json.put(String.valueOf(e.getKey()), e.getValue()); } catch (JSONException ignored) {}
                        }
                        return json;
                    }
                }
                // Values that are already JSONObject, or are not a Map, are returned as they are.
                break;
        }
        return v;
    }

    public HttpEditor setAutoSync(boolean autoSync) {
        // Setters only stage a value; no snapshot changes until build is called.
        put("autoSync", autoSync);
        return this;
    }

    public HttpEditor setAutoSyncThreshold(int autoSyncThreshold) {
        put("autoSyncThreshold", autoSyncThreshold);
        return this;
    }

    public HttpEditor setBatchSync(boolean batchSync) {
        put("batchSync", batchSync);
        return this;
    }

    public HttpEditor setDisableAutoSyncOnCellular(boolean disableAutoSyncOnCellular) {
        put("disableAutoSyncOnCellular", disableAutoSyncOnCellular);
        return this;
    }

    public HttpEditor setHeaders(Object headers) {
        put("headers", headers);
        return this;
    }

    public HttpEditor setMaxBatchSize(int maxBatchSize) {
        put("maxBatchSize", maxBatchSize);
        return this;
    }

    public HttpEditor setMethod(String method) {
        put("method", method);
        return this;
    }

    public HttpEditor setParams(Object params) {
        put("params", params);
        return this;
    }

    public HttpEditor setRootProperty(String rootProperty) {
        put("rootProperty", rootProperty);
        return this;
    }

    public HttpEditor setTimeout(int timeout) {
        // A non-positive value staged here is replaced by the default only at build time, in
        // applyOverride.
        put("timeout", timeout);
        return this;
    }

    public HttpEditor setUrl(String url) {
        put("url", url);
        return this;
    }
}

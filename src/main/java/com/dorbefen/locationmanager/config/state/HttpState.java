/*
 * Holds the http group's settings. The constructor's parameter order must match the Spec indexes,
 * because FieldIndex finds the constructor by the field types in index order, and defaults() and
 * TSConfig's reading and writing all rely on it. Adding a field means adding a parameter at the
 * matching index.
 */
package com.dorbefen.locationmanager.config.state;

import com.dorbefen.locationmanager.config.meta.FieldIndex;
import com.dorbefen.locationmanager.config.meta.SpecIndex;
import com.dorbefen.locationmanager.config.meta.SpecIndex.Spec;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** The "http" config group: where and how recorded locations are sent. Immutable. */
public final class HttpState {
    /**
     * Defaults to the empty string, because defaultString defaults to "".
     */
    @Spec(index = 0) public final String url;
    @Spec(index = 1, defaultString = "POST") public final String method;
    @Spec(index = 2) public final JSONObject headers;
    @Spec(index = 3) public final JSONObject params;
    @Spec(index = 4, defaultString = "location") public final String rootProperty;
    /** Milliseconds. */
    @Spec(index = 5, defaultInt = 60000) public final int timeout;
    @Spec(index = 6, defaultBool = true) public final boolean autoSync;
    /**
     * Defaults to 0.
     */
    @Spec(index = 7) public final int autoSyncThreshold;
    @Spec(index = 8) public final boolean batchSync;
    /** -1 for no limit. */
    @Spec(index = 9, defaultInt = -1) public final int maxBatchSize;
    @Spec(index = 10) public final boolean disableAutoSyncOnCellular;

    public HttpState(String url, String method, JSONObject headers, JSONObject params, String rootProperty,
                     int timeout, boolean autoSync, int autoSyncThreshold, boolean batchSync, int maxBatchSize,
                     boolean disableAutoSyncOnCellular) {
        this.url = url;
        this.method = method;
        this.headers = headers;
        this.params = params;
        this.rootProperty = rootProperty;
        this.timeout = timeout;
        this.autoSync = autoSync;
        this.autoSyncThreshold = autoSyncThreshold;
        this.batchSync = batchSync;
        this.maxBatchSize = maxBatchSize;
        this.disableAutoSyncOnCellular = disableAutoSyncOnCellular;
    }

    /** Every field at its spec default. */
    public static HttpState defaults() {
        FieldIndex idx = FieldIndex.get();
        List<Object> args = new ArrayList<>();
        // Defaults are collected in index order: "", "POST", {}, {}, "location", 60000, true, 0,
        // false, -1, false.
        for (FieldIndex.Meta meta : idx.orderedByGroup.get("http")) args.add(SpecIndex.defaultFor(meta));
        try {
            // The constructor is called reflectively with those arguments, so a mismatch between
            // spec order and the constructor shows up as an IllegalStateException here or when
            // FieldIndex is built.
            return (HttpState) idx.ctorsByGroup.get("http").invoke(args.toArray());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

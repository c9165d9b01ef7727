/*
 * Holds the settings every position request shares, copied once from a builder into final fields.
 * Each subclass builder extends Builder with itself as B, as TSWatchPositionRequest.Builder does.
 * That is what the (B) casts rely on, so the shared setters return the subclass builder and a
 * chain can still reach its own setters and build().
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;

import org.json.JSONObject;

/** What the two position requests share: a timeout in seconds, persist, extras and the callback. */
public abstract class TSLocationRequest {
    public final Context context;
    public final int timeout;
    public final boolean persist;
    public final JSONObject extras;
    public final TSLocationCallback callback;

    /**
     * Copies the builder's values at this moment, so later setter calls on the builder don't
     * change this request's fields.
     */
    TSLocationRequest(Builder<?> builder) {
        this.context = builder.context;
        this.timeout = builder.timeout;
        this.persist = builder.persist;
        this.extras = builder.extras;
        this.callback = builder.callback;
    }

    @SuppressWarnings("unchecked")
    public abstract static class Builder<B extends Builder<B>> {
        final Context context;
        int timeout;
        boolean persist;
        JSONObject extras;
        TSLocationCallback callback;

        /**
         * timeout has no default here; each subclass builder passes its own, while extras and
         * callback stay null until set.
         */
        Builder(Context context, int timeout) {
            this.context = context;
            this.timeout = timeout;
        }

        public B setTimeout(int timeout) {
            this.timeout = timeout;
            return (B) this;
        }

        public B setPersist(boolean persist) {
            this.persist = persist;
            return (B) this;
        }

        public B setExtras(JSONObject extras) {
            this.extras = extras;
            return (B) this;
        }

        public B setCallback(TSLocationCallback callback) {
            this.callback = callback;
            return (B) this;
        }
    }
}

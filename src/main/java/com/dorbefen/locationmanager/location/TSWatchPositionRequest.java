/*
 * Adds a repeat interval to the shared request settings. Its builder starts from a 60-second
 * timeout and a 1000 ms interval, and either can be changed before build().
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;

/** A stream of positions, one each interval (ms); a timeout without a fix is reported. */
public final class TSWatchPositionRequest extends TSLocationRequest {
    public final long interval;

    private TSWatchPositionRequest(Builder builder) {
        super(builder);
        this.interval = builder.interval;
    }

    public static final class Builder extends TSLocationRequest.Builder<Builder> {
        private long interval = 1000;

        public Builder(Context context) {
            super(context, 60);
        }

        public Builder setInterval(long interval) {
            this.interval = interval;
            return this;
        }

        /**
         * Each call builds a new request from the builder's current values.
         */
        public TSWatchPositionRequest build() {
            return new TSWatchPositionRequest(this);
        }
    }
}

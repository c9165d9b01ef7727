/*
 * Holds a one-shot position request's sampling limits on top of the common request fields. The
 * Builder fills in defaults, then build copies them into final fields that TSLocationManager
 * reads.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;

/**
 * One position: a last fix younger than maximumAge (ms), else the best of up to samples fixes,
 * or the first within desiredAccuracy (m).
 */
public final class TSCurrentPositionRequest extends TSLocationRequest {
    public final double desiredAccuracy;
    public final long maximumAge;
    public final int samples;

    private TSCurrentPositionRequest(Builder builder) {
        super(builder);
        this.desiredAccuracy = builder.desiredAccuracy;
        this.maximumAge = builder.maximumAge;
        this.samples = builder.samples;
    }

    public static final class Builder extends TSLocationRequest.Builder<Builder> {
        /**
         * At the default of 0 m, sampling stops early only on a fix that reports 0 accuracy, so it
         * normally waits for samples fixes.
         */
        private double desiredAccuracy;
        /**
         * At the default of 0 ms, a last fix is reused only if its age comes out negative, so
         * fresh fixes are sampled.
         */
        private long maximumAge;
        /**
         * With 1 or less, the first fix ends the sampling.
         */
        private int samples = 3;

        public Builder(Context context) {
            super(context, 30);
        }

        public Builder setDesiredAccuracy(double desiredAccuracy) {
            this.desiredAccuracy = desiredAccuracy;
            return this;
        }

        public Builder setMaximumAge(long maximumAge) {
            this.maximumAge = maximumAge;
            return this;
        }

        public Builder setSamples(int samples) {
            this.samples = samples;
            return this;
        }

        public TSCurrentPositionRequest build() {
            return new TSCurrentPositionRequest(this);
        }
    }
}

/*
 * Immutable holder of one activity reading; both values are set once in the constructor.
 */
package com.dorbefen.locationmanager.event;

/** The detected activity (still, on_foot, in_vehicle, ...) and its confidence in percent. */
public final class ActivityChangeEvent {
    public final String activity;
    public final int confidence;

    public ActivityChangeEvent(String activity, int confidence) {
        this.activity = activity;
        this.confidence = confidence;
    }
}

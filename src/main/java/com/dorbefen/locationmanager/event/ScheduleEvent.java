/*
 * Holds the state object by reference; the Kotlin view copies it.
 */
package com.dorbefen.locationmanager.event;

import org.json.JSONObject;

/** The scheduler started or stopped, with the engine's state then. */
public final class ScheduleEvent {
    public final JSONObject state;

    public ScheduleEvent(JSONObject state) {
        this.state = state;
    }
}

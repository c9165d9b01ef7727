/*
 * Immutable carrier of one power-save state, set once in the constructor.
 */
package com.dorbefen.locationmanager.event;

/** The device's power-save mode, on or off. */
public final class PowerSaveModeChangeEvent {
    public final boolean isPowerSaveMode;

    public PowerSaveModeChangeEvent(boolean isPowerSaveMode) {
        this.isPowerSaveMode = isPowerSaveMode;
    }
}

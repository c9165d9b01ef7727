/*
 * Immutable carrier of one connectivity state, set once in the constructor.
 */
package com.dorbefen.locationmanager.event;

/** The device's network connection, up or down. */
public final class ConnectivityChangeEvent {
    public final boolean connected;

    public ConnectivityChangeEvent(boolean connected) {
        this.connected = connected;
    }
}

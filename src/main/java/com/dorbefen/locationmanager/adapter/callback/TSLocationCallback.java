/*
 * Receives location events, or an integer error code: 1 or 408.
 */
package com.dorbefen.locationmanager.adapter.callback;

import com.dorbefen.locationmanager.event.LocationEvent;

/** Receives locations, or an error code: 1 permission denied, 408 timeout. */
public interface TSLocationCallback {
    int PERMISSION_DENIED = 1;
    int TIMEOUT = 408;

    void onLocation(LocationEvent event);

    void onError(Integer errorCode);
}

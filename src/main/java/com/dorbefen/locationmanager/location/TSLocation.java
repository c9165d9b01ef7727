/*
 * Wraps an Android Location with a random uuid, a type code, and the motion state and odometer
 * that config held when it was built. It renders all of this as the JSON that DataStore stores and
 * HttpService sends. extras is the one field set after construction.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;

import com.dorbefen.locationmanager.config.TSConfig;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** A device fix as the engine records it: with its kind, the motion state and the odometer then. */
public class TSLocation {
    public static final int TYPE_TRACKING = 0;
    public static final int TYPE_MOTIONCHANGE = 1;
    public static final int TYPE_CURRENT = 2;
    public static final int TYPE_WATCH = 3;
    /**
     * Indexed by type, so type must be 0 to 3; any other value makes toJson throw
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] EVENTS = {"location", "motionchange", "current", "watch"};

    public final String uuid = UUID.randomUUID().toString();
    public final int type;
    public final Location location;
    public final boolean isMoving;
    public final float odometer;
    public JSONObject extras;

    public TSLocation(Context context, int type, Location location) {
        TSConfig config = TSConfig.getInstance(context);
        this.type = type;
        this.location = location;
        // Read at construction, so later config changes don't alter this record.
        this.isMoving = config.isMoving();
        this.odometer = config.getOdometer();
    }

    public JSONObject toJson() throws JSONException {
        JSONObject coords = new JSONObject()
                .put("latitude", location.getLatitude())
                .put("longitude", location.getLongitude())
                .put("accuracy", location.getAccuracy())
                .put("speed", location.getSpeed())
                .put("heading", location.getBearing())
                .put("altitude", location.getAltitude());
        // putOpt leaves extras out when it is null; a watch fix from a request without extras
        // gives event watch and no extras key.
        return new JSONObject()
                .put("uuid", uuid)
                .put("timestamp", location.getTime())
                .put("event", EVENTS[type])
                .put("is_moving", isMoving)
                .put("odometer", odometer)
                .put("coords", coords)
                .putOpt("extras", extras);
    }
}

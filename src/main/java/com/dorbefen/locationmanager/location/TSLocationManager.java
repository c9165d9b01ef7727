/*
 * Gets fixes from Android's LocationManager and hands them on as LocationEvents.
 * getCurrentPosition uses a fresh enough last fix at once; otherwise it starts a Sampler that
 * listens to GPS until it has enough samples, a precise enough fix, or its timeout. watchPosition
 * starts a Watch that passes on every fix and re-arms its timeout. Listener callbacks and timeouts
 * all run on the main looper, so Sampler and Watch fields are touched from one thread.
 */
package com.dorbefen.locationmanager.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.DataStore;
import com.dorbefen.locationmanager.event.LocationEvent;

import java.util.ArrayList;
import java.util.List;

/** The device's fixes: the last one, position requests and updates. One per application context. */
public final class TSLocationManager {
    public interface LocationCallback {
        void onLocation(Location location);

        void onFailure(String error);
    }

    private static TSLocationManager instance;

    private final Context context;
    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Only watches are kept; a Sampler stays alive through its listener registration and its
     * posted timeout.
     */
    private final List<Watch> watches = new ArrayList<>();

    private TSLocationManager(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized TSLocationManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) instance = new TSLocationManager(app);
        return instance;
    }

    public boolean hasPermission() {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** The newest of the enabled providers' last fixes. */
    public void getLastLocation(LocationCallback callback) {
        if (!hasPermission()) {
            callback.onFailure("Permission denied");
            return;
        }
        Location last = null;
        // Only enabled providers are asked, and the newest fix wins whatever its accuracy: a
        // network fix at t=200 beats a GPS fix at t=100.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) last = location;
        }
        if (last == null) callback.onFailure("No last location");
        else callback.onLocation(last);
    }

    public void requestUpdates(long interval, LocationListener listener) {
        // Uses GPS only, with a minimum distance of 0, so interval alone paces updates; an
        // interval of 0 asks for fixes as fast as they come.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 0f, listener, Looper.getMainLooper());
    }

    public void removeUpdates(LocationListener listener) {
        locationManager.removeUpdates(listener);
    }

    /**
     * When a fresh last fix exists, the callback runs before this returns, on the caller's thread;
     * otherwise it comes later from the Sampler, on the main thread.
     */
    public void getCurrentPosition(TSCurrentPositionRequest request) {
        if (!hasPermission()) {
            // Checked here because getLastLocation's permission failure would otherwise start a
            // Sampler that asks for updates without permission.
            request.callback.onError(TSLocationCallback.PERMISSION_DENIED);
            return;
        }
        getLastLocation(new LocationCallback() {
            @Override
            public void onLocation(Location last) {
                // With maximumAge 60000, a fix 30 s old is delivered as it is; at 90 s old, a
                // Sampler runs instead.
                if (System.currentTimeMillis() - last.getTime() < request.maximumAge) {
                    deliver(request, last, TSLocation.TYPE_CURRENT);
                } else {
                    new Sampler(request);
                }
            }

            @Override
            public void onFailure(String error) {
                new Sampler(request);
            }
        });
    }

    public void watchPosition(TSWatchPositionRequest request) {
        if (!hasPermission()) {
            request.callback.onError(TSLocationCallback.PERMISSION_DENIED);
            return;
        }
        watches.add(new Watch(request));
    }

    public void stopWatchPosition() {
        for (Watch watch : watches) {
            // Both are removed so that neither a later fix nor a pending timeout reaches a stopped
            // watch.
            removeUpdates(watch);
            handler.removeCallbacks(watch);
        }
        watches.clear();
    }

    private void deliver(TSLocationRequest request, Location location, int type) {
        TSLocation tsLocation = new TSLocation(context, type, location);
        // The request's extras object is attached by reference, so every fix of one watch shares
        // it.
        tsLocation.extras = request.extras;
        // Passing sync true lets this store trigger auto-sync; the callback runs whether or not
        // storing succeeded.
        if (request.persist) DataStore.getInstance(context).tryPersist(tsLocation, true);
        request.callback.onLocation(LocationEvent.buildWithTSLocation(tsLocation));
    }

    /** Takes fixes for a current-position request; as a Runnable, its timeout. */
    private final class Sampler implements LocationListener, Runnable {
        private final TSCurrentPositionRequest request;
        private Location best;
        private int count;

        Sampler(TSCurrentPositionRequest request) {
            this.request = request;
            requestUpdates(0, this);
            // request.timeout is in seconds, so 30 gives a 30000 ms timer.
            handler.postDelayed(this, request.timeout * 1000L);
        }

        @Override
        public void onLocationChanged(Location location) {
            count++;
            // A smaller accuracy value means a tighter radius; on a tie, the earlier fix stays.
            if (best == null || location.getAccuracy() < best.getAccuracy()) best = location;
            // With samples 3 and desiredAccuracy 10, fixes of 25 m and 8 m stop at the second and
            // deliver the 8 m fix; fixes of 25, 15 and 12 m stop at the third and deliver 12 m.
            if (count >= request.samples || location.getAccuracy() <= request.desiredAccuracy) finish();
        }

        /** At the timeout: the best fix so far, or the timeout error when there is none. */
        @Override
        public void run() {
            // Even with fewer than samples fixes, the best one so far is delivered.
            if (best != null) {
                finish();
            } else {
                // No fix came, so updates stop and only the timeout error is reported.
                removeUpdates(this);
                request.callback.onError(TSLocationCallback.TIMEOUT);
            }
        }

        private void finish() {
            removeUpdates(this);
            // Removing the pending timeout keeps run from delivering a second time after finish.
            handler.removeCallbacks(this);
            deliver(request, best, TSLocation.TYPE_CURRENT);
        }
    }

    /** Hands each fix of a watch on; as a Runnable, the timeout since the last fix. */
    private final class Watch implements LocationListener, Runnable {
        private final TSWatchPositionRequest request;

        Watch(TSWatchPositionRequest request) {
            this.request = request;
            requestUpdates(request.interval, this);
            handler.postDelayed(this, request.timeout * 1000L);
        }

        @Override
        public void onLocationChanged(Location location) {
            // Re-arming after each fix means the error fires only after timeout seconds pass with
            // no fix.
            handler.removeCallbacks(this);
            handler.postDelayed(this, request.timeout * 1000L);
            deliver(request, location, TSLocation.TYPE_WATCH);
        }

        @Override
        public void run() {
            // The watch keeps its updates and its list entry after this error, so a later fix
            // re-arms the timer.
            request.callback.onError(TSLocationCallback.TIMEOUT);
        }
    }
}

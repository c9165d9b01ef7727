/*
 * Turns platform location updates and system broadcasts into named events on EventManager, and
 * keeps its on/off, mode, motion and odometer state in TSConfig so that a later launch can see it.
 * ready() registers the broadcast receiver once and resumes location tracking if a previous start
 * left it enabled. start() and startGeofences() go through track(), which checks permission before
 * changing any state. Each tracked fix goes through onTrackingLocation, which advances the
 * odometer, persists the fix and posts it as "location". The on* methods subscribe to one event
 * name each, and removeListeners undoes all of them.
 */
package com.dorbefen.locationmanager.adapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.data.DataStore;
import com.dorbefen.locationmanager.event.ActivityChangeEvent;
import com.dorbefen.locationmanager.event.ConnectivityChangeEvent;
import com.dorbefen.locationmanager.event.EventManager;
import com.dorbefen.locationmanager.event.EventManager.EventListener;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.GeofencesChangeEvent;
import com.dorbefen.locationmanager.event.HeartbeatEvent;
import com.dorbefen.locationmanager.event.HttpEvent;
import com.dorbefen.locationmanager.event.LocationEvent;
import com.dorbefen.locationmanager.event.LocationFilterEvent;
import com.dorbefen.locationmanager.event.LocationProviderChangeEvent;
import com.dorbefen.locationmanager.event.ScheduleEvent;
import com.dorbefen.locationmanager.location.TSCurrentPositionRequest;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.location.TSWatchPositionRequest;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The engine: tracking, the scheduler, positions and the odometer. Its events are posted by name
 * on {@link EventManager}; each on* method subscribes to one. One per application context.
 */
public final class BackgroundGeolocation {
    /**
     * One engine for the process; getInstance replaces it when it is called with a different
     * application context.
     */
    private static BackgroundGeolocation instance;

    private final Context context;
    private final TSConfig config;
    private final EventManager events;
    private final TSLocationManager locationManager;
    /**
     * One remover per on* subscription, kept so that removeListeners can undo them all.
     */
    private final List<Runnable> subscriptions = new ArrayList<>();
    /**
     * Held in a field because each method reference is a new object: requestUpdates and
     * removeUpdates must get this same instance, or the remove would not match.
     */
    private final LocationListener tracker = this::onTrackingLocation;
    /**
     * The previous tracked fix, kept in memory only, so the first fix after each new instance adds
     * nothing to the odometer.
     */
    private Location lastTrackingLocation;
    private Activity activity;
    /**
     * Keeps the receiver from being registered twice when ready is called again on the same
     * instance.
     */
    private boolean ready;

    /** The system's broadcasts, heard while ready, become the engine's events. */
    private final BroadcastReceiver systemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // Only the three actions in ready's filter reach this switch; any other action falls
            // through with no event.
            switch (intent.getAction()) {
                case LocationManager.PROVIDERS_CHANGED_ACTION:
                    // The current provider state is read from LocationManager, not from the
                    // intent's extras.
                    LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    events.post("providerchange", new LocationProviderChangeEvent(lm.isLocationEnabled(),
                            lm.isProviderEnabled(LocationManager.GPS_PROVIDER),
                            lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)));
                    break;
                case PowerManager.ACTION_POWER_SAVE_MODE_CHANGED:
                    events.post("powersavechange", ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isPowerSaveMode());
                    break;
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                    // With no active network, this posts a disconnected event.
                    events.post("connectivitychange", new ConnectivityChangeEvent(network != null && network.isConnected()));
                    break;
            }
        }
    };

    private BackgroundGeolocation(Context context) {
        this.context = context;
        this.config = TSConfig.getInstance(context);
        this.events = EventManager.getInstance(context);
        this.locationManager = TSLocationManager.getInstance(context);
    }

    public static synchronized BackgroundGeolocation getInstance(Context context) {
        // Normalising to the application context means an Activity passed in neither makes a
        // second engine nor stays referenced after it is destroyed.
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) instance = new BackgroundGeolocation(app);
        return instance;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /** Readies the engine: listens to the system once a launch, and resumes tracking that was on. */
    public void ready(TSCallback callback) {
        // Runs on every call, so the reboot and background-launch flags are refreshed each time
        // ready is called.
        config.markReady();
        if (!ready) {
            IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
            filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(systemReceiver, filter);
            ready = true;
        }
        // Tracking resumes only when the persisted state says it was enabled in location mode and
        // permission is still granted; geofence mode resumes no updates here.
        if (config.getEnabled() && config.getTrackingMode() == TSConfig.TRACKING_MODE_LOCATION
                && locationManager.hasPermission()) {
            locationManager.requestUpdates(0, tracker);
        }
        // Succeeds even when tracking could not resume for lack of permission; only start and
        // startGeofences report a permission failure.
        callback.onSuccess();
    }

    public void start(TSCallback callback) {
        track(TSConfig.TRACKING_MODE_LOCATION, callback);
    }

    /** Tracking by geofences alone: no location updates. */
    public void startGeofences(TSCallback callback) {
        track(TSConfig.TRACKING_MODE_GEOFENCES, callback);
    }

    private void track(int trackingMode, TSCallback callback) {
        // Checked before anything changes, so a denied start leaves the mode and the enabled flag
        // as they were.
        if (!locationManager.hasPermission()) {
            callback.onFailure("Permission denied");
            return;
        }
        config.setTrackingMode(trackingMode);
        // Switching to geofence mode removes updates that a location-mode start may have
        // requested.
        if (trackingMode == TSConfig.TRACKING_MODE_LOCATION) locationManager.requestUpdates(0, tracker);
        else locationManager.removeUpdates(tracker);
        setEnabled(true);
        callback.onSuccess();
    }

    public void stop(TSCallback callback) {
        locationManager.removeUpdates(tracker);
        setEnabled(false);
        callback.onSuccess();
    }

    private void setEnabled(boolean enabled) {
        // Only a real change posts an event: calling start twice posts one enabledchange(true).
        if (config.getEnabled() == enabled) return;
        config.setEnabled(enabled);
        events.post("enabledchange", enabled);
    }

    /** Each tracked fix advances the odometer, is stored and is posted. */
    private void onTrackingLocation(Location location) {
        if (lastTrackingLocation != null) {
            // Example: a previous fix 120 m away and a new fix with accuracy 8 add 120 to the
            // odometer and 8 to its error.
            config.setOdometer(config.getOdometer() + lastTrackingLocation.distanceTo(location),
                    config.getOdometerError() + location.getAccuracy());
        }
        lastTrackingLocation = location;
        TSLocation tsLocation = new TSLocation(context, TSLocation.TYPE_TRACKING, location);
        DataStore.getInstance(context).tryPersist(tsLocation, true);
        events.post("location", LocationEvent.buildWithTSLocation(tsLocation));
    }

    /** True when the scheduler was off and starts now. */
    public boolean startSchedule() {
        // Read before the write; a second startSchedule returns false but still posts a schedule
        // event.
        boolean started = !config.getSchedulerEnabled();
        setScheduler(true);
        return started;
    }

    public void stopSchedule() {
        setScheduler(false);
    }

    private void setScheduler(boolean enabled) {
        config.setSchedulerEnabled(enabled);
        // Posts the full state snapshot even when the flag did not change.
        events.post("schedule", new ScheduleEvent(config.getState()));
    }

    /** Sets the motion state, and posts the latest fix as the motion change. */
    public void changePace(boolean isMoving) {
        // Stored before the fix is fetched; when no fix is available, only a warning is logged and
        // no motionchange is posted.
        config.setIsMoving(isMoving);
        locationManager.getLastLocation(new TSLocationManager.LocationCallback() {
            @Override
            public void onLocation(Location location) {
                events.post("motionchange", LocationEvent.buildWithTSLocation(
                        new TSLocation(context, TSLocation.TYPE_MOTIONCHANGE, location)));
            }

            @Override
            public void onFailure(String error) {
                TSLog.logger.warn("[changePace] no location for the motion change: " + error);
            }
        });
    }

    public float getOdometer() {
        return config.getOdometer();
    }

    /** Sets the odometer, then answers with the latest fix, or a fresh one when there is none. */
    public void setOdometer(double value, TSLocationCallback callback) {
        // The value is narrowed to float, and the error resets to 0 so the new reading starts with
        // no counted inaccuracy.
        config.setOdometer((float) value, 0f);
        // A maximum age of Long.MAX_VALUE accepts any cached fix, and one sample is enough for the
        // reply.
        getCurrentPosition(new TSCurrentPositionRequest.Builder(context)
                .setMaximumAge(Long.MAX_VALUE).setSamples(1).setCallback(callback).build());
    }

    public void getCurrentPosition(TSCurrentPositionRequest request) {
        locationManager.getCurrentPosition(request);
    }

    public void watchPosition(TSWatchPositionRequest request) {
        locationManager.watchPosition(request);
    }

    public void stopWatchPosition(TSCallback callback) {
        locationManager.stopWatchPosition();
        callback.onSuccess();
    }

    /**
     * Registers the listener, records how to remove it, and returns an AutoCloseable whose close
     * removes that one listener.
     */
    private AutoCloseable subscribe(String name, EventListener<?> listener) {
        events.addListener(name, listener);
        Runnable remove = () -> events.removeListener(name, listener);
        subscriptions.add(remove);
        return remove::run;
    }

    public AutoCloseable onLocation(TSLocationCallback callback) {
        // Only onLocation is wired; these subscriptions never call the callback's onError.
        return subscribe("location", (EventListener<LocationEvent>) callback::onLocation);
    }

    public AutoCloseable onMotionChange(TSLocationCallback callback) {
        return subscribe("motionchange", (EventListener<LocationEvent>) callback::onLocation);
    }

    public AutoCloseable onHttp(EventListener<HttpEvent> listener) {
        return subscribe("http", listener);
    }

    public AutoCloseable onGeofence(EventListener<GeofenceEvent> listener) {
        return subscribe("geofence", listener);
    }

    public AutoCloseable onHeartbeat(EventListener<HeartbeatEvent> listener) {
        return subscribe("heartbeat", listener);
    }

    public AutoCloseable onActivityChange(EventListener<ActivityChangeEvent> listener) {
        return subscribe("activitychange", listener);
    }

    public AutoCloseable onLocationFilter(EventListener<LocationFilterEvent> listener) {
        return subscribe("locationfilter", listener);
    }

    public AutoCloseable onLocationProviderChange(EventListener<LocationProviderChangeEvent> listener) {
        return subscribe("providerchange", listener);
    }

    public AutoCloseable onGeofencesChange(EventListener<GeofencesChangeEvent> listener) {
        return subscribe("geofenceschange", listener);
    }

    public AutoCloseable onSchedule(EventListener<ScheduleEvent> listener) {
        return subscribe("schedule", listener);
    }

    public AutoCloseable onPowerSaveChange(EventListener<Boolean> listener) {
        return subscribe("powersavechange", listener);
    }

    public AutoCloseable onConnectivityChange(EventListener<ConnectivityChangeEvent> listener) {
        return subscribe("connectivitychange", listener);
    }

    public AutoCloseable onEnabledChange(EventListener<Boolean> listener) {
        return subscribe("enabledchange", listener);
    }

    public AutoCloseable onNotificationAction(EventListener<String> listener) {
        return subscribe("notificationaction", listener);
    }

    /** Removes every listener that the on* methods added. */
    public void removeListeners() {
        for (Runnable remove : subscriptions) remove.run();
        // Cleared after the removers run, so a second call does nothing.
        subscriptions.clear();
    }
}

/*
 * Keeps the engine's persisted state and config in the "TSConfig" SharedPreferences file. Plain
 * getters and setters cover the state: enabled, motion, tracking mode, scheduler and odometer. The
 * http group is stored as JSON, read back over HttpState's defaults, and written only through an
 * Editor's commit together with the authorization token. markReady records boot bookkeeping each
 * time the engine becomes ready. Writes use apply(), so they reach memory at once and disk later.
 */
package com.dorbefen.locationmanager.config;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.dorbefen.locationmanager.config.edit.HttpEditor;
import com.dorbefen.locationmanager.config.meta.FieldIndex;
import com.dorbefen.locationmanager.config.state.HttpState;
import com.dorbefen.locationmanager.util.ReflectionHelper;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The engine's config and state, kept in SharedPreferences so that a later launch sees them. The
 * config changes through an {@link Editor}; the state is written by the engine. One per
 * application context.
 */
public final class TSConfig {
    /**
     * Stored under "trackingMode"; when nothing is stored, getTrackingMode returns location mode.
     */
    public static final int TRACKING_MODE_GEOFENCES = 0;
    public static final int TRACKING_MODE_LOCATION = 1;

    private static TSConfig instance;

    private final Context context;
    private final SharedPreferences prefs;

    private TSConfig(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("TSConfig", Context.MODE_PRIVATE);
    }

    public static synchronized TSConfig getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Same rule as the engine: one instance per application context, replaced when the context
        // changes.
        if (instance == null || instance.context != app) instance = new TSConfig(app);
        return instance;
    }

    /** True until the engine has been made ready once. */
    public boolean isFirstBoot() {
        return !prefs.getBoolean("booted", false);
    }

    /**
     * Called as the engine becomes ready in a launch: no longer the first boot, whether the
     * device rebooted since the last launch, by the system's boot count, and whether the process
     * was in the background, with no screen in front.
     */
    public void markReady() {
        // When the setting is absent, 0 is used as the boot count.
        int bootCount = Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, 0);
        // A reboot is reported only when a count was stored earlier and differs: stored 5 with
        // current 6 gives true, and the first ready ever gives false.
        boolean rebooted = prefs.contains("bootCount") && prefs.getInt("bootCount", 0) != bootCount;
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        // Fills in the process's importance; anything other than foreground counts as a background
        // launch.
        ActivityManager.getMyMemoryState(process);
        prefs.edit().putBoolean("booted", true).putInt("bootCount", bootCount)
                .putBoolean("didDeviceReboot", rebooted)
                .putBoolean("didLaunchInBackground",
                        process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                .apply();
    }

    public boolean didDeviceReboot() {
        return prefs.getBoolean("didDeviceReboot", false);
    }

    public boolean didLaunchInBackground() {
        return prefs.getBoolean("didLaunchInBackground", false);
    }

    public boolean getEnabled() {
        return prefs.getBoolean("enabled", false);
    }

    public void setEnabled(boolean enabled) {
        prefs.edit().putBoolean("enabled", enabled).apply();
    }

    public boolean isMoving() {
        return prefs.getBoolean("isMoving", false);
    }

    public void setIsMoving(boolean isMoving) {
        prefs.edit().putBoolean("isMoving", isMoving).apply();
    }

    public Integer getTrackingMode() {
        return prefs.getInt("trackingMode", TRACKING_MODE_LOCATION);
    }

    public void setTrackingMode(int trackingMode) {
        prefs.edit().putInt("trackingMode", trackingMode).apply();
    }

    public boolean getSchedulerEnabled() {
        return prefs.getBoolean("schedulerEnabled", false);
    }

    public void setSchedulerEnabled(boolean schedulerEnabled) {
        prefs.edit().putBoolean("schedulerEnabled", schedulerEnabled).apply();
    }

    /** Metres travelled while tracking. */
    public float getOdometer() {
        return prefs.getFloat("odometer", 0f);
    }

    /** The summed accuracy, in metres, of the fixes that the odometer counted since it was set. */
    public float getOdometerError() {
        return prefs.getFloat("odometerError", 0f);
    }

    public void setOdometer(float odometer, float odometerError) {
        prefs.edit().putFloat("odometer", odometer).putFloat("odometerError", odometerError).apply();
    }

    /** The stored authorization token, or null. */
    public JSONObject getAuthorization() {
        try {
            String token = prefs.getString("authorization", null);
            return token == null ? null : new JSONObject(token);
        } catch (JSONException e) {
            // Unparseable stored text is treated the same as having no token.
            return null;
        }
    }

    /** The http group: HttpState's defaults until an editor commits it. */
    public HttpState getHttp() {
        HttpEditor kept = new HttpEditor(HttpState.defaults(), false);
        try {
            // With nothing stored, the JSON is empty and the result is HttpState.defaults().
            JSONObject json = new JSONObject(prefs.getString("http", "{}"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Each stored key is applied over the defaults, so keys missing from storage keep
                // their defaults.
                kept.put(key, json.get(key));
            }
        } catch (JSONException e) {
            // Corrupt stored http JSON is an error here, not a silent fall back to defaults.
            throw new IllegalStateException(e);
        }
        return kept.build();
    }

    /** The state that the scheduler's events carry. */
    public JSONObject getState() {
        try {
            // A fresh snapshot on every call, read from the preferences as they are at that
            // moment.
            return new JSONObject().put("enabled", getEnabled()).put("isMoving", isMoving())
                    .put("trackingMode", getTrackingMode()).put("schedulerEnabled", getSchedulerEnabled())
                    .put("odometer", getOdometer());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An editor of the kept config. */
    public Editor edit() {
        return new Editor(false);
    }

    /** An editor that starts from the config's defaults, not from what is kept. */
    public Editor editFromDefaults() {
        return new Editor(true);
    }

    /** Stages config changes; commit keeps them. */
    public final class Editor {
        /** The http group's changes. */
        public final HttpEditor http;
        private final boolean fromDefaults;
        private JSONObject authorization;
        private boolean authorizationSet;

        Editor(boolean fromDefaults) {
            this.fromDefaults = fromDefaults;
            // The http editor starts from the kept group, or from the defaults for an editor built
            // from defaults.
            this.http = new HttpEditor(fromDefaults ? HttpState.defaults() : getHttp());
        }

        public JSONObject getAuthorization() {
            // A staged value wins; an editor built from defaults with nothing staged returns null,
            // so its commit removes the kept token.
            return (authorizationSet || fromDefaults) ? authorization : TSConfig.this.getAuthorization();
        }

        public void setAuthorization(JSONObject authorization) {
            this.authorization = authorization;
            this.authorizationSet = true;
        }

        public void commit() {
            SharedPreferences.Editor editor = prefs.edit();
            JSONObject token = getAuthorization();
            // A null token removes the key, so getAuthorization then returns null.
            if (token == null) editor.remove("authorization");
            else editor.putString("authorization", token.toString());
            HttpState state = http.build();
            JSONObject json = new JSONObject();
            try {
                // Every http field is written by reflection in index order, under the same keys
                // that getHttp reads back.
                for (FieldIndex.Meta meta : FieldIndex.get().orderedByGroup.get("http")) {
                    json.put(meta.key, ReflectionHelper.createFieldAccessor(meta.field).get(state));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            editor.putString("http", json.toString());
            // The token and the http group go out in one apply, so they change together.
            editor.apply();
        }
    }
}

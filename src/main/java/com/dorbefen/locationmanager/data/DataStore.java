/*
 * Keeps each recorded location as one row of JSON text in a single SQLite table, keyed by an
 * autoincrement id, so id order is insert order. tryPersist writes a row and may then start an
 * HTTP auto-sync. getLocations reads rows back oldest first as id-to-JSON pairs, and destroy
 * deletes the rows whose ids HttpService got accepted. Rows stay until destroy removes them.
 */
package com.dorbefen.locationmanager.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorbefen.locationmanager.http.HttpService;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** The recorded locations, in a SQLite table, oldest first. One per application context. */
public final class DataStore extends SQLiteOpenHelper {
    private static DataStore instance;

    private final Context context;

    private DataStore(Context context) {
        super(context, "locations.db", null, 1);
        this.context = context;
    }

    public static synchronized DataStore getInstance(Context context) {
        Context app = context.getApplicationContext();
        // The same application context returns the existing helper, so every caller shares its
        // cached database; a different context builds a new helper.
        if (instance == null || instance.context != app) instance = new DataStore(app);
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE locations (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT NOT NULL, data TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema so far.
    }

    /**
     * Stores the location. With sync, the HTTP auto-sync may follow. False when it could not be
     * stored.
     */
    public boolean tryPersist(TSLocation location, boolean sync) {
        try {
            ContentValues values = new ContentValues();
            values.put("uuid", location.uuid);
            // A JSONException here means nothing was inserted, and it returns false like a failed
            // insert.
            values.put("data", location.toJson().toString());
            // insertOrThrow reports a failed insert as SQLException, caught below, instead of the
            // -1 that insert returns.
            getWritableDatabase().insertOrThrow("locations", null, values);
            // Runs only after the row is in, so the count that autoSync checks includes this
            // location.
            if (sync) HttpService.getInstance(context).autoSync();
            return true;
        } catch (JSONException | SQLException e) {
            TSLog.logger.warn("[DataStore.tryPersist] " + e.getMessage());
            return false;
        }
    }

    public long count() {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "locations");
    }

    /** Up to limit records (all when limit is below 1), oldest first, by id. */
    public Map<Long, JSONObject> getLocations(int limit) {
        Map<Long, JSONObject> locations = new LinkedHashMap<>();
        // Ordering by id gives oldest first. A limit of 0 or less passes null, which leaves out
        // the LIMIT clause; a limit of 1 gives just the lowest id.
        try (Cursor c = getReadableDatabase().query("locations", new String[] {"id", "data"}, null, null,
                null, null, "id", limit < 1 ? null : String.valueOf(limit))) {
            while (c.moveToNext()) locations.put(c.getLong(0), new JSONObject(c.getString(1)));
        } catch (JSONException e) {
            // A row that doesn't parse fails the whole read rather than being skipped.
            throw new IllegalStateException(e);
        }
        return locations;
    }

    public void destroy(Collection<Long> ids) {
        String[] args = new String[ids.size()];
        int i = 0;
        // One ? per id keeps the ids as bound arguments; ids 4 and 7 give id IN (?,?) with
        // arguments 4 and 7.
        for (Long id : ids) args[i++] = String.valueOf(id);
        getWritableDatabase().delete("locations",
                "id IN (" + String.join(",", Collections.nCopies(args.length, "?")) + ")", args);
    }
}

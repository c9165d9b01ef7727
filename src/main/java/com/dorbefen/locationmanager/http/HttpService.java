/*
 * Drains the DataStore to the configured url on one background thread. autoSync checks config,
 * store size and network type, then queues sync. sync reads the oldest records, wraps them in a
 * JSON body, sends it, and deletes the records only on a 2xx answer. Each round trip is reported
 * on the main thread. Because the executor is single-threaded, syncs queued by several persists
 * run one after another, and a later one may find the store already empty.
 */
package com.dorbefen.locationmanager.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.state.HttpState;
import com.dorbefen.locationmanager.data.DataStore;
import com.dorbefen.locationmanager.event.AuthorizationEvent;
import com.dorbefen.locationmanager.event.EventManager;
import com.dorbefen.locationmanager.event.HttpEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the recorded locations to the http group's url, oldest first, one request a location or,
 * with batchSync, up to maxBatchSize a request. What the server took (2xx) leaves the store; each
 * answer is posted as an http event, and a 401 to a stored token as an authorization event.
 */
public final class HttpService {
    private static HttpService instance;

    private final Context context;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private HttpService(Context context) {
        this.context = context;
    }

    public static synchronized HttpService getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) instance = new HttpService(app);
        return instance;
    }

    /** Syncs when autoSync is on, a url is set, the store holds autoSyncThreshold records, and cellular is allowed. */
    public void autoSync() {
        HttpState http = TSConfig.getInstance(context).getHttp();
        // A null or empty url stops here, before any database or network work.
        if (!http.autoSync || http.url == null || http.url.isEmpty()) return;
        // With autoSyncThreshold 5 and 4 stored rows it returns here; the fifth persist starts a
        // sync.
        if (DataStore.getInstance(context).count() < http.autoSyncThreshold) return;
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // With no active network, network is null, so this rule doesn't hold the sync back.
        if (http.disableAutoSyncOnCellular && network != null && network.getType() == ConnectivityManager.TYPE_MOBILE) return;
        executor.execute(this::sync);
    }

    /** Sends until the store is empty or the server refuses. */
    private void sync() {
        TSConfig config = TSConfig.getInstance(context);
        HttpState http = config.getHttp();
        // Config and token are read once per sync, so a token set meanwhile is first sent by the
        // next sync.
        JSONObject token = config.getAuthorization();
        DataStore store = DataStore.getInstance(context);
        while (true) {
            // Without batchSync it sends one record per request; with it, up to maxBatchSize
            // records, and a maxBatchSize below 1 puts every stored record in one request.
            Map<Long, JSONObject> records = store.getLocations(http.batchSync ? http.maxBatchSize : 1);
            if (records.isEmpty()) return;
            int status;
            String response;
            try {
                // The body is rebuilt from the params' text, so adding the records doesn't change
                // the config's own params object.
                JSONObject body = new JSONObject(http.params.toString());
                body.put(http.rootProperty, http.batchSync
                        ? new JSONArray(records.values()) : records.values().iterator().next());
                HttpURLConnection connection = send(http, token, body);
                status = connection.getResponseCode();
                // Answers of 400 and up have their body on the error stream, which may be null and
                // is then read as empty text.
                InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                response = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException | JSONException e) {
                // Status 0 marks a request that got no HTTP answer; it counts as a failure, and
                // the records stay.
                status = 0;
                // String.valueOf turns a null message into the text null, so the response is never
                // null.
                response = String.valueOf(e.getMessage());
            }
            boolean success = status >= 200 && status < 300;
            // Only the ids just sent are deleted, so rows added during the request wait for the
            // next round of the loop.
            if (success) store.destroy(records.keySet());
            post("http", new HttpEvent(success, status, response));
            if (status == 401 && token != null) post("authorization", new AuthorizationEvent(status, response));
            // Any failure ends the loop, and the unsent records wait for a later sync.
            if (!success) return;
        }
    }

    private HttpURLConnection send(HttpState http, JSONObject token, JSONObject body) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(http.url).openConnection();
        connection.setRequestMethod(http.method);
        // The same timeout, in milliseconds, bounds both connecting and reading.
        connection.setConnectTimeout(http.timeout);
        connection.setReadTimeout(http.timeout);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        // Custom headers are set after Content-Type, so a custom header of that name replaces it,
        // and the Authorization header below replaces a custom one.
        for (Iterator<String> keys = http.headers.keys(); keys.hasNext(); ) {
            String key = keys.next();
            connection.setRequestProperty(key, http.headers.getString(key));
        }
        // A token without accessToken throws JSONException here, which sync reports as status 0.
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token.getString("accessToken"));
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }

    /** Events reach their listeners on the main thread. */
    private void post(String name, Object event) {
        // Listeners run on the main thread, in posting order, rather than on the sync thread.
        handler.post(() -> EventManager.getInstance(context).post(name, event));
    }
}

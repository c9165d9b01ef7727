/*
 * A name-keyed registry of listeners. addListener and removeListener change the lists under the
 * instance lock, and post hands one event object to every listener registered under that name. The
 * cast in post is unchecked, so a listener under a name must accept the type posted there, or it
 * fails with ClassCastException when it uses the event.
 */
package com.dorbefen.locationmanager.event;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Where the engine's events are posted by name, and where their listeners are kept. */
public final class EventManager {
    private static EventManager instance;

    private final Context context;
    private final Map<String, List<EventListener<?>>> listeners = new HashMap<>();

    public interface EventListener<T> {
        void onEvent(T event);
    }

    private EventManager(Context context) {
        this.context = context;
    }

    /** One per application context. */
    public static synchronized EventManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) instance = new EventManager(app);
        return instance;
    }

    public synchronized void addListener(String name, EventListener<?> listener) {
        // Duplicates are kept: the same listener added twice gets each event twice, and one
        // removeListener takes out only one copy.
        listeners.computeIfAbsent(name, n -> new ArrayList<>()).add(listener);
    }

    public synchronized void removeListener(String name, EventListener<?> listener) {
        List<EventListener<?>> named = listeners.get(name);
        if (named != null) named.remove(listener);
    }

    /** Hands the event to each listener of that name, in the order they were added. */
    @SuppressWarnings("unchecked")
    public <T> void post(String name, T event) {
        List<EventListener<?>> named;
        synchronized (this) {
            // Copying under the lock and calling listeners outside it lets a listener add or
            // remove listeners during dispatch without a ConcurrentModificationException.
            named = new ArrayList<>(listeners.getOrDefault(name, new ArrayList<>()));
        }
        for (EventListener<?> listener : named) ((EventListener<T>) listener).onEvent(event);
    }
}

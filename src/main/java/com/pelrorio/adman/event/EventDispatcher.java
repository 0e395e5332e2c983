/*
 * Listener lists are kept per EventType instance in one map and guarded by the dispatcher's lock.
 * Adding a listener inserts it at its priority position. Dispatch copies the list under the lock,
 * then calls each entry outside the lock, but only if that entry is still registered.
 */
package com.pelrorio.adman.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the listeners of each event type and calls them, higher priority first and, at equal
 * priority, in the order they were added. Listeners may add, remove and dispatch while an event
 * is being dispatched; a listener removed meanwhile is not called any more.
 */
public class EventDispatcher {
    private static final int DEFAULT_PRIORITY = 0;

    private static class Entry {
        final EventListener listener;
        final int priority;

        Entry(EventListener listener, int priority) {
            this.listener = listener;
            this.priority = priority;
        }
    }

    /**
     * Each list stays sorted by descending priority. A type is given a list on its first add, and
     * that list is never dropped, even when it becomes empty.
     */
    private final Map<EventType, List<Entry>> listeners = new HashMap<>();

    public <L extends EventListener> void addListener(EventType<?, ?, L> type, L listener) {
        addListener(type, listener, DEFAULT_PRIORITY);
    }

    public synchronized <L extends EventListener> void addListener(EventType<?, ?, L> type, L listener, int priority) {
        List<Entry> list = listeners.get(type);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(type, list);
        }

        // Steps past every entry whose priority is greater than or equal to the new one. For
        // example, with priorities [10, 0, 0], a new 0 lands at index 3 (after the equal ones) and
        // a new 5 lands at index 1.
        int index = 0;
        while (index < list.size() && list.get(index).priority >= priority) {
            index++;
        }
        list.add(index, new Entry(listener, priority));
    }

    public synchronized <L extends EventListener> void removeListener(EventType<?, ?, L> type, L listener) {
        List<Entry> list = listeners.get(type);
        if (list == null) {
            return;
        }

        // Walks backward so that removing an entry does not shift the entries still to be checked.
        // Every entry of that listener is removed, compared by identity.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).listener == listener) {
                list.remove(i);
            }
        }
    }

    public void dispatch(BaseEvent event) {
        final EventType type = event.getEventType();

        final List<Entry> snapshot;
        synchronized (this) {
            List<Entry> list = listeners.get(type);
            if (list == null) {
                return;
            }
            // The copy lets listeners add or remove while the loop runs without altering the list
            // being iterated. The loop also runs without holding the lock.
            snapshot = new ArrayList<>(list);
        }

        for (Entry entry : snapshot) {
            // Entry does not override equals, so contains matches by identity. A listener removed
            // and then re-added during this dispatch gets a new Entry and is skipped for the rest
            // of it.
            if (isRegistered(type, entry)) {
                type.callListener(event, entry.listener);
            }
        }
    }

    private synchronized boolean isRegistered(EventType type, Entry entry) {
        List<Entry> list = listeners.get(type);
        return list != null && list.contains(entry);
    }
}

/*
 * Defines an event that reports whether the phone was locked or unlocked, optionally carrying an
 * Android Context; the shared TYPE descriptor, named "inside", routes each event to a listener's
 * onInsideEvent.
 */
package com.pelrorio.adman.event;

import android.content.Context;

public class InsideEvent extends BaseEvent<InsideEvent.Type, InsideEvent.Listener> {

    public interface Listener extends EventListener {
        void onInsideEvent(InsideEvent event);
    }

    /**
     * One shared descriptor returned by getEventType for every InsideEvent.
     */
    public static final EventType<Type, InsideEvent, Listener> TYPE = new EventType<Type, InsideEvent, Listener>("inside") {
        @Override
        public void callListener(InsideEvent event, Listener listener) {
            listener.onInsideEvent(event);
        }
    };

    private final Context context;

    /**
     * Leaves context null, so getContext callers must handle null.
     */
    public InsideEvent(Type type) {
        this(type, null);
    }

    public InsideEvent(Type type, Context context) {
        super(type);
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public enum Type {
        PHONE_UNLOCKED,
        PHONE_LOCKED
    }

    @Override
    public EventType<Type, InsideEvent, Listener> getEventType() {
        return TYPE;
    }
}

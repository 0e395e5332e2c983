/*
 * Asks for a user action such as pause, skip or click. Listeners registered under TYPE receive it,
 * and target narrows which module the action is meant for.
 */
package com.pelrorio.adman.event;

public class ControlEvent extends BaseEvent<ControlEvent.Type, ControlEvent.Listener> {

    public interface Listener extends EventListener {
        void onControlEvent(ControlEvent event);
    }

    /**
     * The single shared key under which the dispatcher keeps ControlEvent listeners.
     */
    public static final EventType<Type, ControlEvent, Listener> TYPE = new EventType<Type, ControlEvent, Listener>("control") {
        @Override
        public void callListener(ControlEvent event, Listener listener) {
            listener.onControlEvent(event);
        }
    };

    /**
     * The module the event is meant for, as named by AdmanBroadcastReceiver's MODULE_ constants.
     */
    public enum Modules {
        ADMAN,
        VOICE,
        VIEW
    }

    /**
     * null means any module.
     */
    public final Modules target;

    /**
     * With no target, the event is meant for any module.
     */
    public ControlEvent(Type type) {
        this(type, null);
    }

    public ControlEvent(Type type, Modules target) {
        super(type);
        this.target = target;
    }

    public enum Type {
        PAUSE,
        RESUME,
        SKIP,
        CLICK,
        RESTART,
        CLOSE,
        CLICK_POSITIVE,
        CLICK_NEGATIVE
    }

    @Override
    public EventType<Type, ControlEvent, Listener> getEventType() {
        return TYPE;
    }
}

/*
 * Passes news between modules: an ad update, Adman starting, pausing, resuming or completing, and
 * recording starting or stopping. It names the sender and optionally the VASTInline ad. Delivery
 * goes through TYPE to ModuleEvent listeners.
 */
package com.pelrorio.adman.event;

import com.pelrorio.vast.model.VASTInline;

public class ModuleEvent extends BaseEvent<ModuleEvent.Type, ModuleEvent.Listener> {

    public interface Listener extends EventListener {
        void onModuleEvent(ModuleEvent event);
    }

    public static final EventType<Type, ModuleEvent, Listener> TYPE = new EventType<Type, ModuleEvent, Listener>("module") {
        @Override
        public void callListener(ModuleEvent event, Listener listener) {
            listener.onModuleEvent(event);
        }
    };

    /**
     * Names the module that sent the event, as the caller passes it.
     */
    public final String sender;
    /**
     * The ad the event is about; null unless given.
     */
    public final VASTInline ad;

    /**
     * For types that concern no particular ad; ad is null.
     */
    public ModuleEvent(Type type, String sender) {
        this(type, null, sender);
    }

    public ModuleEvent(Type type, VASTInline ad, String sender) {
        super(type);
        this.ad = ad;
        this.sender = sender;
    }

    public enum Type {
        UPDATE_CURRENT_AD,
        ADMAN_START,
        ADMAN_PAUSE,
        ADMAN_RESUME,
        ADMAN_COMPLETE,
        RECORD_START,
        RECORD_STOP
    }

    @Override
    public EventType<Type, ModuleEvent, Listener> getEventType() {
        return TYPE;
    }
}

/*
 * Reports the ad's life to the app, from PREPARE through READY and STARTED to an ending such as
 * COMPLETED, SKIPPED, NONE or FAILED. It is delivered to AdmanEvent listeners through TYPE.
 */
package com.pelrorio.adman.event;

public class AdmanEvent extends BaseEvent<AdmanEvent.Type, AdmanEvent.Listener> {

    public interface Listener extends EventListener {
        void onAdmanEvent(AdmanEvent event);
    }

    public static final EventType<Type, AdmanEvent, Listener> TYPE = new EventType<Type, AdmanEvent, Listener>("adman") {
        @Override
        public void callListener(AdmanEvent event, Listener listener) {
            listener.onAdmanEvent(event);
        }
    };

    public AdmanEvent(Type type) {
        super(type);
    }

    /**
     * ExampleActivity treats NONE, FAILED, COMPLETED and SKIPPED as the end of an ad.
     */
    public enum Type {
        PREPARE,
        NONE,
        FAILED,
        READY,
        STARTED,
        ALMOST_COMPLETE,
        COMPLETED,
        SKIPPED
    }

    @Override
    public EventType<Type, AdmanEvent, Listener> getEventType() {
        return TYPE;
    }
}

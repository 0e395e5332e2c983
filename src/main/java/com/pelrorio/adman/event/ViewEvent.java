/*
 * Tells ViewEvent listeners, through TYPE, that the ad's view is shown or closed.
 */
package com.pelrorio.adman.event;

public class ViewEvent extends BaseEvent<ViewEvent.Type, ViewEvent.Listener> {

    public interface Listener extends EventListener {
        void onViewEvent(ViewEvent event);
    }

    public static final EventType<Type, ViewEvent, Listener> TYPE = new EventType<Type, ViewEvent, Listener>("view") {
        @Override
        public void callListener(ViewEvent event, Listener listener) {
            listener.onViewEvent(event);
        }
    };

    public ViewEvent(Type type) {
        super(type);
    }

    public enum Type {
        SHOW,
        CLOSE
    }

    @Override
    public EventType<Type, ViewEvent, Listener> getEventType() {
        return TYPE;
    }
}

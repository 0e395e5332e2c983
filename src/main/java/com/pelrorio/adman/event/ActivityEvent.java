/*
 * Carries an Activity that has resumed or stopped. Its single TYPE instance is the key the
 * dispatcher uses to find ActivityEvent listeners, and its callListener delivers the event through
 * onActivityEvent.
 */
package com.pelrorio.adman.event;

import android.app.Activity;

public class ActivityEvent extends BaseEvent<ActivityEvent.Type, ActivityEvent.Listener> {

    public interface Listener extends EventListener {
        void onActivityEvent(ActivityEvent event);
    }

    /**
     * One instance is shared by every ActivityEvent, so all of them reach the same listener list.
     */
    public static final EventType<Type, ActivityEvent, Listener> TYPE = new EventType<Type, ActivityEvent, Listener>("activity") {
        @Override
        public void callListener(ActivityEvent event, Listener listener) {
            listener.onActivityEvent(event);
        }
    };

    public final Activity activity;

    public ActivityEvent(Type type, Activity activity) {
        super(type);
        this.activity = activity;
    }

    public enum Type {
        ON_RESUMED,
        ON_STOPPED
    }

    @Override
    public EventType<Type, ActivityEvent, Listener> getEventType() {
        return TYPE;
    }
}

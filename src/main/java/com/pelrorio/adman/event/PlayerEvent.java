/*
 * Reports what the player is doing: preparing, buffering, playing, paused, progress, failures, and
 * when skip or close becomes possible. It is delivered to PlayerEvent listeners through TYPE.
 */
package com.pelrorio.adman.event;

public class PlayerEvent extends BaseEvent<PlayerEvent.Type, PlayerEvent.Listener> {

    public interface Listener extends EventListener {
        void onPlayerEvent(PlayerEvent event);
    }

    public static final EventType<Type, PlayerEvent, Listener> TYPE = new EventType<Type, PlayerEvent, Listener>("player") {
        @Override
        public void callListener(PlayerEvent event, Listener listener) {
            listener.onPlayerEvent(event);
        }
    };

    /**
     * Who sent the event; null when not given.
     */
    public final String sender;

    /**
     * Without a sender, sender is null.
     */
    public PlayerEvent(Type type) {
        this(type, null);
    }

    public PlayerEvent(Type type, String sender) {
        super(type);
        this.sender = sender;
    }

    /**
     * PROGRESS, SKIPPABLE and CLOSEABLE report during playback; COMPLETE and FAILED end it.
     */
    public enum Type {
        PREPARE,
        READY,
        BUFFERING,
        PLAYING,
        PLAY,
        PAUSE,
        COMPLETE,
        FAILED,
        PROGRESS,
        SKIPPABLE,
        CLOSEABLE
    }

    @Override
    public EventType<Type, PlayerEvent, Listener> getEventType() {
        return TYPE;
    }
}

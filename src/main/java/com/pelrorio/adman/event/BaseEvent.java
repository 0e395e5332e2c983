package com.pelrorio.adman.event;

/**
 * Base of every event: the enum value says what happened, getEventType says which listeners hear
 * it.
 */
public abstract class BaseEvent<T extends Enum, L extends EventListener> {
    private final T type;

    public BaseEvent(T type) {
        this.type = type;
    }

    public T getType() {
        return type;
    }

    /**
     * Each subclass returns its own static TYPE, the key EventDispatcher looks listeners up by.
     */
    public abstract EventType<T, ? extends BaseEvent<T, L>, L> getEventType();

    @Override
    public String toString() {
        // For example "AdmanEvent: READY".
        return getClass().getSimpleName() + ": " + type;
    }
}

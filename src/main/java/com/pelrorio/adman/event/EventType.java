/*
 * Pairs an event type name with the logic that delivers its events to a matching listener.
 */
package com.pelrorio.adman.event;

public abstract class EventType<T extends Enum, E extends BaseEvent<T, L>, L extends EventListener> {
	public final String type;

	public EventType(final String type) {
		this.type = type;
	}

    public abstract void callListener(E event, L listener);
}

package com.pelrorio.adman.module;

import com.pelrorio.adman.IAdman;
import com.pelrorio.adman.event.EventListener;
import com.pelrorio.adman.event.EventType;

/**
 * A module is itself a listener; eventTypes and eventPriority decide what it hears and in which
 * order.
 */
public interface IAdmanModule extends EventListener {
	String getId();

	EventType[] eventTypes();

	int eventPriority();

	/**
	 * bind to Ads manager
	 * add to dispatcher listeners
	 */
	void bind(IAdman adman);

	/**
	 * unbind from ads manager
	 * remove from listeners
	 */
	void unbind();
}

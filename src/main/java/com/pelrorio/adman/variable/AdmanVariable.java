/*
 * Module that adds its own key-value pairs to the parameters of each ad request at load time.
 */
package com.pelrorio.adman.variable;

import com.pelrorio.adman.event.EventType;
import com.pelrorio.adman.event.RequestEvent;
import com.pelrorio.adman.module.BaseAdmanModule;

import java.util.HashMap;
import java.util.Map;

public class AdmanVariable extends BaseAdmanModule implements RequestEvent.Listener {
	public static final String ID = "variable";

	public final Map<String, String> values;

	/**
	 * Keeps the given map itself, not a copy, so later edits to that map reach the next load.
	 */
	public AdmanVariable(final Map<String, String> values) {
		this.values = values;
	}

	public AdmanVariable() {
		this(new HashMap<String, String>());
	}

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public void onRequestEvent(final RequestEvent event) {
		// Only LOAD events add the values; other request event types are ignored.
		switch (event.getType()) {
			case LOAD:
				event.params.putAll(values);
				break;
		}
	}

	@Override
	public EventType[] eventTypes() {
		// Subscribes to request events only, which is how onRequestEvent gets called.
		return new EventType[]{
				RequestEvent.TYPE
		};
	}
}

package com.pelrorio.adman.module;

import com.pelrorio.adman.IAdman;
import com.pelrorio.adman.event.EventType;

/**
 * Binds a module to an Adman: it listens on Adman's dispatcher to each of eventTypes() at
 * eventPriority().
 */
public abstract class BaseAdmanModule implements IAdmanModule {
    /**
     * Below Adman's own priority (10), so Adman handles an event before the modules do.
     */
    public static final int DEFAULT_PRIORITY = 0;

    /**
     * null until bind().
     */
    private IAdman adman;

    @Override
    public int eventPriority() {
        return DEFAULT_PRIORITY;
    }

    @Override
    public void bind(IAdman adman) {
        // Binding twice registers every listener twice, so each event is heard twice.
        this.adman = adman;
        for (EventType type : eventTypes()) {
            adman.getDispatcher().addListener(type, this, eventPriority());
        }
    }

    @Override
    public void unbind() {
        // unbind() before bind() does nothing.
        if (adman == null) {
            return;
        }

        // eventTypes() must give the same types as at bind(), or some listeners stay registered.
        for (EventType type : eventTypes()) {
            adman.getDispatcher().removeListener(type, this);
        }
    }

    public IAdman getAdman() {
        return adman;
    }
}

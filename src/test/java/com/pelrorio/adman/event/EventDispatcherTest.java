/*
 * Checks how EventDispatcher orders its listeners and how it handles listeners that change it
 * during a dispatch. Each listener appends "name:type" to the shared calls list, so one list
 * comparison checks both which listeners ran and in what order.
 */
package com.pelrorio.adman.event;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EventDispatcherTest {
    private final EventDispatcher dispatcher = new EventDispatcher();
    private final List<String> calls = new ArrayList<>();

    /**
     * Each call records the listener's name and the event type, so the final list shows the order
     * of calls.
     */
    private AdmanEvent.Listener listener(final String name) {
        return new AdmanEvent.Listener() {
            @Override
            public void onAdmanEvent(AdmanEvent event) {
                calls.add(name + ":" + event.getType());
            }
        };
    }

    @Test
    public void higherPriorityFirstThenInOrderAdded() {
        // A priority of 10 runs first and -1 runs last, with the two listeners added without a
        // priority between them. Equal priorities keep the order in which they were added.
        dispatcher.addListener(AdmanEvent.TYPE, listener("low"), -1);
        dispatcher.addListener(AdmanEvent.TYPE, listener("first"));
        dispatcher.addListener(AdmanEvent.TYPE, listener("adman"), 10);
        dispatcher.addListener(AdmanEvent.TYPE, listener("second"));
        // This listener is registered under another event type, so an AdmanEvent must not reach
        // it, and "view" is absent from the expected list.
        dispatcher.addListener(ViewEvent.TYPE, new ViewEvent.Listener() {
            @Override
            public void onViewEvent(ViewEvent event) {
                calls.add("view");
            }
        });

        dispatcher.dispatch(new AdmanEvent(AdmanEvent.Type.READY));

        assertEquals(Arrays.asList("adman:READY", "first:READY", "second:READY", "low:READY"), calls);
    }

    @Test
    public void listenersMayChangeTheDispatcherWhileItRuns() {
        final AdmanEvent.Listener removed = listener("removed");
        // On STARTED, this listener removes the other listener, adds a new one and dispatches
        // again from inside the running dispatch.
        dispatcher.addListener(AdmanEvent.TYPE, new AdmanEvent.Listener() {
            @Override
            public void onAdmanEvent(AdmanEvent event) {
                calls.add("first:" + event.getType());
                if (event.getType() == AdmanEvent.Type.STARTED) {
                    dispatcher.removeListener(AdmanEvent.TYPE, removed);
                    dispatcher.addListener(AdmanEvent.TYPE, listener("added"));
                    dispatcher.dispatch(new AdmanEvent(AdmanEvent.Type.ALMOST_COMPLETE));
                }
            }
        });
        dispatcher.addListener(AdmanEvent.TYPE, removed);

        dispatcher.dispatch(new AdmanEvent(AdmanEvent.Type.STARTED));
        dispatcher.dispatch(new AdmanEvent(AdmanEvent.Type.COMPLETED));

        // The expected list requires three things. The removal takes effect within the running
        // STARTED dispatch, so "removed" never runs. The nested dispatch already reaches "added".
        // The outer STARTED dispatch does not go on to call "added".
        assertEquals(Arrays.asList("first:STARTED", "first:ALMOST_COMPLETE", "added:ALMOST_COMPLETE",
                "first:COMPLETED", "added:COMPLETED"), calls);
    }
}

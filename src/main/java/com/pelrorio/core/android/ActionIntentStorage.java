package com.pelrorio.core.android;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Intents that an ad's positive answer asks for: started at once under auto start, otherwise kept
 * until start() is called.
 */
public class ActionIntentStorage {
    private final Context context;
    private final List<Intent> intents = new ArrayList<>();
    /**
     * On by default, so intents start as soon as they are added.
     */
    private boolean autoStart = true;

    public ActionIntentStorage(Context context) {
        this.context = context;
    }

    /**
     * Turning auto start back on does not start the kept intents; only start() does.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void add(Intent intent) {
        if (autoStart) {
            // Uses the constructor's context; start() uses the one it is given.
            startIntent(context, intent);
        } else {
            synchronized (intents) {
                intents.add(intent);
            }
        }
    }

    /**
     * Starts the kept intents and forgets them.
     */
    public void start(Context context) {
        final List<Intent> kept;
        synchronized (intents) {
            // Taken and cleared under the lock, started outside it; intents added meanwhile wait
            // for the next start().
            kept = new ArrayList<>(intents);
            intents.clear();
        }

        for (Intent intent : kept) {
            startIntent(context, intent);
        }
    }

    private static void startIntent(Context context, Intent intent) {
        // addFlags keeps the intent's own flags; NEW_TASK lets a non-Activity context start it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}

package com.pelrorio.core.android;

import android.os.Handler;
import android.os.Looper;

public class UiThread {
    /**
     * Runs at once on the main thread; from any other thread it is posted to the main looper.
     */
    public static void run(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            // Runs later, after run() returns, in the main looper's order.
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}

/*
 * Tracks the foreground activity through application-wide lifecycle callbacks and turns resume and
 * stop into ON_RESUMED and ON_STOPPED events on its dispatcher, with isDisplay following them.
 * init registers an instance with the application and done unregisters it. Create, start and
 * resume record the activity weakly. A resume schedules the ON_RESUMED dispatch on a fresh Timer,
 * and a stop of the recorded activity cancels any pending dispatch before sending ON_STOPPED.
 * ON_RESUMED therefore reaches listeners on the Timer's own thread, while ON_STOPPED is sent on
 * the thread delivering the callback.
 */
package com.pelrorio.core.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.pelrorio.adman.event.ActivityEvent;
import com.pelrorio.adman.event.EventDispatcher;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * dispatch onResume, onStopped
 */
public class ActivityLifecycleEvent implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "Adman." + ActivityLifecycleEvent.class.getSimpleName();
    private static final boolean LOG_DEBUG = true;
    public final EventDispatcher dispatcher = new EventDispatcher();
    /**
     * Delay in milliseconds for the next ON_RESUMED dispatch, set on each resume to 0 or
     * ACTIVITY_TIME_MS.
     */
    private long timerInterval = 0;
    private final long ACTIVITY_TIME_MS = 1000;
    private Timer mActivityTimer;
    private TimerTask mActivityTimerTask;
    public boolean isDisplay = true;
    /**
     * While true, each accepted stop dispatches ON_STOPPED; when false, one stop is absorbed
     * without an event and the flag goes back to true.
     */
    public boolean wasStopped = true;
    /**
     * Weak so that recording the last activity does not keep it from being garbage collected; null
     * means no activity is recorded.
     */
    private WeakReference<Activity> eventActivity = null;

    public EventDispatcher getDispatcher() {
        return dispatcher;
    }

    public boolean isDisplay() {
        return isDisplay;
    }

    public Activity getActivity() {
        return eventActivity == null ? null : eventActivity.get();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        eventActivity = new WeakReference<>(activity);
        if (LOG_DEBUG) Log.d(TAG, "onCreated: " + activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        eventActivity = new WeakReference<>(activity);
        if (LOG_DEBUG) Log.d(TAG, "onStarted: " + activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (LOG_DEBUG) Log.d(TAG, "onResume: " + activity);
        Activity lastActivity = getActivity();
        // Resuming the activity already recorded, usually set just before by onActivityStarted,
        // dispatches at once. Any other activity waits 1000 ms, for example after
        // onActivityDestroyed cleared the record, and a stop of it within that time cancels the
        // pending ON_RESUMED.
        timerInterval = lastActivity == activity ? 0 : ACTIVITY_TIME_MS;
        eventActivity = new WeakReference<>(activity);
        startActivityTimer(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (LOG_DEBUG) Log.d(TAG, "onPaused: " + activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (LOG_DEBUG) Log.d(TAG, "onStopped: " + activity);
        // The stop of an earlier activity, arriving after the next one resumed, changes nothing.
        if (getActivity() != activity) return;
        eventActivity = null;
        stopActivityTimer(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (LOG_DEBUG) Log.d(TAG, "onDestroyed: " + activity);
        // Any destroyed activity clears the record, not only the one recorded.
        eventActivity = null;
    }

    /**
     * Returns null when registration throws IllegalArgumentException, so callers check it before
     * using the dispatcher.
     */
    public static ActivityLifecycleEvent init(Context context) {
        ActivityLifecycleEvent receiver;
        try {
            receiver = new ActivityLifecycleEvent();
            Application contextApp = (Application) context.getApplicationContext();
            contextApp.registerActivityLifecycleCallbacks(receiver);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.toString());
            receiver = null;
        }
        return receiver;
    }

    public static void done(Context context, ActivityLifecycleEvent receiver) {
        try {
            Application contextApp = (Application) context.getApplicationContext();
            contextApp.unregisterActivityLifecycleCallbacks(receiver);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.toString());
        }
    }

    public void startActivityTimer(final Activity activity) {
        // Cancelling the previous timer first lets only the latest resume fire, and a new Timer is
        // needed because a cancelled one cannot schedule again.
        clearTimer();
        mActivityTimer = new Timer();
        mActivityTimerTask = new TimerTask() {
            @Override
            public void run() {
                isDisplay = true;
                dispatcher.dispatch(new ActivityEvent(ActivityEvent.Type.ON_RESUMED, activity));
            }
        };
        mActivityTimer.schedule(mActivityTimerTask, timerInterval);
    }

    public void stopActivityTimer(Activity activity) {
        // Clearing first keeps a still-pending ON_RESUMED from arriving after this ON_STOPPED.
        clearTimer();
        if (wasStopped) {
            isDisplay = false;
            dispatcher.dispatch(new ActivityEvent(ActivityEvent.Type.ON_STOPPED, activity));
        } else {
            wasStopped = true;
        }
    }

    private void clearTimer() {
        if (mActivityTimerTask != null) {
            mActivityTimerTask.cancel();
            mActivityTimerTask = null;
        }
        if (mActivityTimer != null) {
            mActivityTimer.cancel();
            mActivityTimer = null;
        }
    }
}

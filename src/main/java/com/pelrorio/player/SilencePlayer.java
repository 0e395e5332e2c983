/*
 * Simulates playback of a silent clip of fixed length with a java.util.Timer, so progress and
 * completion callbacks can run without any media. The constructor starts a background thread that
 * moves the state through PREPARE to READY and creates the timer, then plays at once if autoplay
 * was set or play was called in the meantime. While playing, a fixed-rate task advances position
 * by the period on each tick and reports progress, then completes once position reaches duration.
 * Every state move goes through changeState, which calls the onChangeState hook with the old and
 * new state before the listener is told.
 */
package com.pelrorio.player;

import android.media.MediaPlayer;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class SilencePlayer implements IAudioPlayer {
    private static final String TAG = "Adman." + SilencePlayer.class.getSimpleName();
    /**
     * Written by the setup thread, the timer thread and callers, hence volatile; it stays null
     * until the setup thread first runs changeState.
     */
    volatile IAudioPlayer.State state;
    Timer timer;
    TimerTask progressTask;
    /**
     * Both are in milliseconds, like the Timer period; position can pass duration by up to one
     * period before the task completes.
     */
    private long duration;
    private long position;
    /**
     * Tick interval in milliseconds; it must be positive and below duration, or startScheduler
     * reports ERROR.
     */
    private long period = 500;
    private StateListener stateListener;
    private ProgressListener progressListener;
    private CompleteListener completeListener;
    private boolean autoplay;

    public SilencePlayer(long duration, boolean autoplay, IAudioPlayer.StateListener stateListener, IAudioPlayer.ProgressListener progressListener, IAudioPlayer.CompleteListener completeListener) {
        this.autoplay = autoplay;
        this.state = null;
        this.duration = duration;
        this.position = 0L;
        this.stateListener = stateListener;
        this.progressListener = progressListener;
        this.completeListener = completeListener;
        (new Thread(new Runnable() {
            public void run() {
                // Setup runs off the caller's thread; until it reaches READY, state is null or
                // PREPARE, and play only records autoplay.
                SilencePlayer.this.initScheduler();
            }
        })).start();
    }

    public SilencePlayer(long duration, boolean autoplay) {
        this(duration, autoplay, null, null, null);
    }

    public void setStateListener(IAudioPlayer.StateListener stateListener) {
        this.stateListener = stateListener;
    }

    public void setProgressListener(IAudioPlayer.ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setCompleteListener(IAudioPlayer.CompleteListener completeListener) {
        this.completeListener = completeListener;
    }

    /**
     * No real media backs this player, so there is no MediaPlayer to hand out.
     */
    public MediaPlayer getMediaPlayer() {
        return null;
    }

    public IAudioPlayer.State getState() {
        return this.state;
    }

    public int getPosition() {
        return (int)this.position;
    }

    public int getDuration() {
        return (int)this.duration;
    }

    public synchronized void play() {
        Log.d(TAG,"play, state: " + state);
        // Only READY or PAUSED can start ticking; calling play while PLAYING would otherwise
        // schedule a second task. A play before the setup thread reaches READY plays once it does.
        if (this.state == IAudioPlayer.State.PAUSED || this.state == IAudioPlayer.State.READY) {
            this.startScheduler();
            this.changeState(IAudioPlayer.State.PLAYING);
        } else if (this.state == null || this.state == IAudioPlayer.State.PREPARE) {
            this.autoplay = true;
        }

    }

    /**
     * Only a PLAYING player pauses; cancelling the task freezes position where it is.
     */
    public void pause() {
        if (this.state == IAudioPlayer.State.PLAYING) {
            this.stopScheduler();
            this.changeState(IAudioPlayer.State.PAUSED);
        }

    }

    /**
     * Same as play: it continues from PAUSED, or starts from READY.
     */
    public void resume() {
        this.play();
    }

    /**
     * Only resets the counter; a running task keeps ticking from zero, and in any other state the
     * call is ignored.
     */
    public void rewind() {
        if (this.state == IAudioPlayer.State.PLAYING || this.state == IAudioPlayer.State.PAUSED) {
            this.position = 0L;
        }

    }

    /**
     * STOPPED keeps the position, and a later play does nothing, since play accepts only READY or
     * PAUSED.
     */
    public void stop() {
        if (this.state == IAudioPlayer.State.PLAYING || this.state == IAudioPlayer.State.PAUSED) {
            this.stopScheduler();
            this.changeState(IAudioPlayer.State.STOPPED);
        }

    }

    /**
     * Runs on the timer thread when the task finds position at or past duration; cancelling the
     * task first keeps it from firing complete again.
     */
    public void complete() {
        this.stopScheduler();
        this.onCompletion();
    }

    public void dispose() {
        // Listeners are cleared before stop, so the final STOPPED change is reported to no one.
        this.stateListener = null;
        this.progressListener = null;
        this.completeListener = null;
        this.stop();
        if (this.timer != null) {
            // cancel ends the timer thread; purge drops the cancelled tasks.
            this.timer.cancel();
            this.timer.purge();
            this.timer = null;
        }

    }

    public float getVolume() {
        return 0.0F;
    }

    public void setVolume(float volume) {
    }

    public boolean isDispatchEnabled() {
        return false;
    }

    public void setDispatchEnabled(boolean dispatchEnabled) {
    }

    /**
     * Ignores a repeat of the current state; the hook sees the old state before the field changes,
     * and the listener is told afterwards.
     */
    protected void changeState(IAudioPlayer.State nextState) {
        Log.d(TAG,"changeState: " + nextState);
        if (this.state != nextState) {
            this.onChangeState(this.state, nextState);
            this.state = nextState;
            if (this.stateListener != null) {
                this.stateListener.onStateChange(nextState);
            }
        }

    }

    private boolean checkValidParameter() {
        // Example: duration 15000 with period 500 passes, while duration 400 fails because a
        // single tick would be longer than the whole clip.
        return this.duration > 0L && this.period > 0L && this.period < this.duration;
    }

    protected void onChangeState(IAudioPlayer.State prevState, IAudioPlayer.State nextState) {
    }

    /**
     * Called on the timer thread on each tick; the subclasses here call super first so the
     * listener still hears of progress.
     */
    protected void onChangeProgress(int position, int duration) {
        if (this.progressListener != null) {
            this.progressListener.onProgressChange(position, duration);
        }

    }

    /**
     * Sets STOPPED before telling the completion listener, so the listener already sees the final
     * state.
     */
    public void onCompletion() {
        this.changeState(IAudioPlayer.State.STOPPED);
        if (this.completeListener != null) {
            this.completeListener.onComplete();
        }

    }

    /**
     * Holds the lock through setup, so a play from another thread waits until READY and then
     * starts normally.
     */
    private synchronized void initScheduler() {
        this.changeState(IAudioPlayer.State.PREPARE);
        this.timer = new Timer();
        this.changeState(IAudioPlayer.State.READY);
        if(autoplay){
            this.play();
        }
    }

    private void startScheduler() {
        if (!this.checkValidParameter()) {
            Log.w(TAG,"duration: " + this.duration + "; period: " + this.period);
            this.changeState(IAudioPlayer.State.ERROR);
        } else {
            this.progressTask = new TimerTask() {
                public void run() {
                    // Example with duration 1200 and period 500: the ticks report 500, 1000 and
                    // 1500, and the fourth tick completes.
                    if (SilencePlayer.this.position >= SilencePlayer.this.duration) {
                        SilencePlayer.this.complete();
                    } else {
                        SilencePlayer.this.position = SilencePlayer.this.position + SilencePlayer.this.period;
                        SilencePlayer.this.onChangeProgress(SilencePlayer.this.getPosition(), SilencePlayer.this.getDuration());
                    }
                }
            };
            // A zero delay runs the first tick at once, so the first report already shows one
            // period elapsed.
            this.timer.scheduleAtFixedRate(this.progressTask, 0L, this.period);
        }
    }

    private void stopScheduler() {
        if (this.progressTask != null) {
            // Cancelling only this task leaves the Timer usable for a later play after a pause.
            this.progressTask.cancel();
            this.progressTask = null;
        }

    }
}

/*
 * Adds VAST tracking to the timer-driven silent player by overriding its hooks. State moves become
 * events: READY to PLAYING fires impression then start, PLAYING to PAUSED fires pause, PAUSED to
 * PLAYING fires resume, and any move into ERROR fires error. Each progress tick reports every
 * whole second and every whole percent passed since the previous tick. On completion it fires
 * complete before the base class sets STOPPED and notifies its listener.
 */
package com.pelrorio.vast;

import com.pelrorio.player.IAudioPlayer;
import com.pelrorio.player.SilencePlayer;
import com.pelrorio.vast.model.VASTEvent;

public class VASTPlayerSilence extends SilencePlayer {
    protected final VASTDispatcher dispatcher;
    private boolean dispatchEnabled;
    private int positionSeconds;
    private int positionPercent;

    public VASTPlayerSilence(long duration, VASTDispatcher dispatcher, boolean autoplay, IAudioPlayer.StateListener stateListener, IAudioPlayer.ProgressListener progressListener, IAudioPlayer.CompleteListener completeListener) {
        super(duration, autoplay, stateListener, progressListener, completeListener);
        this.dispatcher = dispatcher;
        this.positionSeconds = 0;
        this.positionPercent = 0;
        // Dispatch is on from the start exactly when a dispatcher is given.
        this.dispatchEnabled = dispatcher != null;
    }

    public boolean isDispatchEnabled() {
        return this.dispatchEnabled;
    }

    public void setDispatchEnabled(boolean dispatchEnabled) {
        this.dispatchEnabled = dispatchEnabled;
    }

    protected void onChangeState(IAudioPlayer.State prevState, IAudioPlayer.State nextState) {
        super.onChangeState(prevState, nextState);
        if (this.dispatchEnabled) {
            if (prevState == IAudioPlayer.State.READY && nextState == IAudioPlayer.State.PLAYING) {
                this.dispatcher.dispatch(VASTEvent.impression);
                this.dispatcher.dispatch(VASTEvent.start);
            }

            if (prevState == IAudioPlayer.State.PLAYING && nextState == IAudioPlayer.State.PAUSED) {
                this.dispatcher.dispatch(VASTEvent.pause);
            }

            if (prevState == IAudioPlayer.State.PAUSED && nextState == IAudioPlayer.State.PLAYING) {
                this.dispatcher.dispatch(VASTEvent.resume);
            }

            if (nextState == IAudioPlayer.State.ERROR) {
                this.dispatcher.dispatch(VASTEvent.error);
            }
        }

    }

    protected void onChangeProgress(int position, int duration) {
        super.onChangeProgress(position, duration);
        // Integer division floors the seconds, so 1500 ms gives 1. With period 500 and duration
        // 2000, the first tick gives 0 seconds and 25 percent, so onProgressPercent runs for 1
        // through 25.
        int seconds = Math.round(this.getPosition() / 1000);
        int percent = Math.round((float)this.getPosition() / this.getDuration() * 100.0F);
        if (this.dispatchEnabled) {
            int i;
            for(i = this.positionSeconds + 1; i <= seconds; ++i) {
                this.dispatcher.onProgress(i);
            }

            for(i = this.positionPercent + 1; i <= percent; ++i) {
                this.dispatcher.onProgressPercent(i);
            }
        }

        // The marks are stored even with dispatch off, so turning it on later does not replay past
        // seconds or percents.
        this.positionSeconds = seconds;
        this.positionPercent = percent;
    }

    public void onCompletion() {
        if (this.dispatchEnabled) {
            this.dispatcher.dispatch(VASTEvent.complete);
        }

        super.onCompletion();
    }
}

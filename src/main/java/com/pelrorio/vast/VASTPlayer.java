/*
 * Extends AudioPlayer by hooking its state, progress and completion callbacks so they send VAST
 * events through a VASTDispatcher. State transitions map to impression plus start, pause, resume
 * and error. Progress becomes whole seconds and whole percents, and each value crossed since the
 * last report is passed on: a jump from second 1 to second 4 sends seconds 2, 3 and 4. The last
 * second and percent are stored even while dispatching is off, so turning it back on does not
 * replay what was skipped.
 */
package com.pelrorio.vast;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.pelrorio.player.AudioPlayer;
import com.pelrorio.player.IAudioPlayer;
import com.pelrorio.vast.model.VASTEvent;

/**
 * Audio player that also sends VAST tracking events through the dispatcher.
 */
public class VASTPlayer extends AudioPlayer {
    protected final VASTDispatcher dispatcher;
    private boolean dispatchEnabled;
    private int positionSeconds;
    private int positionPercent;

    public VASTPlayer(Context context, String url, VASTDispatcher dispatcher, boolean autoplay, IAudioPlayer.StateListener stateListener, IAudioPlayer.ProgressListener progressListener, IAudioPlayer.CompleteListener completeListener) {
        super(context, url, autoplay, AudioManager.STREAM_MUSIC, stateListener, progressListener, completeListener);
        this.dispatcher = dispatcher;
        this.positionSeconds = 0;
        this.positionPercent = 0;
        // Dispatching starts off when no dispatcher is given.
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
            // Only READY to PLAYING counts as a start, so coming back from PAUSED sends resume and
            // not a second impression.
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

            // An ERROR state sends the error urls whatever state came before.
            if (nextState == IAudioPlayer.State.ERROR) {
                this.dispatcher.dispatch(VASTEvent.error);
            }
        }
    }

    protected void onChangeProgress(int position, int duration) {
        super.onChangeProgress(position, duration);
        int seconds = position / 1000;
        // Rounded to the nearest percent: position 1240 of 5000 gives 24.8, which rounds to 25 and
        // fires firstQuartile. An unknown or zero duration gives 0, so no quartile fires.
        int percent = duration > 0 ? Math.round((float) position / duration * 100.0F) : 0;
        if (this.dispatchEnabled) {
            int i;
            // Counting starts one past the stored value, so second 0 is never sent and a backward
            // seek sends nothing. Because the stored value then drops, playing forward again
            // resends those seconds and quartiles.
            for (i = this.positionSeconds + 1; i <= seconds; ++i) {
                this.dispatcher.onProgress(i);
            }

            for (i = this.positionPercent + 1; i <= percent; ++i) {
                this.dispatcher.onProgressPercent(i);
            }
        }

        // Stored even when dispatching is off.
        this.positionSeconds = seconds;
        this.positionPercent = percent;
    }

    public void onCompletion(MediaPlayer mediaPlayer) {
        if (this.dispatchEnabled) {
            // complete is sent before the superclass handles completion.
            this.dispatcher.dispatch(VASTEvent.complete);
        }

        super.onCompletion(mediaPlayer);
    }
}

/*
 * Adds VAST tracking to the video player with the same event rules as the silent player: READY to
 * PLAYING fires impression then start, moves between PLAYING and PAUSED fire pause or resume, and
 * ERROR fires error. Progress marks are read from the exoPlayer field rather than from the
 * callback's arguments, and each tick catches up on every second and percent passed. On completion
 * it fires complete before the base class handles the finished MediaPlayer.
 */
package com.pelrorio.vast;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.pelrorio.player.IAudioPlayer;
import com.pelrorio.player.VideoPlayer;
import com.pelrorio.vast.model.VASTEvent;
import com.pelrorio.vast.model.VASTMedia;

public class VASTVideoPlayer extends VideoPlayer {
    protected final VASTDispatcher dispatcher;
    private boolean dispatchEnabled;
    private int positionSeconds;
    private int positionPercent;

    /**
     * Both constructors turn dispatch on exactly when a dispatcher is given.
     */
    public VASTVideoPlayer(Context context, VASTMedia mediaPortrait, VASTMedia mediaLandscape, boolean hasNext, VASTDispatcher dispatcher) {
        super(context, mediaPortrait, mediaLandscape, hasNext, true);
        this.dispatcher = dispatcher;
        this.positionSeconds = 0;
        this.positionPercent = 0;
        this.dispatchEnabled = dispatcher != null;
    }

    public VASTVideoPlayer(Context context, VASTMedia mediaPortrait, VASTMedia mediaLandscape, boolean hasNext, VASTDispatcher dispatcher, boolean autoplay, IAudioPlayer.StateListener stateListener, IAudioPlayer.ProgressListener progressListener, IAudioPlayer.CompleteListener completeListener) {
        // The short constructor passes autoplay true; this one passes STREAM_MUSIC along with the
        // caller's autoplay.
        super(context, mediaPortrait, mediaLandscape, hasNext, autoplay, AudioManager.STREAM_MUSIC, stateListener, progressListener, completeListener);
        this.dispatcher = dispatcher;
        this.positionSeconds = 0;
        this.positionPercent = 0;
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
        // Only the listed pairs fire events; for example, a move from STOPPED or BUFFERING to
        // PLAYING dispatches nothing.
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
        // Positions come from exoPlayer in milliseconds; dividing by 1000L floors to whole
        // seconds, so 2999 ms counts as 2.
        int seconds = Math.round(this.exoPlayer.getCurrentPosition() / 1000L);
        // Example: at 3000 of 12000 ms the percent is 25, and after a previous mark of 20 the loop
        // fires 21 through 25.
        int percent = Math.round((float)this.exoPlayer.getCurrentPosition() / this.exoPlayer.getDuration() * 100.0F);
        if (this.dispatchEnabled) {
            int i;
            // Catches up on skipped marks, so the seconds and percents are sent in order even when
            // one tick jumps over several of them.
            for(i = this.positionSeconds + 1; i <= seconds; ++i) {
                this.dispatcher.onProgress(i);
            }

            for(i = this.positionPercent + 1; i <= percent; ++i) {
                this.dispatcher.onProgressPercent(i);
            }
        }

        // Stored whether or not dispatch is on, so enabling it later starts from the current mark.
        this.positionSeconds = seconds;
        this.positionPercent = percent;
    }

    public void onCompletion(MediaPlayer mp) {
        // Complete is sent before super.onCompletion runs, so it comes ahead of anything the base
        // class does when playback finishes.
        if (this.dispatchEnabled) {
            this.dispatcher.dispatch(VASTEvent.complete);
        }

        super.onCompletion(mp);
    }

    /**
     * Reports the exoPlayer's own playing flag rather than this player's state.
     */
    public boolean isPlaying() {
        return this.exoPlayer.isPlaying();
    }
}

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
    private int positionValue;
    private int positionPValue;

    public VASTPlayer(Context context, String url, VASTDispatcher dispatcher, boolean autoplay, IAudioPlayer.StateListener stateListener, IAudioPlayer.ProgressListener progressListener, IAudioPlayer.CompleteListener completeListener) {
        super(context, url, autoplay, AudioManager.STREAM_MUSIC, stateListener, progressListener, completeListener);
        this.dispatcher = dispatcher;
        this.positionValue = 0;
        this.positionPValue = 0;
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
        int v = position / 1000;
        int p = duration > 0 ? Math.round((float) position / (float) duration * 100.0F) : 0;
        if (this.dispatchEnabled) {
            int i;
            for (i = this.positionValue + 1; i <= v; ++i) {
                this.dispatcher.onProgress(i);
            }

            for (i = this.positionPValue + 1; i <= p; ++i) {
                this.dispatcher.onProgressPercent(i);
            }
        }

        this.positionValue = v;
        this.positionPValue = p;
    }

    public void onCompletion(MediaPlayer mediaPlayer) {
        if (this.dispatchEnabled) {
            this.dispatcher.dispatch(VASTEvent.complete);
        }

        super.onCompletion(mediaPlayer);
    }
}

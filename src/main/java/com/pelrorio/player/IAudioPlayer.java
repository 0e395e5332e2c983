/*
 * Defines the playback contract shared by the players: transport controls, position and duration
 * queries, volume, a dispatch switch and disposal, plus three listener callbacks and the State
 * values a player reports.
 */
package com.pelrorio.player;

import android.media.MediaPlayer;

public interface IAudioPlayer {
    MediaPlayer getMediaPlayer();

    IAudioPlayer.State getState();

    int getPosition();

    int getDuration();

    void play();

    void pause();

    void resume();

    void rewind();

    void stop();

    void complete();

    float getVolume();

    void setVolume(float volume);

    /**
     * Whether the player forwards tracking events; SilencePlayer always answers false and ignores
     * the setter.
     */
    boolean isDispatchEnabled();

    void setDispatchEnabled(boolean dispatchEnabled);

    void dispose();

    interface CompleteListener {
        void onComplete();
    }

    interface ProgressListener {
        void onProgressChange(int position, int duration);
    }

    interface StateListener {
        void onStateChange(IAudioPlayer.State state);
    }

    enum State {
        PREPARE,
        READY,
        STOPPED,
        PLAYING,
        PAUSED,
        BUFFERING,
        ERROR
    }
}

/*
 * Wraps an Android MediaPlayer that plays one URL, keeps a State value, and reports state changes,
 * progress and completion to optional listeners. The constructor configures the player and starts
 * preparation on a background thread. The prepareAsync callback onPrepared then moves the player
 * to READY and, with autoplay, starts playback. play, pause, stop, toStart and rewind act only
 * from certain states, and state is assigned only inside changeState, which runs onChangeState
 * first so that entering PLAYING starts the once-a-second progress loop. After stop the
 * MediaPlayer needs a reset and a new prepare, which needPrepare records. dispose detaches the
 * listeners and releases the player.
 */
package com.pelrorio.player;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class AudioPlayer
        implements IAudioPlayer, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    private static final String TAG = "Adman."+AudioPlayer.class.getSimpleName();
    private static final boolean customPrepare = true;
    /**
     * When true, onCompletion rewinds to position 0 in READY (without playing) after completion
     * has been reported.
     */
    private boolean needToStart = false;
    /**
     * Set only by stop(). It tells toStart that MediaPlayer.stop left the player unprepared, so it
     * must be reset and prepared rather than just seeked.
     */
    private boolean needPrepare = false;

    protected MediaPlayer mediaPlayer;
    protected Context context;

    private State state;
    private String url;
    private float volume;
    private boolean autoplay;
    private int streamType;
    /**
     * In seconds; the watchdog delay is timeoutPrepare * 1000, so the default 5 gives 5000 ms.
     */
    private int timeoutPrepare;
    private Handler handler;
    private StateListener stateListener;
    private ProgressListener progressListener;
    private CompleteListener completeListener;
    private String name;
    private String tagName;

    /**
     * Uses the notification stream, which setAudioAttributes maps to sonification content. It has
     * no autoplay and no listeners.
     */
    public static AudioPlayer createNotification(Context context, String url){
        return new AudioPlayer( context, url, false, AudioManager.STREAM_NOTIFICATION, null, null, null);
    }

    public AudioPlayer(Context context, String url, boolean autoplay) {
        this(context, url, autoplay, AudioManager.STREAM_MUSIC, null, null, null);
    }

    /**
     * state stays null until prepare sets PREPARE. Because prepare runs on a new thread, this
     * returns before setDataSource is called.
     */
    public AudioPlayer(Context context, String url, boolean autoplay, int streamType, StateListener stateListener, ProgressListener progressListener, CompleteListener completeListener) {
        this.context = context;
        this.url = url;
        this.autoplay = autoplay;
        this.streamType = streamType;
        this.stateListener = stateListener;
        this.progressListener = progressListener;
        this.completeListener = completeListener;

        this.state = null;
        this.volume = 1;
        this.timeoutPrepare = 5;

        this.mediaPlayer = new MediaPlayer();
        if (mediaPlayer == null){
            changeState(State.ERROR);
        } else {
            setAudioAttributes();
            mediaPlayer.setVolume(volume, volume);

            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
        }

        // State changes and listener callbacks raised by this prepare arrive on this background
        // thread, not on the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                prepare();
            }
        }).start();
    }

    /**
     * On API 21 and above, any stream type other than STREAM_NOTIFICATION is mapped to music
     * attributes. Below 21, the raw stream type is passed straight through.
     */
    private void setAudioAttributes(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            AudioAttributes attrs;
            if(this.streamType == AudioManager.STREAM_NOTIFICATION){
                attrs = new AudioAttributes.Builder()
                        .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
            }
            else {
                attrs = new AudioAttributes.Builder()
                        .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();
            }

            mediaPlayer.setAudioAttributes(attrs);
        } else {
            mediaPlayer.setAudioStreamType(this.streamType);
        }
    }

    public void setName(String value){
        name = value;
        // For example, setName("pre") gives the tag "Adman.AudioPlayer.pre", while null or ""
        // gives plain TAG.
        tagName = (value != null && !value.isEmpty()) ? TAG+"."+value : TAG;
    }

    public void setNeedToStart(boolean value){
        this.needToStart = value;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public State getState() {
        return state;
    }

    /**
     * These delegate to the field, which dispose sets to null, so they must not be called after
     * dispose.
     */
    public int getPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setCompleteListener(CompleteListener completeListener) {
        this.completeListener = completeListener;
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
        mediaPlayer.setVolume(volume, volume);
    }

    public boolean isDispatchEnabled() {
        return false;
    }

    @Override
    public void setDispatchEnabled(boolean dispatchEnabled) {

    }

    /**
     * MediaPlayer.start comes before changeState because entering PLAYING runs
     * startPlayProgressUpdater, which only schedules itself when isPlaying() is already true. In
     * any state other than PAUSED or READY the call does nothing.
     */
    public void play() {
        Log.d(tagName,"play, state: "+state);
        if ( state == State.PAUSED || state == State.READY ) {
            mediaPlayer.start();
            changeState(State.PLAYING);
        }
    }

    /**
     * Any state except ERROR and PREPARE is forced back to READY at position 0. This means a
     * STOPPED player can be played again through play(). After stop() the MediaPlayer must be
     * prepared again, so the player goes through PREPARE and plays once READY if needPlay is set.
     */
    public void toStart(boolean needPlay) {
        if (state == State.STOPPED && needPrepare) {
            needPrepare = false;
            autoplay = needPlay;
            // reset returns the MediaPlayer to idle so that setDataSource in prepare is legal
            // again. prepare runs here on the caller's thread, and onPrepared honours needPlay
            // through autoplay.
            mediaPlayer.reset();
            prepare();
        } else if (state != State.ERROR && state != State.PREPARE) {
            changeState(State.READY);
            mediaPlayer.seekTo(0);
            if (needPlay) play();
        }
    }

    public void pause() {
        if ( state == State.PLAYING ) {
            mediaPlayer.pause();
            changeState(State.PAUSED);
        }
    }

    public void resume() {
        play();
    }

    /**
     * Seeks only; the state and the progress loop are unchanged.
     */
    public void rewind() {
        if ( state == State.PLAYING || state == State.PAUSED ) {
            mediaPlayer.seekTo(0);
        }
    }

    public void stop() {
        if ( state == State.PLAYING || state == State.PAUSED ) {
            mediaPlayer.stop();
            needPrepare = true;
            changeState(State.STOPPED);
        }
    }

    /**
     * Marks STOPPED without calling MediaPlayer.stop or setting needPrepare, so a later toStart
     * takes the seek-to-0 branch instead of preparing again.
     */
    public void complete(){
        changeState(State.STOPPED);
        if (completeListener != null) {
            completeListener.onComplete();
        }
    }

    /**
     * The listeners are cleared first so that the STOPPED change made by stop() below notifies no
     * one.
     */
    public void dispose() {
        stateListener = null;
        progressListener = null;
        completeListener = null;
        stop();
        if ( mediaPlayer != null ) {
            // The field is set to null before reset and release, so prepare, the watchdog and
            // onPrepared, which read the field, treat the player as disposed.
            MediaPlayer player = mediaPlayer;
            mediaPlayer = null;
            player.setOnPreparedListener(null);
            player.setOnCompletionListener(null);
            player.setOnErrorListener(null);
            player.reset();
            player.release();
        }
    }

    /**
     * Repeating the current state is ignored. onChangeState runs while this.state still holds the
     * previous value, and the listener hears of the change only after it has been stored.
     */
    protected void changeState(State state) {
        Log.d(tagName,"changeState: "+state);
        if ( this.state != state ) {
            onChangeState(this.state, state);
            this.state = state;
            if (stateListener != null) {
                stateListener.onStateChange(state);
            }
        }
    }

    private void prepare() {
        Log.d(tagName,"prepare, url: "+url);
        // dispose() may have run before this thread started, or may run while it prepares.
        final MediaPlayer player = mediaPlayer;
        if (player == null) return;
        changeState(State.PREPARE);
        try {
            player.setDataSource(url);
            if (customPrepare) {
                // Re-reads the field because dispose may have cleared it after the local copy was
                // taken.
                if (mediaPlayer != null) {
                    mediaPlayer.prepareAsync();
                }
                // This is a watchdog. If the player is still in PREPARE when the timeout ends, it
                // is reset and marked ERROR. A player that has already reached READY or ERROR is
                // left alone. The check and onPrepared hold the same lock, and the timer ends
                // after its one run.
                final Timer watchdog = new Timer();
                watchdog.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Cancelling inside the task ends the Timer's thread once this single run
                        // completes.
                        watchdog.cancel();
                        synchronized (AudioPlayer.this) {
                            if ( state == State.PREPARE ) {
                                if ( mediaPlayer != null ) {
                                    mediaPlayer.reset();
                                }
                                Log.e(tagName, "MediaPlayer timeout for prepare, url: " + url);
                                changeState(State.ERROR);
                            }
                        }
                    }
                }, timeoutPrepare * 1000);
            }
        } catch (IOException e) {
            // IOException comes from setDataSource. IllegalStateException comes when the player is
            // not in its idle state, for example after it was released.
            Log.e(tagName,"Fail to prepare mp3", e);
            changeState(State.ERROR);
        } catch (IllegalStateException e) {
            Log.e(tagName,"Fail to prepare mp3", e);
            changeState(State.ERROR);
        }
    }

    /**
     * This reschedules itself every second on the handler for as long as the player is playing.
     * Once playback stops, the next tick finds isPlaying false and the loop ends. A tick still
     * pending from before a pause is dropped, so a resume starts the only loop.
     */
    private void startPlayProgressUpdater() {
        if ( mediaPlayer != null && mediaPlayer.isPlaying()) {
            Runnable notification = new Runnable() {
                public void run() {
                    startPlayProgressUpdater();
                }
            };
            if ( handler == null ) {
                handler = new Handler();
            }
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(notification, 1000);
            // The subclass hook gets the same position and duration first, and then the optional
            // listener does.
            onChangeProgress(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
            if (progressListener != null) {
                progressListener.onProgressChange(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
            }
        }
    }

    /**
     * Only PLAYING has an action here. It runs before the new state is stored.
     */
    protected void onChangeState(State prevState, State nextState) {
        switch (nextState){
            case PLAYING:
                startPlayProgressUpdater();
                break;
        }
    }

    protected void onChangeProgress(final int position, final int duration) {
    }

    /**
     * Synchronized with the watchdog's check, so READY and the timeout ERROR cannot interleave.
     * The null check tests the callback argument, which shadows the field.
     */
    public synchronized void onPrepared(MediaPlayer mediaPlayer) {
        if ( mediaPlayer == null ) {
            Log.d(tagName,"MediaPlayer has been disposed");
            return;
        }
        changeState(State.READY);
        if (autoplay) {
            play();
        }
    }

    /**
     * Listeners see STOPPED and onComplete first. Because needPrepare is false here,
     * toStart(false) then sets READY at position 0.
     */
    public void onCompletion(MediaPlayer mediaPlayer) {
        complete();
        if (needToStart){
            toStart(false);
        }
    }

    /**
     * Returning false makes MediaPlayer also call onCompletion, so ERROR is followed by STOPPED
     * and the complete listener.
     */
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            Log.e(tagName,String.format("onError, url: %s", url));
            changeState(State.ERROR);
        return false;
    }
}

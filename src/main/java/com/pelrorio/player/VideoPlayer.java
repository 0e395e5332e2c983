/*
 * Plays a VAST media item with ExoPlayer and exposes the same State machine and listener API as
 * the MediaPlayer-based player. It chooses the portrait or landscape URL by the current
 * orientation and loads it as an HLS source. The constructor builds ExoPlayer with an adaptive
 * track selector capped at standard-definition size and posts the first prepare to the main
 * looper. PlayerEventListener translates ExoPlayer's READY, BUFFERING and ENDED into onPrepared,
 * changeState and onCompletion, and translates playback errors into onError. While playing, a
 * Timer ticks every 500 ms and posts progress reports through a Handler; play starts the ticking,
 * and pause, stop, complete and onError cancel it.
 */
package com.pelrorio.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.pelrorio.adman.Utils;
import com.pelrorio.vast.model.VASTMedia;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;

public class VideoPlayer
        implements IAudioPlayer {

    private static final String TAG = "Adman."+VideoPlayer.class.getSimpleName();
    /**
     * When true, onCompletion seeks back to 0 in READY without playing after completion is
     * reported.
     */
    private boolean needToStart = false;

    protected ExoPlayer exoPlayer;
    /**
     * Kept as a field because the READY handler reads the mapped tracks and installs text-track
     * overrides through it.
     */
    private final DefaultTrackSelector mTrackSelector;
    protected Context context;
    private VASTMedia portrait;
    private VASTMedia landscape;
    private boolean hasNext;
    /**
     * Start offset in milliseconds that prepare seeks to. init resets it to 0 and restart captures
     * the current playback position.
     */
    private int position;
    private State state;
    private float volume;
    private boolean autoplay;
    private int streamType;
    private int timeoutPrepare;
    private Handler handler;
    private StateListener stateListener;
    private ProgressListener progressListener;
    private CompleteListener completeListener;
    private String name;
    private String tagName;
    private long duration;
    private long playerPosition;

    /**
     * One Timer serves the whole lifetime of the player. Each play replaces its task, and only
     * dispose cancels the Timer itself.
     */
    Timer  timer;
    TimerTask  progressTask;
    /**
     * Progress tick interval in milliseconds.
     */
    private long period = 500L;

    public VideoPlayer(Context context, VASTMedia portrait, VASTMedia landscape, boolean hasNext, boolean autoplay) {
        this(context, portrait, landscape, hasNext, autoplay, AudioManager.STREAM_MUSIC, null, null, null);
    }

    public VideoPlayer(Context context, VASTMedia portrait, VASTMedia landscape, boolean hasNext, boolean autoplay, int streamType, StateListener stateListener, ProgressListener progressListener, CompleteListener completeListener) {
        this.context = context;
        this.autoplay = autoplay;
        this.streamType = streamType;
        this.stateListener = stateListener;
        this.progressListener = progressListener;
        this.completeListener = completeListener;

        this.portrait = portrait;
        this.landscape = landscape;
        this.hasNext = hasNext;

        this.state = null;
        this.volume = 1;
        this.timeoutPrepare = 5;

        ExoTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();

        mTrackSelector = new DefaultTrackSelector(context, videoTrackSelectionFactory);
        LoadControl loadControl = new DefaultLoadControl();

        // Caps video track selection at standard-definition dimensions before any media is loaded.
        DefaultTrackSelector.Parameters.Builder parametersBuilder = mTrackSelector.buildUponParameters().setMaxVideoSizeSd();
        mTrackSelector.setParameters(parametersBuilder);

        exoPlayer = new ExoPlayer.Builder(context)
                .setTrackSelector(mTrackSelector)
                .setLoadControl(loadControl)
                .build();
        exoPlayer.addListener(new PlayerEventListener());
        // With autoplay, ExoPlayer starts on its own once ready, and onPrepared also calls play,
        // which moves the state to PLAYING and starts the progress ticks.
        exoPlayer.setPlayWhenReady(autoplay);

        timer = new Timer();

        // Preparation is posted to the main looper with a one-second delay. ExoPlayer calls made
        // here run on the main thread. A player disposed within that second is not prepared.
        new Handler(Looper.getMainLooper())
                .postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (exoPlayer != null)
                            prepare();
                    }
                }, 1000);
    }

    /**
     * Swaps the media and prepares from 0 right away on the calling thread, unlike the
     * constructor's delayed path.
     */
    public void init(VASTMedia portrait, VASTMedia landscape, boolean hasNext){
        this.portrait = portrait;
        this.landscape = landscape;
        this.hasNext = hasNext;
        this.position = 0;
        prepare();
    }
    /**
     * Captures the position before reloading, so playback resumes where it was. For example, at
     * 12345 ms, prepare seeks to 12345. getMediaUrl is evaluated again, so an orientation change
     * picks the other URL.
     */
    public void restart(){
        position = getPosition();
        stopScheduler();
        prepare();
    }
    public VASTMedia getPortraitMedia() {
        return portrait;
    }
    public VASTMedia getLandscapeMedia() {
        return landscape;
    }
    public boolean hasNextTransition() {
        return hasNext;
    }

    public void setName(String value){
        name = value;
        tagName = (value != null && !value.isEmpty()) ? TAG+"."+value : TAG;
    }
    public Player getExoPlayer(){
        return exoPlayer;
    }

    public void setNeedToStart(boolean value){
        this.needToStart = value;
    }

    /**
     * No MediaPlayer backs this player.
     */
    public MediaPlayer getMediaPlayer() {
        return null;
    }

    public State getState() {
        return state;
    }

    /**
     * ExoPlayer reports longs in milliseconds, and these are narrowed to int. Before the duration
     * is known, ExoPlayer returns C.TIME_UNSET, which this cast turns into 1.
     */
    public int getPosition() {
        return (int) exoPlayer.getCurrentPosition();
    }

    public int getDuration() {
        return (int) exoPlayer.getDuration();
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
        exoPlayer.setVolume(volume);
    }

    public boolean isDispatchEnabled() {
        return false;
    }

    @Override
    public void setDispatchEnabled(boolean dispatchEnabled) {

    }

    /**
     * Reads the orientation at every call, so each prepare can load a different variant.
     */
    private String getMediaUrl(){
        boolean isPortrait = Utils.isPortraitOrientation(context);

        return isPortrait?portrait.url:landscape.url;
    }

    /**
     * Here the state changes before exoPlayer.play. The immediate progress report from
     * onChangeState therefore reads the position before playback starts, and startScheduler's
     * first tick follows at delay 0.
     */
    public void play() {
        Log.d(TAG,"play, state: "+state);

        if ( state == State.PAUSED || state == State.READY ) {
            changeState(State.PLAYING);
            exoPlayer.play();

            startScheduler();
        }
    }

    /**
     * Seeks the already-prepared source without reloading it. From ERROR or PREPARE it does
     * nothing.
     */
    public void toStart(boolean needPlay) {
        Log.d(TAG,"toStart: "+needPlay);
        if (state != State.ERROR && state != State.PREPARE) {
            changeState(State.READY);
            exoPlayer.seekTo(0);

            if (needPlay) play();
        }
    }

    public void pause() {
        Log.d(TAG,"pause");
        // The progress ticks are cancelled in any state, even when the pause itself is ignored.
        stopScheduler();

        if ( state == State.PLAYING ) {
            exoPlayer.pause();

            changeState(State.PAUSED);
        }
    }

    public void resume() {
        Log.d(TAG,"resume");
        play();
    }

    public void rewind() {
        Log.d(TAG,"rewind");
        if ( state == State.PLAYING || state == State.PAUSED ) {
            exoPlayer.seekTo(0);
        }
    }

    public void stop() {
        Log.d(TAG,"stop");
        // The ticks are cancelled first, whatever the state. Only PLAYING or PAUSED reach
        // ExoPlayer.stop.
        stopScheduler();

        if ( state == State.PLAYING || state == State.PAUSED ) {
            exoPlayer.stop();

            changeState(State.STOPPED);
        }
    }

    public void complete(){
        Log.d(TAG,"complete");

        // Ticks stop before STOPPED is announced, so no progress report follows the completion
        // callback.
        stopScheduler();

        changeState(State.STOPPED);
        if (completeListener != null) {
            completeListener.onComplete();
        }
    }

    /**
     * All of the work is posted to the main looper and runs later, so listeners may still receive
     * callbacks until it runs. The listeners are cleared before stop() so that its STOPPED change
     * notifies no one.
     */
    public void dispose() {
        Log.d(TAG, "dispose");
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                stateListener = null;
                progressListener = null;
                completeListener = null;
                stop();
                if (exoPlayer != null) {
                    exoPlayer.release();
                    exoPlayer = null;
                }
                if (timer != null) {
                    // Cancelling ends the Timer's thread, and purge drops its cancelled tasks.
                    timer.cancel();
                    timer.purge();
                    timer = null;
                }
            }
        });

    }

    /**
     * Same contract as the audio player: duplicates are ignored, and onChangeState runs before the
     * new state is stored and reported.
     */
    protected void changeState(State state) {
        Log.d(TAG,"changeState: "+state);
        if ( this.state != state ) {
            onChangeState(this.state, state);
            this.state = state;
            if (stateListener != null) {
                stateListener.onStateChange(state);
            }
        }
    }

    /**
     * Builds an HLS source with chunkless preparation and a load-error policy allowing at least 3
     * retries, then seeks to position before prepare. Load failures arrive asynchronously through
     * onPlayerError rather than through this catch.
     */
    private void prepare() {
        String url = getMediaUrl();
        Log.d(TAG,"prepare, url: "+url);
        changeState(State.PREPARE);
        try {
            DataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory();
            DefaultHlsExtractorFactory defaultHlsExtractorFactory =  new DefaultHlsExtractorFactory();

            MediaSource mediaSource = new HlsMediaSource.Factory(httpDataSourceFactory)
                    .setAllowChunklessPreparation(true)
            .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(3))
                    .setExtractorFactory(defaultHlsExtractorFactory)
                    .createMediaSource(MediaItem.fromUri(url));

            exoPlayer.setMediaSource(mediaSource);
            exoPlayer.seekTo(position);
            exoPlayer.prepare();

        } catch (IllegalStateException e) {
            Log.e(tagName,"Fail to prepare mp3", e);
            changeState(State.ERROR);
        }
    }

    /**
     * Reports a single progress sample and never reschedules itself; repetition comes only from
     * startScheduler's timer.
     */
    private void startPlayProgressUpdater() {
        Log.d(TAG,"startPlayProgressUpdater");
              if (exoPlayer != null) {
                  onChangeProgress((int) exoPlayer.getCurrentPosition(), (int) exoPlayer.getDuration());
              }
              if (progressListener != null && exoPlayer != null) {
                  progressListener.onProgressChange((int) exoPlayer.getCurrentPosition(), (int) exoPlayer.getDuration());
              }
    }

    protected void onChangeState(State prevState, State nextState) {
        Log.d(TAG, "state: "+ nextState);
        if (nextState == State.PLAYING) {
                startPlayProgressUpdater();
        }
    }

    protected void onChangeProgress(final int position, final int duration) {
    }

    /**
     * The MediaPlayer argument is not used, and the event listener passes null. The check guards
     * against a player that has already been released.
     */
    public void onPrepared(MediaPlayer mediaPlayer) {
        if ( exoPlayer == null ) {
            Log.d(tagName,"VideoPlayer has been disposed");
            return;
        }
        changeState(State.READY);
        if (autoplay) {
            play();
        }
    }

    /**
     * Reached from STATE_ENDED. With needToStart, the player ends in READY at 0, ready for play().
     */
    public void onCompletion(MediaPlayer mediaPlayer) {
        complete();
        if (needToStart){
            toStart(false);
        }
    }

    /**
     * Cancels the progress ticks before ERROR is announced. The return value is not read by the
     * caller in this file.
     */
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.e(TAG,String.format("onError, url: %s", getMediaUrl()));

        stopScheduler();

        changeState(State.ERROR);
        return false;
    }

    /**
     * The timer fires every period of 500 ms starting right away, and each tick posts a progress
     * update onto the handler. The handler is created lazily and binds to the looper of the first
     * thread that gets here. A task already scheduled is cancelled first, so only one runs.
     */
    private  void startScheduler()
    {
        stopScheduler();
        if (handler == null) {
            handler = new Handler();
        }
        progressTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so each tick hops onto the handler's
                // looper before it touches ExoPlayer or the listeners.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        startPlayProgressUpdater();
                    }
                });
            }
        };
        timer.scheduleAtFixedRate(progressTask, 0, period);
    }

    /**
     * Cancels only the current task; the Timer thread stays alive for the next startScheduler.
     */
    private  void stopScheduler()
    {
        if(progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
    }

    /**
     * ExoPlayer delivers these callbacks on its application looper.
     */
    private class PlayerEventListener implements Player.Listener {
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            Log.d(TAG, "onPlaybackStateChanged: "+playbackState);
            // On READY, each text renderer is forced to select one track, and then the READY state
            // is applied unless playback is already running.
            if (playbackState == ExoPlayer.STATE_READY) {
                DefaultTrackSelector.Parameters.Builder builder =
                        mTrackSelector.buildUponParameters();

                MappingTrackSelector.MappedTrackInfo mappedTrackInfo = mTrackSelector.getCurrentMappedTrackInfo();

                if (mappedTrackInfo != null) {
                    for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
                        if (mappedTrackInfo.getRendererType(i) != C.TRACK_TYPE_TEXT) {
                            continue;
                        }

                        TrackGroupArray trackGroupArray = mappedTrackInfo.getTrackGroups(i);
                        if (trackGroupArray == null) {
                            continue;
                        }

                        // Pick the last track of the last group
                        int groupIndex = -1;
                        int trackIndex = -1;

                        // An empty trailing group is skipped. For example, group lengths [2, 3, 0]
                        // select group 1, track 2, and all-empty groups leave -1, so nothing is
                        // overridden.
                        for (int g = 0; g < trackGroupArray.length; g++) {
                            TrackGroup group = trackGroupArray.get(g);
                            for (int t = 0; t < group.length; t++) {
                                groupIndex = g;
                                trackIndex = t;
                            }
                        }

                        if (groupIndex != -1) {
                            // Force the selected text track on this renderer
                            builder.clearSelectionOverride(i, trackGroupArray);
                            builder.setRendererDisabled(i, false);
                            DefaultTrackSelector.SelectionOverride override =
                                    new DefaultTrackSelector.SelectionOverride(groupIndex, trackIndex);
                            builder.setSelectionOverride(i, trackGroupArray, override);
                            // Parameters are applied per text renderer from one shared builder, so
                            // later renderers keep earlier overrides.
                            mTrackSelector.setParameters(builder.build());
                        }
                    }
                }


                // The same READY path as AudioPlayer is reused; null stands in for the unused
                // MediaPlayer. After a seek or a stall the player stays PLAYING or PAUSED.
                if (state != State.PLAYING && state != State.PAUSED)
                    VideoPlayer.this.onPrepared(null);

            } else if (playbackState == ExoPlayer.STATE_BUFFERING) {

                // This can also follow a seek or a stall, and ExoPlayer reports a seek's BUFFERING
                // inside seekTo. Only the preparation shows BUFFERING; otherwise the state is kept,
                // so a pause still reaches ExoPlayer and toStart's play() is not lost.
                if (state == State.PREPARE)
                    changeState(State.BUFFERING);

            } else if (playbackState == ExoPlayer.STATE_ENDED) {

                // Runs the same completion path as the audio player: STOPPED, the complete
                // listener, and then a rewind if needToStart is set.
                VideoPlayer.this.onCompletion(null);

            }
        }

        @Override
        public void onPlayerError(@NonNull PlaybackException error) {
            Log.d(TAG, "onPlayerError: " + error.getLocalizedMessage());
            error.printStackTrace();
            // Error codes are not carried over; 0, 0 stands for any PlaybackException.
            VideoPlayer.this.onError(null, 0 , 0);
        }

        @Override
        public void onCues(@NotNull List<Cue> cues) {
            Log.d(TAG, "onCues");

            // Cues are only logged; no caption rendering happens here.
            for (Cue cue : cues
                 ) {
                Log.d(TAG, "cue: " + cue.text);
            }
        }

        @Override
        public void onMetadata(@NotNull Metadata metadata) {
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Log.i(TAG, "onPlayerStateChanged, playWhenReady: "+playWhenReady+"; playbackState:"+playbackState);

        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            Log.i(TAG, "onPlayWhenReadyChanged, playWhenReady: "+playWhenReady+"; reason:"+reason);
        }

        @Override
        public void onEvents(Player player, Player.Events events) {
            Log.i(TAG, "onEvents, events: "+events);
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            Log.i(TAG, "onTimelineChanged, timeline: "+timeline+"; reason:"+reason);
        }
    }
}

/*
 * Runs an audio, video or silent VAST ad session on Android, from loading the ad to the end of
 * playback. Callers use start or preload, or pass raw XML to setVASTBytes. Requests, player state,
 * user controls and module signals all pass as events through one EventDispatcher, and Adman
 * listens to its own dispatcher to react to them. A successful request gives a queue of playable
 * inline ads. They play one at a time through a delayed player start, and the last one to finish
 * yields a COMPLETED or SKIPPED AdmanEvent. Shared flags such as playing, skipped and sentSkip tie
 * these handlers together, and reset clears most of them between ads.
 */
package com.pelrorio.adman;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelrorio.adman.event.AdmanEvent;
import com.pelrorio.adman.event.ControlEvent;
import com.pelrorio.adman.event.EventDispatcher;
import com.pelrorio.adman.event.ModuleEvent;
import com.pelrorio.adman.event.PlayerEvent;
import com.pelrorio.adman.event.RequestEvent;
import com.pelrorio.adman.module.IAdmanModule;
import com.pelrorio.adman.source.AdmanSource;
import com.pelrorio.adman.statistic.LiveStatistic;
import com.pelrorio.adman.variable.SwitchingAdmanView;
import com.pelrorio.core.android.ActionIntentStorage;
import com.pelrorio.core.android.UiThread;
import com.pelrorio.core.android.net.BitmapLoader;
import com.pelrorio.core.android.net.XmlLoader;
import com.pelrorio.core.net.ICallback;
import com.pelrorio.core.net.Loader;
import com.pelrorio.player.IAudioPlayer;
import com.pelrorio.player.SilencePlayer;
import com.pelrorio.vast.AdSelector;
import com.pelrorio.vast.VASTDispatcher;
import com.pelrorio.vast.VASTParser;
import com.pelrorio.vast.VASTPlayer;
import com.pelrorio.vast.VASTPlayerSilence;
import com.pelrorio.vast.VASTSelector;
import com.pelrorio.vast.VASTVideoPlayer;
import com.pelrorio.vast.model.VAST;
import com.pelrorio.vast.model.VASTAd;
import com.pelrorio.vast.model.VASTCompanion;
import com.pelrorio.vast.model.VASTEvent;
import com.pelrorio.vast.model.VASTInline;
import com.pelrorio.vast.model.VASTMedia;
import com.pelrorio.vast.model.VASTSkipOffset;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Document;

public class Adman implements IAdman,
        IAudioPlayer.CompleteListener,
        IAudioPlayer.StateListener,
        IAudioPlayer.ProgressListener,
        RequestEvent.Listener,
        PlayerEvent.Listener,
        ControlEvent.Listener,
        ModuleEvent.Listener,
        AudioManager.OnAudioFocusChangeListener {

    private final static String TAG = Adman.class.getSimpleName();
    private final static int EVENT_PRIORITY = 10;

    static {
        // Runs once when the class loads, so every Loader request from the process carries the SDK
        // version ahead of the user agent it had before.
        Loader.setUserAgent("Adman SDK " + BuildConfig.VERSION_NAME + "; " + Loader.getUserAgent());
    }

    /**
     * Shared bus for control, request, player and module events, and for the public AdmanEvents
     * sent to app listeners.
     */
    protected EventDispatcher dispatcher;
    protected AdmanRequest[] requests;
    /**
     * The request behind the last RequestEvent; null until one arrives, in which case getRequest
     * falls back to the first entry of requests.
     */
    protected AdmanRequest request;
    protected Context context;
    protected UserId userId;
    /**
     * Replaced with a new instance for each ad in startAd and cleared by reset, so tracking events
     * always go to the current ad.
     */
    protected VASTDispatcher vastDispatcher;
    protected boolean voiceRecording = false;

    /**
     * Set true on the first PLAYING state of an ad and cleared only by reset; it blocks load and
     * tells a start apart from a resume.
     */
    protected boolean playing;
    protected float volume;
    /**
     * Read when the player is built in startPlayer, so the value set by the last load or
     * setVASTBytes call decides autoplay.
     */
    protected boolean startPlaying;
    /**
     * Guards the skippable or closeable notice so it is dispatched at most once for each ad.
     */
    protected boolean sentSkip;
    /**
     * Set by a SKIP control and read at completion to let voice and video ads finish and to pick
     * SKIPPED over COMPLETED.
     */
    protected boolean skipped;

    protected byte[] vastBytes;
    /**
     * Playable ads still waiting in the queue; the one now playing has already been removed and is
     * held in adSelector.ad.
     */
    protected List<VASTInline> ads;
    protected IAudioPlayer player;
    protected AdSelector adSelector;
    /**
     * Modules keyed by their id, with at most one module for each id; the code here looks up
     * "statistic" and "source".
     */
    protected Map<String, IAdmanModule> modules;

    private final ActionIntentStorage storageAction;
    private final SwitchingAdmanView switchingView = new SwitchingAdmanView();
    /**
     * Set through setParameters; when false, both audio focus helpers return at once.
     */
    private boolean needAudioFocus = true;
    /**
     * Re-armed at each ad start so ALMOST_COMPLETE is sent once, when progress first reaches 75
     * percent.
     */
    private boolean needAlmostComplete = true;
    /**
     * When true, startPlayer builds a silent player from the ad duration instead of a media
     * player.
     */
    private boolean needSilencePlayer = false;

    /**
     * Registers this object for its own internal events before binding modules, so events that
     * modules send while binding already reach the handlers below.
     */
    public Adman(Context context, AdmanRequest[] requests) {
        Log.i(TAG, "version: " + getVersion());

        this.context = context;
        this.requests = requests;

        dispatcher = new EventDispatcher();
        dispatcher.addListener(ControlEvent.TYPE, this, EVENT_PRIORITY);
        dispatcher.addListener(RequestEvent.TYPE, this, EVENT_PRIORITY);
        dispatcher.addListener(PlayerEvent.TYPE, this, EVENT_PRIORITY);
        dispatcher.addListener(ModuleEvent.TYPE, this, EVENT_PRIORITY);

        adSelector = new AdSelector();

        playing = false;
        startPlaying = false;

        volume = 1f;

        modules = new HashMap<>();
        sentSkip = false;
        skipped = false;

        bindModule(new LiveStatistic()); // first module for bind
        bindModule(new AdmanSource());

        // The statistic module is told to load only after a user id exists, since that callback is
        // the first point where userId is set.
        UserIdResolver.resolve(context, new UserIdResolver.Callback() {
            @Override
            public void onResolved(UserId data) {
                userId = data;
                Log.d(TAG, userId.toString());

                getModuleAs("statistic", LiveStatistic.class).onLoad();
            }
        });

        storageAction = new ActionIntentStorage(context.getApplicationContext());
    }

    public Adman(Context context, AdmanRequest request) {
        this(context, new AdmanRequest[]{request});
    }

    @Override
    public String getVersion() {
        return BuildConfig.VERSION_NAME;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public VASTDispatcher getVASTDispatcher() {
        return vastDispatcher;
    }

    @Override
    public VASTSelector getSelector() {
        return adSelector.getSelector();
    }

    @Override
    public List<VASTInline> getAds() {
        return ads;
    }

    @Override
    public VASTInline getCurrentAd() {
        return adSelector.ad;
    }

    @Override
    public IAudioPlayer getPlayer() {
        return player;
    }

    @Override
    public boolean hasValidVAST() {
        if (getCurrentAd() == null) {
            Log.i(TAG, "VAST is absent");
            return false;
        }

        return getModuleAs("source", AdmanSource.class).hasValidVAST();
    }

    @Override
    public AdmanRequest getRequest() {
        // An empty requests array with no prior RequestEvent gives null.
        return request == null ? (requests.length > 0 ? requests[0] : null) : request;
    }

    @Override
    public AdmanRequest updateRequest(AdmanRequest.Builder params, boolean allField) {
        // The request in use may be one of requests or a separate object, so it is updated through
        // a one-element array to reuse the array update.
        if (request != null) {
            final AdmanRequest[] tmpRequest = {request};
            AdmanRequest.update(tmpRequest, params, allField);
        }

        AdmanRequest.update(requests, params, allField);
        return getRequest();
    }

    @Override
    public byte[] getVASTBytes() {
        return vastBytes;
    }

    @Override
    public void setVASTBytes(byte[] vastBytes, boolean startPlaying) {
        Log.d(TAG, "setVASTBytes");
        // Drops the current player and ad first, so even a failed parse leaves no ad playing.
        reset();

        List<VASTAd> vastList = null;
        boolean isFailed = false;

        try {
            InputStream is = new ByteArrayInputStream(vastBytes);
            Document document = XmlLoader.extractDocument(is);
            vastList = VASTParser.parseDocument(document);
            is.close();
        } catch (Exception e) {
            isFailed = true;
            Log.e(TAG, "VAST parser exception", e);
        }

        if (isFailed) {
            // The startPlaying flag is left unchanged on a parse failure, because this return
            // comes before it is set.
            dispatcher.dispatch(new RequestEvent(request, RequestEvent.Type.FAILED));
            return;
        }

        this.startPlaying = startPlaying;

        if (vastList.size() > 0) {
            // A copy is sent so later changes to the caller's array do not alter the bytes that
            // onRequestEvent stores.
            final byte[] byteArray = vastBytes.clone();
            dispatcher.dispatch(new RequestEvent(request, RequestEvent.Type.SUCCESS, vastList, byteArray));
        } else {
            // Well-formed XML that yields no ads is reported as NONE, not as FAILED.
            dispatcher.dispatch(new RequestEvent(request, RequestEvent.Type.NONE));
        }
    }

    @Override
    public List<VAST> getVASTHistory() {
        return getModuleAs("source", AdmanSource.class).getHistory();
    }

    @Override
    public UserId getUser() {
        return userId;
    }

    @Override
    public EventDispatcher getDispatcher() {
        return dispatcher;
    }

    @Override
    public void addListener(AdmanEvent.Listener listener) {
        dispatcher.addListener(AdmanEvent.TYPE, listener);
    }

    @Override
    public void removeListener(AdmanEvent.Listener listener) {
        dispatcher.removeListener(AdmanEvent.TYPE, listener);
    }

    @Override
    public void preload() {
        load(false);
    }

    @Override
    public void start() {
        load(true);
    }

    /**
     * Shared by preload and start, which differ only in whether the built player starts playing by
     * itself.
     */
    private void load(final boolean startPlaying) {
        if (isPlaying()) {
            Log.w(TAG, "Ad is already playing! Please complete the playback then request the new ad.");
            return;
        }

        this.startPlaying = startPlaying;

        // Waits for the user id before asking the source module to load every request.
        UserIdResolver.resolve(context, new UserIdResolver.Callback() {
            @Override
            public void onResolved(UserId data) {
                getModuleAs("source", AdmanSource.class).load(requests);
            }
        });
    }

    /**
     * Voice ads need the microphone permission; video ads need both that permission and ExoPlayer
     * on the classpath; any other ad is always accepted.
     */
    private boolean isCompatibleAdAndMic(VASTInline ad) {
        boolean micPermission = (context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
        if (ad.isVoice()) {
            if (!micPermission) {
                Log.d(TAG, "Voice ad, not microphone permission");
            }
            return micPermission;
        }

        if (ad.isVideo()) {
            boolean hasClass = isLoadClass("com.google.android.exoplayer2.ExoPlayer");
            boolean result = micPermission && hasClass;
            if (!result) {
                Log.d(TAG, "Video ad, microphone permission: " + micPermission + "; exoplayer2: " + hasClass);
            }
            return result;
        }

        return true;
    }

    /**
     * Announces the new ad to modules, then sets up its selector and tracking and schedules the
     * player build 200 ms later.
     */
    private void startAd(VASTInline ad) {
        dispatcher.dispatch(new ModuleEvent(ModuleEvent.Type.UPDATE_CURRENT_AD, ad, TAG));

        adSelector.ad = ad;
        vastDispatcher = new VASTDispatcher(adSelector);

        // The pending task holds only a weak reference, so a scheduled start neither keeps a
        // released Adman alive nor runs on it.
        final WeakReference<Adman> admanRef = new WeakReference<>(this);
        final Timer startTimer = new Timer();
        TimerTask startTask = new TimerTask() {
            @Override
            public void run() {
                // Timer runs on its own background thread, which ends after this one run. The
                // player is built on the main looper instead.
                startTimer.cancel();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Adman adman = admanRef.get();
                        if (adman != null) {
                            startPlayer(adman);
                        }
                    }
                });
            }
        };
        Log.i(TAG, "Prepare VAST playback");
        startTimer.schedule(startTask, 200);
    }

    /**
     * Builds the player for the ad in the selector, or gives up if reset cleared it during the
     * start delay.
     */
    protected static void startPlayer(Adman adman) {
        final VASTInline adInline = adman.adSelector == null ? null : adman.adSelector.ad;
        if (adInline == null) {
            // reset
            Log.i(TAG, "Playback is interrupted. VAST reset");
            return;
        }

        final VASTMedia portraitMedia = adman.adSelector.getMedia(true);
        final VASTMedia landscapeMedia = adman.adSelector.getMedia(false);
        // The media for the current orientation is only checked for presence here; both variants
        // still go to the player.
        final VASTMedia current = Utils.isPortraitOrientation(adman.context) ? portraitMedia : landscapeMedia;

        // A negative introduction duration is treated like missing media and ends in FAILED.
        int duration = adman.adSelector.getDurationIntroduction();
        if (current == null || duration < 0) {
            Log.e(TAG, "Unsupported ad medias: " + (adman.adSelector.ad == null ? null : adman.adSelector.ad.medias) + "; duration: " + duration);
            adman.sendAdmanEvent(AdmanEvent.Type.FAILED);
            return;
        }

        Log.i(TAG, "Init VAST playback");

        try {
            // If a constructor throws, player keeps its earlier value, which reset has already set
            // to null.
            adman.player = adman.needSilencePlayer ?
                    adman.initSilencePlayer(adman, adInline.duration) :
                    adman.initVASTPlayer(adman, portraitMedia, landscapeMedia);
        } catch (Exception e) {
            Log.e(TAG, "VAST playback exception", e);
            adman.sendAdmanEvent(AdmanEvent.Type.FAILED);
        }
    }

    @Override
    public void sendCanShow() {
        // After the user id is resolved, sends one "can_show" action for each configured request.
        UserIdResolver.resolve(context, new UserIdResolver.Callback() {
            @Override
            public void onResolved(UserId data) {
                final LiveStatistic statModule = getModuleAs("statistic", LiveStatistic.class);

                for(AdmanRequest request : requests) {
                    statModule.sendAction(request, "can_show");
                }
            }
        });
    }

    private void sendAdmanEvent(AdmanEvent.Type type) {
        dispatcher.dispatch(new AdmanEvent(type));
    }

    @Override
    public void play() {
        // A VAST that is no longer valid is reloaded with autoplay instead of resumed.
        if (hasValidVAST()) {
            dispatcher.dispatch(new ControlEvent(ControlEvent.Type.RESUME));
        } else {
            Log.i(TAG, "VAST expiration");
            start();
        }
    }

    @Override
    public void pause() {
        dispatcher.dispatch(new ControlEvent(ControlEvent.Type.PAUSE));
    }

    @Override
    public void skip() {
        dispatcher.dispatch(new ControlEvent(ControlEvent.Type.SKIP));
    }

    @Override
    public void open() {
        // Click tracking fires before the click-through URL opens, and it is skipped when no ad
        // has been set up.
        if (vastDispatcher != null) {
            vastDispatcher.dispatch(VASTEvent.click);
        }

        String link = adSelector.getOpenLink();
        if (link != null) {
            ActionUtil.openUrl(context, link);
        }
    }

    @Override
    public boolean canShowBanner() {
        return adSelector.selectCompanion() != null;
    }

    /**
     * Loads the companion image off the UI thread, then replaces the contents of the given banner
     * with a clickable image that calls open.
     */
    @Override
    public void showBanner(final ViewGroup banner) {
        final VASTCompanion companion = adSelector.selectCompanion();
        if (companion == null) {
            return;
        }

        new BitmapLoader().GET(companion.url, new ICallback<Bitmap>() {
            @Override
            public void onSuccess(final Bitmap bitmap) {
                UiThread.run(new Runnable() {
                    @Override
                    public void run() {
                        ImageView image = new ImageView(banner.getContext());
                        image.setImageBitmap(bitmap);
                        image.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                open();
                            }
                        });
                        // Earlier children are removed so repeated calls show one banner, not a
                        // stack of images.
                        banner.removeAllViews();
                        banner.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                });
            }

            @Override
            public void onFail(Throwable error) {
                Log.e(TAG, "Load banner image failed: " + companion.url, error);
            }
        });
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public boolean isVoiceRecording() {
        return voiceRecording;
    }

    @Override
    public ActionIntentStorage getStorageAction() {
        return storageAction;
    }

    @Override
    public void bindModule(IAdmanModule module) {
        // Binding a module whose id is taken unbinds the old instance before the new one replaces
        // it in the map.
        if (modules.containsKey(module.getId())) {
            modules.get(module.getId()).unbind();
        }
        modules.put(module.getId(), module);

        module.bind(this);
    }

    @Override
    public void unbindModule(IAdmanModule module) {
        if (modules.containsKey(module.getId())) {
            modules.get(module.getId()).unbind();
            modules.remove(module.getId());
        }
    }

    @Override
    public <T extends IAdmanModule> T getModule(final String id) {
        return (T) modules.get(id);
    }

    @Override
    public <T extends IAdmanModule> T getModuleAs(final String id, final Class<T> moduleType) {
        return getModule(id);
    }

    /**
     * Builds a media metadata Bundle from the current ad; keys whose source value is absent are
     * left out, and the media id is always set.
     */
    @Override
    public Bundle getMetadata() {
        final Bundle extra = new Bundle();
        extra.putString("android.media.metadata.MEDIA_ID", "Pelrorio");

        if (adSelector.ad != null && adSelector.ad.extensions.containsKey("linkTxt")) {
            extra.putString("android.media.metadata.TITLE", adSelector.ad.extensions.get("linkTxt").value);
        }

        if (adSelector.ad != null) {
            VASTCompanion companion = adSelector.selectCompanion();
            if (companion != null) {
                extra.putString("android.media.metadata.ALBUM_ART_URI", companion.url);
            }

            if (adSelector.ad.id != null) {
                extra.putString("adman.vast.ID", adSelector.ad.id);
            }

            if (adSelector.ad.type != null) {
                extra.putString("adman.vast.TYPE", adSelector.ad.type);
            }

            if (adSelector.ad.adSystem != null) {
                extra.putString("adman.vast.AD_SYSTEM", adSelector.ad.adSystem);
            }
        }

        String link = adSelector.getOpenLink();
        if (link != null) {
            extra.putString("adman.vast.CLICK_THROUGH", link);
        }

        return extra;
    }

    @Override
    public void setParameters(Bundle parameters) {
        // A null Bundle changes nothing, but a Bundle without the auto-start key resets auto-start
        // to true.
        if (parameters == null) {
            return;
        }

        final boolean autoStart = parameters.getBoolean("adman.auto_start_positive_intent", true);
        storageAction.setAutoStart(autoStart);

        getModuleAs("source", AdmanSource.class).setParameters(parameters);

        // The two flags below keep their current values when their keys are missing.
        needAudioFocus = parameters.getBoolean("adman.need_audio_focus", needAudioFocus);
        needSilencePlayer = parameters.getBoolean("adman.need_silence_player", needSilencePlayer);
    }

    @Override
    public void startPositiveIntent(Context context) {
        storageAction.start(context);
    }

    @Override
    public void setModuleVASTView(String key, int priority, boolean suitableVAST) {
        switchingView.add(key, priority, suitableVAST);
        // The switching view is recomputed after every add, so the new entry takes effect at once.
        switchingView.update();
    }

    @Override
    public SwitchingAdmanView.StateSuitableVAST stateModuleVASTView(String key) {
        return switchingView.getState(key);
    }

    /**
     * Ends the current ad: disposes the player and clears ad, tracking, skipped and playing; the
     * queue and the stored VAST bytes are kept.
     */
    @Override
    public void reset() {
        Log.d(TAG, "reset, player is null: " + (player == null));

        final IAudioPlayer aPlayer = player;
        // The field is cleared before dispose, so any code run during disposal already sees no
        // player.
        player = null;

        if (aPlayer != null) {
            aPlayer.dispose();
        }

        switchingView.clear();
        adSelector.ad = null;
        vastDispatcher = null;
        skipped = false;
        playing = false;
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;

        if (player != null) {
            player.setVolume(volume);
        }
    }

    @Override
    public void onComplete() {
        // none
    }

    @Override
    public void onStateChange(IAudioPlayer.State state) {
        switch (state) {
            case PREPARE:
                dispatcher.dispatch(new PlayerEvent(PlayerEvent.Type.PREPARE, TAG));
                break;

            case READY:
                dispatcher.dispatch(new PlayerEvent(PlayerEvent.Type.READY, TAG));
                break;

            case BUFFERING:
                dispatcher.dispatch(new PlayerEvent(PlayerEvent.Type.BUFFERING, TAG));
                break;

            case PLAYING:
                // The first PLAYING of an ad is a start; later ones, after a pause, are sent as
                // PLAY. Only a start re-arms the 75% event and the skip or close notice, so they
                // fire once for each ad.
                if (playing) {
                    dispatcher.dispatch(new PlayerEvent(PlayerEvent.Type.PLAY, TAG));
                } else {
                    needAlmostComplete = true;
                    sentSkip = false;
                    playing = true;
                    dispatcher.dispatch(new ModuleEvent(ModuleEvent.Type.ADMAN_START, TAG));
                    dispatcher.dispatch(new PlayerEvent(PlayerEvent.Type.PLAYING));
                }
                break;

            case PAUSED:
                dispatcher.dispatch(new ModuleEvent(ModuleEvent.Type.ADMAN_PAUSE, TAG));
                dispatcher.dispatch(new PlayerEvent(PlayerEvent.Type.PAUSE, TAG));
                break;

            case STOPPED:
                dispatcher.dispatch(new PlayerEvent(PlayerEvent.Type.COMPLETE, TAG));
                break;

            case ERROR:
                dispatcher.dispatch(new PlayerEvent(PlayerEvent.Type.FAILED, TAG));
                break;
        }
    }

    @Override
    public void onProgressChange(int position, int duration) {
        Log.d(TAG, "onProgressChange");
        dispatcher.dispatch(new PlayerEvent(PlayerEvent.Type.PROGRESS, TAG));

        if (adSelector.ad == null) {
            Log.i(TAG, "Event onProgressChange. Ad is null!");
            return;
        }

        VASTSkipOffset offset = adSelector.ad.skipoffset;

        PlayerEvent.Type type = PlayerEvent.Type.SKIPPABLE;
        // An ad without its own skip offset gets a default offset built from 5000 and reports
        // CLOSEABLE instead of SKIPPABLE.
        if (offset == null) {
            offset = new VASTSkipOffset(5000);
            type = PlayerEvent.Type.CLOSEABLE;
        }

        if (!sentSkip && VASTSkipOffset.eventHappened(offset, position, duration)) {
            dispatcher.dispatch(new PlayerEvent(type, TAG));
            sentSkip = true;
        }

        // Integer division truncates: position 45000 of 60000 gives 75 and fires, while 44999
        // gives 74; a zero duration gives 0 and never fires.
        final int currRate = (duration > 0) ? (position * 100 / duration) : 0;
        if (currRate >= 75 && needAlmostComplete) {
            needAlmostComplete = false;
            sendAdmanEvent(AdmanEvent.Type.ALMOST_COMPLETE);
        }
    }

    @Override
    public void onPlayerEvent(PlayerEvent event) {
        switch (event.getType()) {
            case READY:
                sendAdmanEvent(AdmanEvent.Type.READY);
                break;

            case PLAYING:
                // Audio focus is requested at each ad start, including each queued ad that
                // follows.
                requestAudioFocus();
                sendAdmanEvent(AdmanEvent.Type.STARTED);
                break;

            case FAILED:
                Log.d(TAG, "FAILED");
                // Resets before notifying, so listeners that react to FAILED see no player or
                // current ad.
                reset();
                sendAdmanEvent(AdmanEvent.Type.FAILED);
                break;

            case COMPLETE:
                // COMPLETE VOICE NEED MANUAL
                final boolean isVoiceOrVideo = adSelector.isVoice() || adSelector.isVideo();
                // A voice or video ad that ends without a skip does not complete here; its
                // ADMAN_COMPLETE must be dispatched by some other sender.
                if (!skipped && isVoiceOrVideo) {
                    break;
                }

                dispatcher.dispatch(new ModuleEvent(ModuleEvent.Type.ADMAN_COMPLETE, TAG));
                break;

            default:
                break;
        }
    }

    @Override
    public void onRequestEvent(RequestEvent event) {
        // Every request event replaces the current request, including NONE and FAILED.
        request = event.request;

        switch (event.getType()) {
            case LOAD:
                sendAdmanEvent(AdmanEvent.Type.PREPARE);
                break;

            case NONE:
                sendAdmanEvent(AdmanEvent.Type.NONE);
                break;

            case SUCCESS:
                ads = VASTInline.toVASTInline(event.ads);
                // Ads this device cannot play are dropped before the queue is checked.
                for (Iterator<VASTInline> it = ads.iterator(); it.hasNext(); ) {
                    if (!isCompatibleAdAndMic(it.next())) {
                        it.remove();
                    }
                }

                // Wrapper-only responses, or ads this device cannot play, give no inline ads and
                // count as a failure.
                if (ads.size() < 1) { // no playable inline ads
                    Log.d(TAG, "VAST-format is not valid!");
                    sendAdmanEvent(AdmanEvent.Type.FAILED);
                    break;
                }

                // The bytes are stored only once at least one playable ad exists.
                vastBytes = event.byteArray;
                // The first ad is taken off the queue to play, and the rest wait for
                // ADMAN_COMPLETE.
                startAd(ads.remove(0));
                break;

            case FAILED:
                sendAdmanEvent(AdmanEvent.Type.FAILED);
                break;

        }
    }

    @Override
    public void onControlEvent(ControlEvent event) {
        final ControlEvent.Type type = event.getType();

        switch (type) {
            case PAUSE:
                dispatcher.dispatch(new ModuleEvent(ModuleEvent.Type.ADMAN_PAUSE, TAG));
                abandonAudioFocus();
                break;

            case RESUME:
                if (player != null) {
                    requestAudioFocus();
                }

                dispatcher.dispatch(new ModuleEvent(ModuleEvent.Type.ADMAN_RESUME, TAG));
                break;

            case SKIP:
                // The flag is set even when nothing is playing, so a later completion of that ad
                // is still reported as SKIPPED.
                skipped = true;

                if (playing) {
                    if (vastDispatcher != null) {
                        vastDispatcher.dispatch(VASTEvent.skip);
                    }

                    if (player != null) {
                        player.stop();
                    }
                }
                break;

            case CLICK:
                // Clicks addressed to another module are ignored; untargeted clicks and clicks for
                // ADMAN open the ad.
                if (event.target != null && event.target != ControlEvent.Modules.ADMAN) {
                    break; // skip event
                }

                open();
                break;

            case RESTART:
                if (player != null) {
                    player.rewind();
                }
                break;

            case CLOSE:
                // Close only resumes a paused player and otherwise does nothing.
                if (player != null && player.getState() == IAudioPlayer.State.PAUSED) {
                    player.resume();
                }
                break;
        }
    }

    @Override
    public void onModuleEvent(ModuleEvent event) {
        Log.d(TAG, "ModuleEvent: " + event);

        switch (event.getType()) {
            case ADMAN_PAUSE:
                if (player != null) {
                    player.pause();
                }
                break;

            case ADMAN_RESUME:
                if (player != null) {
                    player.resume();
                }
                break;

            case ADMAN_COMPLETE:
                // Read before reset, which clears the field.
                boolean skipped = this.skipped;
                Log.d(TAG, "ADMAN_COMPLETE: sender " + event.sender + "; skipped: " + skipped);
                reset();

                // The next queued ad starts without releasing audio focus, so focus is held across
                // the whole queue.
                if (ads.size() > 0) {
                    startAd(ads.remove(0));
                    break;
                }

                abandonAudioFocus();
                // Only the last ad of the queue ends the session, and its own skip flag decides
                // the result.
                sendAdmanEvent(skipped ? AdmanEvent.Type.SKIPPED : AdmanEvent.Type.COMPLETED);
                break;

            case RECORD_START:
                voiceRecording = true;
                break;

            case RECORD_STOP:
                voiceRecording = false;
                break;
        }
    }

    /**
     * Maps system focus changes onto the ad: a permanent loss skips it, a transient loss pauses
     * it, ducking halves the volume, and a gain resumes it at full volume.
     */
    public void onAudioFocusChange(int focusChange) {
        String event = "";

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                event = "AUDIOFOCUS_LOSS";
                skip();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                event = "AUDIOFOCUS_LOSS_TRANSIENT";
                // Pauses through a module event, not a PAUSE control, so focus is kept and a later
                // gain can resume the ad.
                dispatcher.dispatch(new ModuleEvent(ModuleEvent.Type.ADMAN_PAUSE, TAG));
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                event = "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
                setVolume(0.5f);
                break;

            case AudioManager.AUDIOFOCUS_GAIN:
                event = "AUDIOFOCUS_GAIN";
                dispatcher.dispatch(new ModuleEvent(ModuleEvent.Type.ADMAN_RESUME, TAG));
                setVolume(1f);
                break;
        }

        Log.d(TAG, "onAudioFocusChange: " + event + " (" + focusChange + ")");
    }

    private SilencePlayer initSilencePlayer(
            final Adman adman,
            final int duration
    ) {
        // This object serves as the player's complete, state and progress listener, so state
        // changes loop back into onStateChange.
        return new VASTPlayerSilence(duration, adman.vastDispatcher, adman.startPlaying, adman, adman, adman);
    }

    private IAudioPlayer initVASTPlayer(
            final Adman adman,
            final VASTMedia portrait,
            final VASTMedia landscape
    ) {
        // Video is taken from the selected ad; a video ad gets both orientation variants, and an
        // audio ad gets a single URL.
        final boolean isVideo = (adSelector.ad != null && adSelector.ad.isVideo());

        if (isVideo) { // video
            final VASTVideoPlayer vastPlayer = new VASTVideoPlayer(
                    adman.context,
                    portrait,
                    landscape,
                    true,
                    adman.vastDispatcher,
                    adman.startPlaying,
                    adman,
                    adman,
                    adman
            );

            vastPlayer.setName("VASTPlayer");
            return vastPlayer;
        }

        // Portrait media is preferred, and landscape is used only when portrait is absent.
        final String mediaURL = (portrait != null ? portrait : landscape).url;

        final VASTPlayer vastPlayer = new VASTPlayer(
                adman.context,
                mediaURL,
                adman.vastDispatcher,
                adman.startPlaying,
                adman,
                adman,
                adman
        );

        vastPlayer.setName("VASTPlayer");
        return vastPlayer;
    }

    /**
     * Reports whether the named class can be loaded through this class's loader, so an optional
     * library can be detected at runtime.
     */
    private boolean isLoadClass(String className) {
        Class<?> aClass = null;

        try {
            aClass = getClass().getClassLoader().loadClass(className);
        } catch (ClassNotFoundException e) {
            aClass = null;
        }

        return aClass != null;
    }

    private void requestAudioFocus() {
        if (!needAudioFocus) {
            return;
        }

        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            Log.d(TAG, "requestAudioFocus");

            // API 26 and newer use an AudioFocusRequest that accepts delayed gain; older versions
            // use the stream-based call; both ask for transient focus.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();

                AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(audioAttributes)
                        .setAcceptsDelayedFocusGain(true)
                        .setOnAudioFocusChangeListener(this)
                        .build();

                audioManager.requestAudioFocus(focusRequest);
            } else {
                audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
        }
    }

    private void abandonAudioFocus() {
        if (!needAudioFocus) {
            return;
        }

        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            Log.d(TAG, "abandonAudioFocus");
            // The release goes through this listener, the same one passed to both request paths.
            audioManager.abandonAudioFocus(this);
        }
    }
}

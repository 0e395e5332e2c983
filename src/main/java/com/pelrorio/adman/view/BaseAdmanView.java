/*
 * Displays an ad overlay on Android and keeps it in step with audio playback. A layout is picked
 * by ad kind and screen orientation, inflated, and its optional controls are found through ids
 * that a subclass supplies in defineIds. The view is attached to a target container, and player
 * events then drive play/pause visibility, the progress readouts, the close button and the view's
 * removal. Clicks are turned into ControlEvents sent through the adman dispatcher, or into direct
 * player calls. The displaying and closeable flags are shared across these paths: prepareView must
 * run before show, and PLAYING is the event that does both.
 */
package com.pelrorio.adman.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelrorio.adman.event.ControlEvent;
import com.pelrorio.adman.event.EventType;
import com.pelrorio.adman.event.PlayerEvent;
import com.pelrorio.adman.event.ViewEvent;
import com.pelrorio.adman.module.BaseAdmanModule;
import com.pelrorio.core.android.UiThread;
import com.pelrorio.player.IAudioPlayer;
import com.pelrorio.vast.model.VASTInline;

/**
 * Callers must hand the listener methods their events through the adman dispatcher, which delivers
 * only the types listed by eventTypes.
 */
public abstract class BaseAdmanView extends BaseAdmanModule implements IAdmanView, PlayerEvent.Listener, View.OnClickListener {

    protected Context context;
    protected ViewGroup target;
    protected View view;

    /**
     * A layout id of 0 means unset; the portrait and landscape ids then fall back to layoutId.
     */
    protected int layoutId;
    protected int landscapeLayoutId;
    protected int portraitLayoutId;

    /**
     * A view id of 0 or less means the control is absent, and prepareView then leaves its field
     * null.
     */
    protected int bannerViewId;
    protected int restartViewId;
    protected int textViewId;
    protected int playViewId;
    protected int pauseViewId;
    protected int leftViewId;
    protected int aboutViewId;
    protected int progressViewId;
    protected int timeViewId;
    protected int durationViewId;
    protected int skipViewId;
    protected int closeViewId;
    protected int portraitVoiceLayoutId;
    protected int overlayLayoutId;
    protected int responsePositiveViewId;
    protected int responseNegativeViewId;

    private ViewGroup banner;
    private TextView text;

    private View restart;
    private View play;
    private View pause;

    private TextView left;
    private View about;

    private SeekBar progress;
    private TextView time;
    private TextView duration;

    private View skip;
    private View close;

    private View responsePositive;
    private View responseNegative;

    protected View overlay;

    /**
     * Set by CLOSEABLE or SKIPPABLE. It decides whether a close click removes the view or sends
     * SKIP, and whether the close button starts out INVISIBLE or GONE.
     */
    private boolean closeable;
    /**
     * Set true only after show has attached the view, and cleared by the task that close posts. It
     * guards against adding the view twice and against re-preparing a view that is already
     * attached.
     */
    private boolean displaying;

    public BaseAdmanView(Context context) {
        super();
        this.context = context;
        // This runs inside the base constructor, before subclass field initializers, so defineIds
        // can rely only on what the constructor arguments provide.
        defineIds();
    }

    /**
     * The only subscription is to PlayerEvent, and each such event reaches processPlayerEvent
     * through onPlayerEvent.
     */
    public EventType[] eventTypes() {
        return new EventType[]{
                PlayerEvent.TYPE
        };
    }

    public String getId() {
        return ID;
    }

    /**
     * A voice ad always gets portraitVoiceLayoutId, whatever the orientation. Otherwise, a
     * landscape screen with landscapeLayoutId 0 gets layoutId.
     */
    protected int getLayoutId() {
        VASTInline ad = getAdman().getCurrentAd();
        if (ad != null && ad.isVoice()) {
            return portraitVoiceLayoutId;
        } else {
            int orientation = context.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                return portraitLayoutId > 0 ? portraitLayoutId : layoutId;
            } else {
                return landscapeLayoutId > 0 ? landscapeLayoutId : layoutId;
            }
        }
    }

    protected View newView() {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with a null root drops the layout params of the XML root, so show supplies
        // MATCH_PARENT params when it adds the view.
        return inflater.inflate(getLayoutId(), null, false);
    }

    abstract protected void defineIds();

    /**
     * Each call builds a new view and rebinds every control field. A control is bound only when
     * its id is set and present in the layout.
     */
    protected void prepareView() {
        view = newView();

        if (bannerViewId > 0)
            banner = view.findViewById(bannerViewId);

        if (restartViewId > 0)
            restart = view.findViewById(restartViewId);

        if (textViewId > 0) {
            text = view.findViewById(textViewId);
        }

        if (playViewId > 0)
            play = view.findViewById(playViewId);

        if (pauseViewId > 0)
            pause = view.findViewById(pauseViewId);

        if (leftViewId > 0)
            left = view.findViewById(leftViewId);

        if (aboutViewId > 0)
            about = view.findViewById(aboutViewId);

        if (responsePositiveViewId > 0) {
            responsePositive = view.findViewById(responsePositiveViewId);
        }

        if (responseNegativeViewId > 0) {
            responseNegative = view.findViewById(responseNegativeViewId);
        }

        if (restart != null)
            restart.setOnClickListener(this);

        if (play != null)
            play.setOnClickListener(this);

        if (pause != null)
            pause.setOnClickListener(this);

        if (about != null)
            about.setOnClickListener(this);

        if (text != null) {
            text.setOnClickListener(this);
        }

        if (responsePositive != null) {
            responsePositive.setOnClickListener(this);
        }

        if (responseNegative != null) {
            responseNegative.setOnClickListener(this);
        }

        if (progressViewId > 0)
            progress = view.findViewById(progressViewId);

        if (timeViewId > 0)
            time = view.findViewById(timeViewId);

        if (durationViewId > 0)
            duration = view.findViewById(durationViewId);

        if (skipViewId > 0)
            skip = view.findViewById(skipViewId);

        if (closeViewId > 0)
            close = view.findViewById(closeViewId);

        if (skip != null)
            skip.setOnClickListener(this);

        if (close != null)
            close.setOnClickListener(this);

        // Starting state: banner hidden but still taking space, skip and play removed, and close
        // shown only later by CLOSEABLE or SKIPPABLE.
        if (banner != null)
            banner.setVisibility(View.INVISIBLE);

        if (close != null)
            close.setVisibility(this.closeable ? View.INVISIBLE : View.GONE);

        if (skip != null)
            skip.setVisibility(View.GONE);

        if (play != null)
            play.setVisibility(View.GONE);
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void setTarget(ViewGroup target) {
        this.target = target;
    }

    @Override
    public ViewGroup getTarget() {
        if (this.target != null) {
            return this.target;
        } else if (context instanceof Activity) {
            // With no explicit target, the Activity's content container is used.
            return ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
        } else {
            Log.w("Adman", "Context is not Activity");
            return null;
        }
    }

    @Override
    public void show() {
        if (this.displaying)
            return;

        VASTInline ad = getAdman().getCurrentAd();

        // The ad's "linkTxt" extension, when present, replaces the text. Selecting the view lets a
        // marquee-ellipsized TextView scroll.
        if (this.text != null && ad != null && ad.extensions.containsKey("linkTxt")) {
            this.text.setText(ad.extensions.get("linkTxt").value);
            this.text.setSelected(true);
        }

        ViewGroup target = getTarget();
        // If no target is found, nothing is attached, displaying stays false, and no SHOW event is
        // sent.
        if (target != null) {
            target.addView(getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            this.displaying = true;
            getAdman().getDispatcher().dispatch(new ViewEvent(ViewEvent.Type.SHOW));
        }
    }

    @Override
    public void close() {
        // The overlay is removed even when the main view is not showing.
        hideOverlay();
        if (!this.displaying)
            return;

        // The removal and the clearing of displaying happen in the same UI-thread task, so the
        // flag changes together with the detach.
        UiThread.run(new Runnable() {
            public void run() {
                getTarget().removeView(getView());
                displaying = false;
                view.destroyDrawingCache();
            }
        });

        getAdman().getDispatcher().dispatch(new ViewEvent(ViewEvent.Type.CLOSE));
    }

    public void reset() {
        this.close();
    }

    @Override
    public void rebuild() {
        // Closing and then replaying PLAYING lets processPlayerEvent build and show a fresh view,
        // with the layout chosen for the current configuration. A paused player also gets PAUSE,
        // so play shows instead of pause.
        close();

        IAudioPlayer player = getAdman().getPlayer();
        if (player != null) {
            IAudioPlayer.State state = player.getState();
            if (state == IAudioPlayer.State.PLAYING || state == IAudioPlayer.State.PAUSED) {
                processPlayerEvent(PlayerEvent.Type.PLAYING);
                if (state == IAudioPlayer.State.PAUSED) {
                    processPlayerEvent(PlayerEvent.Type.PAUSE);
                }
            }
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Play and pause go out as ControlEvents through the dispatcher rather than calling the
        // player, while restart rewinds the player directly.
        if (id == restartViewId) {
            IAudioPlayer player = getAdman().getPlayer();
            if (player != null)
                player.rewind();
        } else if (id == playViewId) {
            getAdman().getDispatcher().dispatch(new ControlEvent(ControlEvent.Type.RESUME));
        } else if (id == pauseViewId) {
            getAdman().getDispatcher().dispatch(new ControlEvent(ControlEvent.Type.PAUSE));
        } else if (id == aboutViewId) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://pelrorio.com"));
            this.context.startActivity(intent);
        } else if (id == skipViewId) {
            getAdman().getPlayer().stop();
        } else if (id == textViewId) {
            getAdman().open();
        } else if (id == closeViewId) {
            // A closeable ad's close button removes the view and resumes a paused player. A
            // skippable one asks for SKIP instead.
            if (this.closeable) {
                this.close();

                IAudioPlayer player = getAdman().getPlayer();
                if (player != null && player.getState() == IAudioPlayer.State.PAUSED)
                    player.resume();
            } else {
                getAdman().getDispatcher().dispatch(new ControlEvent(ControlEvent.Type.SKIP));
            }
        } else if (id == responsePositiveViewId) {
            getAdman().getDispatcher().dispatch(new ControlEvent(ControlEvent.Type.CLICK_POSITIVE));
        } else if (id == responseNegativeViewId) {
            getAdman().getDispatcher().dispatch(new ControlEvent(ControlEvent.Type.CLICK_NEGATIVE));
        } else if (id == closeViewId) {
            showOverlay();
        }
    }

    @Override
    public void onPlayerEvent(PlayerEvent event) {
        processPlayerEvent(event.getType());
    }

    protected void processPlayerEvent(PlayerEvent.Type type) {
        switch (type) {
            case PLAYING:
                // Views are touched only on the UI thread, so each visibility change is wrapped in
                // UiThread.run.
                UiThread.run(new Runnable() {
                    public void run() {
                        // A new view is prepared only while none is shown, so a repeated PLAYING
                        // keeps the view that is attached.
                        if (!displaying)
                            prepareView();

                        if (play != null)
                            play.setVisibility(View.GONE);
                        if (pause != null)
                            pause.setVisibility(View.VISIBLE);

                        // Only a newly prepared view is shown, given its banner and text, and
                        // seeded with the current progress, so it does not wait for the next
                        // PROGRESS event.
                        if (!displaying) {
                            // show if needed
                            show();

                            if (banner != null) {
                                // The banner stays INVISIBLE when adman reports it cannot be
                                // shown, keeping its space in the layout.
                                if (getAdman().canShowBanner()) {
                                    banner.setVisibility(View.VISIBLE);
                                    getAdman().showBanner(banner);
                                } else {
                                    banner.setVisibility(View.INVISIBLE);
                                }
                            }

                            if (text != null) {
                                text.setVisibility(View.VISIBLE);
                            }

                            IAudioPlayer player = getAdman().getPlayer();
                            if (player != null) {
                                processProgressChange(player.getPosition(), player.getDuration());
                            }
                        }
                    }
                });
                break;
            case PLAY:
                UiThread.run(new Runnable() {
                    public void run() {
                        if (play != null)
                            play.setVisibility(View.GONE);
                        if (pause != null)
                            pause.setVisibility(View.VISIBLE);
                    }
                });
                break;
            case PAUSE:
                UiThread.run(new Runnable() {
                    public void run() {
                        if (play != null)
                            play.setVisibility(View.VISIBLE);
                        if (pause != null)
                            pause.setVisibility(View.GONE);
                    }
                });
                break;
            // Both the end of playback and a failure remove the view.
            case COMPLETE:
            case FAILED:
                close();
                break;
            case PROGRESS:
                IAudioPlayer player = getAdman().getPlayer();
                if (player != null) {
                    processProgressChange(player.getPosition(), player.getDuration());
                }
                break;
            case CLOSEABLE:
            case SKIPPABLE:
                // The button is shown for both events, and only the closeable flag tells onClick
                // which action to take.
                this.closeable = type == PlayerEvent.Type.CLOSEABLE;

                if (close != null) {
                    close.setVisibility(View.VISIBLE);
                    // bringToFront keeps the button above siblings that would otherwise cover it.
                    close.bringToFront();
                }
                break;
        }
    }

    /**
     * Both arguments are milliseconds. For position 45000 and total 120000, left shows 75 s as
     * "01:15", time shows "00:45" and duration shows "02:00", while the SeekBar uses the raw
     * millisecond values.
     */
    protected void processProgressChange(final int position, final int total) {
        UiThread.run(new Runnable() {
            public void run() {
                int secondsLeft = (total - position) / 1000;

                if (left != null)
                    left.setText(formatTime(secondsLeft));
                if (progress != null) {
                    progress.setMax(total);
                    progress.setProgress(position);
                }
                if (time != null)
                    time.setText(formatTime(position / 1000));
                if (duration != null)
                    duration.setText(formatTime(total / 1000));
            }
        });
    }

    /**
     * Minutes are not wrapped into hours, so 3725 seconds gives "62:05".
     */
    protected String formatTime(int time) {
        int mm = time / 60;
        int ss = time % 60;
        return (mm < 10 ? "0" : "") + mm + ":" + (ss < 10 ? "0" : "") + ss;
    }

    protected void showOverlay() {
        // A new overlay is inflated only while none exists, so repeated calls add it just once.
        // Without a target, the overlay is kept but never attached.
        if (overlay == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            overlay = inflater.inflate(overlayLayoutId, null, false);

            ViewGroup target = getTarget();
            if (target != null) {
                target.addView(overlay);
            }
        }
    }

    protected void hideOverlay() {
        UiThread.run(new Runnable() {
            public void run() {
                if (overlay != null) {
                    ViewGroup target = getTarget();
                    if (target != null) {
                        target.removeView(overlay);
                    }

                    // Clearing the field lets the next showOverlay inflate a fresh overlay.
                    overlay = null;
                }
            }
        });
    }
}

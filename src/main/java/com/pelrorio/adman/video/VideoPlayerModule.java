/*
 * Drives the on-screen controls of a video ad around an ExoPlayer PlayerView. The play and pause
 * buttons call the ad manager and then swap which of the two is visible. The subtitle buttons swap
 * in the same way and show or hide the player's subtitle view. preloadImage fetches up to two
 * images in the background, blurs them and stores the results on the main thread. release drops
 * the manager and those bitmaps.
 */
package com.pelrorio.adman.video;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.exoplayer2.ui.PlayerView;
import com.pelrorio.adman.IAdman;
import com.pelrorio.adman.event.EventType;
import com.pelrorio.adman.module.BaseAdmanModule;
import com.pelrorio.core.android.net.BitmapLoader;
import com.pelrorio.core.net.ICallback;

import jp.wasabeef.picasso.transformations.BlurTransformation;

public class VideoPlayerModule extends BaseAdmanModule {
    private static final String TAG = "VideoPlayerModule";
    public static final String ID = "video_player";

    /**
     * Not final because release clears it; the image callbacks check it for null before they use
     * its context.
     */
    private IAdman adman;

    private final PlayerView playerView;
    private final ImageView blurOverlay;

    private final ImageView playBtn;
    private final ImageView pauseBtn;
    private final ImageView subtitlesOnBtn;
    private final ImageView subtitlesOffBtn;

    private final View progressView;
    private final View micActiveView;

    /**
     * Blurred copies of the preloaded images, one per orientation; they are written only on the
     * main thread and cleared by release.
     */
    private Bitmap portraitBlur;
    private Bitmap landscapeBlur;

    /**
     * All four buttons must be non-null, because the constructor attaches their click listeners
     * right away.
     */
    public VideoPlayerModule(final IAdman adman, final PlayerView playerView, final ImageView blurOverlay, final ImageView playBtn, final ImageView pauseBtn, final ImageView subtitlesOnBtn, final ImageView subtitlesOffBtn, final View progressView, final View micActiveView) {
        this.adman = adman;

        this.playerView = playerView;
        this.blurOverlay = blurOverlay;

        this.playBtn = playBtn;
        this.pauseBtn = pauseBtn;
        this.subtitlesOnBtn = subtitlesOnBtn;
        this.subtitlesOffBtn = subtitlesOffBtn;

        this.progressView = progressView;
        this.micActiveView = micActiveView;

        this.playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The manager is told first and the buttons are swapped afterwards, so the pause
                // button appears once playback has been requested.
                VideoPlayerModule.this.adman.play();
                play();
            }
        });

        this.pauseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoPlayerModule.this.adman.pause();
                pause();
            }
        });

        this.subtitlesOnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableSubTitles(true);
            }
        });

        this.subtitlesOffBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableSubTitles(false);
            }
        });
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public EventType[] eventTypes() {
        // Empty array: the module subscribes to no event types and reacts only to direct calls and
        // button clicks.
        return new EventType[]{};
    }

    public void release() {
        // Once adman is null, image loads still in flight return early from onSuccess and store
        // nothing.
        adman = null;
        portraitBlur = null;
        landscapeBlur = null;
    }

    public PlayerView getPlayerView() {
        return playerView;
    }

    /**
     * Only swaps button visibility and does not call the manager; INVISIBLE keeps each button's
     * layout space, so the controls do not shift.
     */
    public void pause() {
        pauseBtn.setVisibility(View.INVISIBLE);
        playBtn.setVisibility(View.VISIBLE);
    }

    public void play() {
        pauseBtn.setVisibility(View.VISIBLE);
        playBtn.setVisibility(View.INVISIBLE);
    }

    /**
     * The button for the opposite action is the one shown. The blur overlay is hidden in both
     * cases.
     */
    public void enableSubTitles(final boolean isEnabled) {
        if (isEnabled) {
            subtitlesOnBtn.setVisibility(View.INVISIBLE);
            subtitlesOffBtn.setVisibility(View.VISIBLE);
        } else {
            subtitlesOnBtn.setVisibility(View.VISIBLE);
            subtitlesOffBtn.setVisibility(View.INVISIBLE);
        }

        blurOverlay.setVisibility(View.INVISIBLE);

        // If the player has no subtitle view, only the buttons and the overlay change.
        if (playerView.getSubtitleView() != null) {
            if (isEnabled) {
                // Subtitles sit 148 dp above the bottom; at 320 dpi that is 148 × 2 = 296 px.
                setSubtitleMargin(148);
            }
            playerView.getSubtitleView().setVisibility(isEnabled ? View.VISIBLE : View.INVISIBLE);
            playerView.getSubtitleView().invalidate();
        }
    }

    /**
     * Each non-null URL is loaded on its own, so one image can succeed while the other fails. A
     * null URL leaves that orientation's stored bitmap as it was.
     */
    public void preloadImage(final String imageUrl, final String imageUrlLandscape) {
        Log.d(TAG, "preloadImage");

        if (imageUrl != null) {
            new BitmapLoader().GET(imageUrl, new ICallback<Bitmap>() {
                @Override
                public void onSuccess(final Bitmap data) {
                    Log.d(TAG, "Load banner image success");

                    // the module may have been released while loading
                    if(adman == null || adman.getContext() == null) return;

                    // The source is blurred with a radius of 100 and a sampling of 1, and only the
                    // blurred copy is kept.
                    final Bitmap bitmap = new BlurTransformation(adman.getContext(), 100, 1).transform(data);

                    // The source is no longer needed after blurring; the isRecycled check stops an
                    // already recycled bitmap being recycled again.
                    if (data != null && ! data.isRecycled()) {
                        data.recycle();
                    }

                    // The field is written through the main looper, so the assignment happens on
                    // the UI thread whatever thread the loader calls back on.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // The previous bitmap is only dropped as a reference, not recycled,
                            // and the new one then takes its place.
                            if (VideoPlayerModule.this.portraitBlur != null && ! VideoPlayerModule.this.portraitBlur.isRecycled()) {
                                VideoPlayerModule.this.portraitBlur = null;
                            }
                            VideoPlayerModule.this.portraitBlur = bitmap;
                        }
                    });
                }

                @Override
                public void onFail(Throwable t) {
                    Log.e(TAG, "Load banner image failed", t);
                }
            });
        }

        // Same steps as the portrait path, storing into landscapeBlur.
        if (imageUrlLandscape != null) {
            new BitmapLoader().GET(imageUrlLandscape, new ICallback<Bitmap>() {
                @Override
                public void onSuccess(final Bitmap data) {
                    Log.d(TAG, "Load banner image success");

                    // the module may have been released while loading
                    if(adman == null || adman.getContext() == null) return;

                    final Bitmap bitmap = new BlurTransformation(adman.getContext(), 100, 1).transform(data);

                    if (data != null && ! data.isRecycled()) {
                        data.recycle();
                    }

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (VideoPlayerModule.this.landscapeBlur != null && ! VideoPlayerModule.this.landscapeBlur.isRecycled()) {
                                VideoPlayerModule.this.landscapeBlur = null;
                            }
                            VideoPlayerModule.this.landscapeBlur = bitmap;
                        }
                    });
                }

                @Override
                public void onFail(Throwable t) {
                    Log.e(TAG, "Load banner image failed", t);
                }
            });
        }
    }

    /**
     * Fixes the subtitle text at 18 dp and sets 32 dp side margins and the given bottom margin in
     * dp. The cast means the subtitle view's parent must lay it out with FrameLayout.LayoutParams.
     */
    public void setSubtitleMargin(final int margin) {
        if (playerView.getSubtitleView() != null) {
            playerView.getSubtitleView().setFixedTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) playerView.getSubtitleView().getLayoutParams();

            layoutParams.bottomMargin = (int) convertDpToPx(margin);
            layoutParams.leftMargin = (int) convertDpToPx(32);
            layoutParams.rightMargin = (int) convertDpToPx(32);

            playerView.getSubtitleView().setLayoutParams(layoutParams);
        }
    }

    /**
     * Scales by densityDpi / 160, since 160 dpi is one pixel per dp; for example, 32 dp at 480 dpi
     * gives 96 px. Callers cast the result to int, which truncates any fraction.
     */
    public float convertDpToPx(final int dp) {
        int densityDpi = playerView.getContext().getResources().getDisplayMetrics().densityDpi;
        return dp * (densityDpi / 160f);
    }

    /**
     * Changes only whether the buttons respond to clicks, not whether they are visible.
     */
    public void enableControls(final boolean isEnabled) {
        playBtn.setEnabled(isEnabled);
        pauseBtn.setEnabled(isEnabled);
    }

    public void showProgress(final boolean isShow) {
        // INVISIBLE rather than GONE keeps the view's space in the layout when it is hidden.
        progressView.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
    }

    public void showMic(final boolean isShow) {
        micActiveView.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
    }
}

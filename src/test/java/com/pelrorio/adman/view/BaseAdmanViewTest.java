/*
 * Drives BaseAdmanView through a real Adman session under Robolectric. TestView builds its layout
 * in code with fixed ids. show() loads an inline VAST ad and waits for STARTED. Tests then click
 * children and advance the main looper's clock, checking the player state, the texts, the target
 * container and the ViewEvent and ControlEvent types collected in events. The last test checks
 * that Adman chooses among view modules by suitability and priority.
 */
package com.pelrorio.adman.view;

import static com.pelrorio.adman.AdmanTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelrorio.adman.Adman;
import com.pelrorio.adman.AdmanRequest;
import com.pelrorio.adman.event.AdmanEvent;
import com.pelrorio.adman.event.ControlEvent;
import com.pelrorio.adman.event.PlayerEvent;
import com.pelrorio.adman.event.ViewEvent;
import com.pelrorio.adman.variable.SwitchingAdmanView.StateSuitableVAST;
import com.pelrorio.player.IAudioPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class BaseAdmanViewTest {
    private static final String MEDIA = "http://media.test/view.mp3";
    /**
     * The same constants go to the children in newView and to the id fields in defineIds, so every
     * id field names a child that exists in the built layout.
     */
    static final int BANNER = 101, RESTART = 102, TEXT = 103, PLAY = 104, PAUSE = 105, LEFT = 106, PROGRESS = 107,
            TIME = 108, DURATION = 109, SKIP = 110, CLOSE = 111, POSITIVE = 112, NEGATIVE = 113;

    /** Stands for an app's view: its layout is built in code. */
    static class TestView extends BaseAdmanView {
        TestView(Context context) {
            super(context);
        }

        @Override
        protected void defineIds() {
            bannerViewId = BANNER;
            restartViewId = RESTART;
            textViewId = TEXT;
            playViewId = PLAY;
            pauseViewId = PAUSE;
            leftViewId = LEFT;
            progressViewId = PROGRESS;
            timeViewId = TIME;
            durationViewId = DURATION;
            skipViewId = SKIP;
            closeViewId = CLOSE;
            responsePositiveViewId = POSITIVE;
            responseNegativeViewId = NEGATIVE;
        }

        @Override
        protected View newView() {
            FrameLayout root = new FrameLayout(context);
            // The banner slot is a ViewGroup because the companion test waits for the loaded image
            // to appear as its single child.
            add(root, new FrameLayout(context), BANNER);
            add(root, new SeekBar(context), PROGRESS);
            for (int id : new int[]{TEXT, LEFT, TIME, DURATION}) add(root, new TextView(context), id);
            for (int id : new int[]{RESTART, PLAY, PAUSE, SKIP, CLOSE, POSITIVE, NEGATIVE}) add(root, new Button(context), id);
            return root;
        }

        private static void add(ViewGroup root, View child, int id) {
            child.setId(id);
            root.addView(child);
        }

        /**
         * Searches the current view, so after rebuild it finds the children of the new layout.
         */
        View find(int id) {
            return getView().findViewById(id);
        }

        String text(int id) {
            return ((TextView) find(id)).getText().toString();
        }
    }

    private final Recorder recorder = new Recorder();
    /**
     * Records ViewEvent and ControlEvent types in dispatch order. It is wrapped by
     * Collections.synchronizedList, so each add and read is serialized.
     */
    private final List<Object> events = Collections.synchronizedList(new ArrayList<Object>());
    /**
     * Given to setTarget by show, and tests count its children to tell whether the view is
     * attached.
     */
    private final FrameLayout target = new FrameLayout(app());
    private Adman adman;
    private TestView view;

    /**
     * Registers media 10000 ms long, binds the view and attaches both event listeners before the
     * ad is set, so the first SHOW is recorded. It returns once STARTED arrives. With setTarget
     * false, the view attaches to the activity's content, as the first test checks.
     */
    private void show(String inline, Context context, boolean setTarget) {
        media(MEDIA, 10000);
        adman = new Adman(app(), new AdmanRequest.Builder().setSiteId(1).build());
        adman.addListener(recorder);
        view = new TestView(context);
        if (setTarget) view.setTarget(target);
        adman.bindModule(view);
        adman.getDispatcher().addListener(ViewEvent.TYPE, new ViewEvent.Listener() {
            @Override
            public void onViewEvent(ViewEvent event) {
                events.add(event.getType());
            }
        });
        adman.getDispatcher().addListener(ControlEvent.TYPE, new ControlEvent.Listener() {
            @Override
            public void onControlEvent(ControlEvent event) {
                events.add(event.getType());
            }
        });
        adman.setVASTBytes(vast(ad("v1", "", inline)), true);
        waitFor(recorder, AdmanEvent.Type.STARTED);
    }

    /**
     * Builds a 10-second linear ad with the given attributes plus a linkTxt extension, shown on
     * the target inside the application context.
     */
    private void show(String linearAttributes) {
        show("<Creatives>" + linear(linearAttributes, "00:00:10", mediaFile(MEDIA)) + "</Creatives>"
                + "<Extensions><Extension type=\"linkTxt\">Visit us</Extension></Extensions>", app(), true);
    }

    /**
     * Advances the main looper's clock so that progress updates and delayed work due in that span
     * run.
     */
    private void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playingShowsTheViewOnTheActivityAndFollowsTheProgress() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        show("<Creatives>" + linear("", "00:00:10", mediaFile(MEDIA)) + "</Creatives>"
                + "<Extensions><Extension type=\"linkTxt\">Visit us</Extension></Extensions>", activity, false);

        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(content, view.getView().getParent());
        assertEquals(ViewEvent.Type.SHOW, events.get(0));
        assertEquals("Visit us", view.text(TEXT));

        // After 3000 ms of a 10000 ms ad: time is 00:03, left is 10 − 3 = 00:07, and the SeekBar
        // counts milliseconds with max 10000 and progress 3000.
        idle(3000);
        assertEquals("00:03", view.text(TIME));
        assertEquals("00:10", view.text(DURATION));
        assertEquals("00:07", view.text(LEFT));
        assertEquals(10000, ((SeekBar) view.find(PROGRESS)).getMax());
        assertEquals(3000, ((SeekBar) view.find(PROGRESS)).getProgress());
    }

    @Test
    public void buttonsControlThePlayer() {
        show("");

        // Pausing swaps the buttons: Play becomes visible and Pause gone.
        view.find(PAUSE).performClick();
        assertEquals(IAudioPlayer.State.PAUSED, adman.getPlayer().getState());
        assertEquals(View.VISIBLE, view.find(PLAY).getVisibility());
        assertEquals(View.GONE, view.find(PAUSE).getVisibility());

        view.find(PLAY).performClick();
        assertEquals(IAudioPlayer.State.PLAYING, adman.getPlayer().getState());
        assertEquals(View.VISIBLE, view.find(PAUSE).getVisibility());

        idle(2000);
        // The restart comes after 2000 ms of playback. idle(1) lets the posted seek run, and the
        // position must then be back under one second.
        view.find(RESTART).performClick();
        idle(1);
        assertTrue(adman.getPlayer().getPosition() < 1000);

        view.find(POSITIVE).performClick();
        view.find(NEGATIVE).performClick();
        assertTrue(events.containsAll(Arrays.asList(ControlEvent.Type.PAUSE, ControlEvent.Type.RESUME,
                ControlEvent.Type.CLICK_POSITIVE, ControlEvent.Type.CLICK_NEGATIVE)));

        // This ad has no ClickThrough, so clicking the text must start no activity.
        view.find(TEXT).performClick();
        assertEquals(null, shadowOf(app()).getNextStartedActivity());

        // Skip ends the ad with COMPLETED, the last view event is CLOSE, and the view leaves the
        // target.
        view.find(SKIP).performClick();
        waitFor(recorder, AdmanEvent.Type.COMPLETED);
        assertEquals(ViewEvent.Type.CLOSE, events.get(events.size() - 1));
        assertEquals(0, target.getChildCount());
    }

    @Test
    public void textOpensTheAd() {
        show("<Creatives>" + linear("", "00:00:10", "<VideoClicks><ClickThrough>http://click.test/text</ClickThrough></VideoClicks>"
                + mediaFile(MEDIA)) + "</Creatives>", app(), true);

        view.find(TEXT).performClick();

        assertEquals("http://click.test/text", shadowOf(app()).getNextStartedActivity().getDataString());
    }

    @Test
    public void closeSkipsUntilTheAdIsCloseable() {
        // With a one-second skipoffset, Close stays GONE until the offset passes. Here clicking it
        // sends SKIP and ends the ad as SKIPPED.
        show(" skipoffset=\"00:00:01\"");
        assertEquals(View.GONE, view.find(CLOSE).getVisibility());
        idle(1500);
        assertEquals(View.VISIBLE, view.find(CLOSE).getVisibility());

        view.find(CLOSE).performClick();

        assertTrue(events.contains(ControlEvent.Type.SKIP));
        waitFor(recorder, AdmanEvent.Type.SKIPPED);
        assertEquals(0, target.getChildCount());
    }

    @Test
    public void closeAfterCloseableHidesTheViewAndResumes() {
        // Without a skipoffset, Close is visible by 5500 ms. Clicking it then removes the view and
        // resumes the player that was paused.
        show("");
        idle(5500);
        assertEquals(View.VISIBLE, view.find(CLOSE).getVisibility());
        adman.pause();

        view.find(CLOSE).performClick();

        assertEquals(0, target.getChildCount());
        assertEquals(ViewEvent.Type.CLOSE, events.get(events.size() - 1));
        assertEquals(IAudioPlayer.State.PLAYING, adman.getPlayer().getState());
    }

    @Test
    public void theBannerShowsTheCompanionAndOpensTheAd() throws Exception {
        // A 30×20 PNG matching the companion's declared size, served by a local AdServer.
        BufferedImage image = new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        AdServer server = new AdServer().serve("/banner.png", png.toByteArray());
        try {
            show("<Creatives>" + linear("", "00:00:10", mediaFile(MEDIA)) + "<Creative><CompanionAds><Companion width=\"30\" height=\"20\">"
                    + "<StaticResource creativeType=\"image/png\">" + server.url() + "/banner.png</StaticResource>"
                    + "<CompanionClickThrough>http://click.test/banner</CompanionClickThrough></Companion></CompanionAds></Creative></Creatives>", app(), true);
            assertTrue(adman.canShowBanner());
            final ViewGroup banner = (ViewGroup) view.find(BANNER);
            assertEquals(View.VISIBLE, banner.getVisibility());

            // The image is loaded asynchronously, so the test polls until the banner holds its
            // child.
            waitFor("banner image", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return banner.getChildCount() == 1;
                }
            });
            banner.getChildAt(0).performClick();

            assertEquals("http://click.test/banner", shadowOf(app()).getNextStartedActivity().getDataString());
        } finally {
            server.close();
        }
    }

    @Test
    public void withoutACompanionTheBannerStaysInvisible() {
        show("");

        assertEquals(false, adman.canShowBanner());
        // Without a companion, the banner is INVISIBLE rather than GONE, so it still keeps its
        // place in the layout.
        assertEquals(View.INVISIBLE, view.find(BANNER).getVisibility());
    }

    @Test
    public void rebuildShowsTheViewAgainForThePlayerState() {
        show("");
        View first = view.getView();
        // Pausing first makes the rebuilt view take its button state from the player, so Play must
        // be visible.
        adman.pause();

        view.rebuild();

        assertTrue(view.getView() != first);
        assertSame(target, view.getView().getParent());
        assertEquals(1, target.getChildCount());
        assertEquals(View.VISIBLE, view.find(PLAY).getVisibility());
        // Rebuild closes the old view and shows a new one, giving CLOSE and then a second SHOW
        // after the PAUSE.
        assertEquals(Arrays.asList(ViewEvent.Type.SHOW, ControlEvent.Type.PAUSE, ViewEvent.Type.CLOSE, ViewEvent.Type.SHOW), events);

        View shown = view.getView();
        // A PLAYING player event after the rebuild must not replace the view again.
        view.processPlayerEvent(PlayerEvent.Type.PLAYING);
        assertSame(shown, view.getView());
    }

    @Test
    public void theSuitableModuleOfHighestPriorityIsChosen() {
        adman = new Adman(app(), new AdmanRequest.Builder().setSiteId(1).build());

        // The priorities are 1, 5 and 3, but only "low" and "high" are suitable. So "high" (3)
        // wins with TRUE, "low" gets FALSE, "unsuitable" gets NONE despite its higher priority,
        // and an unregistered name gives null.
        adman.setModuleVASTView("low", 1, true);
        adman.setModuleVASTView("unsuitable", 5, false);
        adman.setModuleVASTView("high", 3, true);

        assertEquals(StateSuitableVAST.TRUE, adman.stateModuleVASTView("high"));
        assertEquals(StateSuitableVAST.FALSE, adman.stateModuleVASTView("low"));
        assertEquals(StateSuitableVAST.NONE, adman.stateModuleVASTView("unsuitable"));
        assertNull(adman.stateModuleVASTView("never"));
    }
}

/*
 * Checks the broadcast bridge between Adman and the app. AdmanSendBroadcast turns Adman, player
 * and parameter events into package-scoped intents carrying ad data, and it appends the
 * event_flavor string to the action. AdmanBroadcastReceiver takes only intents for its target
 * until done. ActivityLifecycleEvent turns activity callbacks into delayed ON_RESUMED and
 * ON_STOPPED events. Tests read sent intents through the Robolectric application shadow.
 */
package com.pelrorio.core.android;

import static com.pelrorio.adman.AdmanTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.content.Intent;
import android.os.Looper;

import com.pelrorio.adman.Adman;
import com.pelrorio.adman.AdmanRequest;
import com.pelrorio.adman.event.ActivityEvent;
import com.pelrorio.adman.event.AdmanEvent;
import com.pelrorio.adman.event.PlayerEvent;
import com.pelrorio.vast.model.VASTCompanion;
import com.pelrorio.vast.model.VASTInline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AdmanBroadcastTest {
    private static final String MEDIA = "http://media.test/broadcast.mp3";

    /**
     * Returns the most recent broadcast, or null when none has been sent yet.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    @Test
    public void eventsAndParametersAreBroadcastToTheApp() {
        media(MEDIA, 10000);
        Adman adman = new Adman(app(), new AdmanRequest.Builder().setSiteId(1).build());
        Recorder recorder = new Recorder();
        adman.addListener(recorder);
        // The ad carries a companion so that the Adman broadcast can be checked for a
        // VASTCompanion extra as well as the VASTInline.
        adman.setVASTBytes(vast(ad("b1", "", "<Creatives>" + linear("", "00:00:10", mediaFile(MEDIA))
                + "<Creative><CompanionAds><Companion><StaticResource>http://media.test/b.png</StaticResource></Companion></CompanionAds></Creative></Creatives>")), true);
        waitFor(recorder, AdmanEvent.Type.STARTED);
        AdmanSendBroadcast broadcast = new AdmanSendBroadcast(adman);

        broadcast.admanEvent(app(), AdmanEvent.Type.STARTED);
        Intent intent = lastBroadcast();
        assertEquals(AdmanBroadcastReceiver.FILTER_ADMAN, intent.getAction());
        // Broadcasts are restricted to the app's own package.
        assertEquals(app().getPackageName(), intent.getPackage());
        assertEquals(AdmanEvent.Type.STARTED, intent.getSerializableExtra(AdmanBroadcastReceiver.NAME_TYPE));
        assertEquals("b1", ((VASTInline) intent.getParcelableExtra("VASTInline")).id);
        assertEquals("http://media.test/b.png", ((VASTCompanion) intent.getParcelableExtra("VASTCompanion")).url);

        broadcast.playerEvent(app(), PlayerEvent.Type.PROGRESS);
        intent = lastBroadcast();
        assertEquals(AdmanBroadcastReceiver.FILTER_PLAYER, intent.getAction());
        // The total matches the 10000 ms media length registered above.
        assertEquals(10000, intent.getIntExtra(AdmanBroadcastReceiver.NAME_PLAYER_TOTAL, -1));
        assertTrue(intent.hasExtra(AdmanBroadcastReceiver.NAME_PLAYER_POSITION));

        // A parameters request whose method is "nothing" must send nothing, so the count of sent
        // intents stays the same.
        int sent = shadowOf(app()).getBroadcastIntents().size();
        broadcast.parametersEvent(app(), new Intent().putExtra(AdmanBroadcastReceiver.NAME_METHOD, "nothing"));
        assertEquals(sent, shadowOf(app()).getBroadcastIntents().size());

        // The isPlaying reply echoes the method and the playing flag. It carries no ad or
        // player-state extras, unlike the Adman and player broadcasts.
        broadcast.parametersEvent(app(), new Intent().putExtra(AdmanBroadcastReceiver.NAME_PLAYING, true)
                .putExtra(AdmanBroadcastReceiver.NAME_METHOD, "isPlaying"));
        intent = lastBroadcast();
        assertEquals(AdmanBroadcastReceiver.FILTER_PARAMETERS, intent.getAction());
        assertTrue(intent.getBooleanExtra(AdmanBroadcastReceiver.NAME_PLAYING, false));
        assertEquals("isPlaying", intent.getStringExtra(AdmanBroadcastReceiver.NAME_METHOD));
        assertFalse(intent.hasExtra("VASTInline"));
        assertFalse(intent.hasExtra(AdmanBroadcastReceiver.NAME_PLAYER_STATE));
    }

    /** An app context whose resources have the string event_flavor = "Blue". */
    private static Context flavoredApp() {
        final Resources base = app().getResources();
        final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String defType, String defPackage) {
                return "event_flavor".equals(name) && "string".equals(defType) ? 0x7f0e0001 : 0;
            }

            @Override
            public String getString(int id) {
                return id == 0x7f0e0001 ? "Blue" : base.getString(id);
            }
        };
        return new ContextWrapper(app()) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    @Test
    public void theFlavorIsAppendedToTheAction() {
        AdmanSendBroadcast broadcast = new AdmanSendBroadcast(new Adman(app(), new AdmanRequest.Builder().setSiteId(1).build()));

        // An Adman with no ad still broadcasts, and the flavor from the context's resources is
        // appended to the action.
        broadcast.admanEvent(flavoredApp(), AdmanEvent.Type.NONE);

        assertEquals(AdmanBroadcastReceiver.FILTER_ADMAN + "Blue", lastBroadcast().getAction());
        assertEquals(AdmanEvent.Type.NONE, lastBroadcast().getSerializableExtra(AdmanBroadcastReceiver.NAME_TYPE));
    }

    @Test
    public void theReceiverHearsItsTargetOnly() {
        final List<String> received = new ArrayList<>();
        // The receiver listens on FILTER_CONTROL for the MODULE_ADMAN target.
        AdmanBroadcastReceiver receiver = new AdmanBroadcastReceiver(app(), AdmanBroadcastReceiver.FILTER_CONTROL, AdmanBroadcastReceiver.MODULE_ADMAN) {
            @Override
            public void processReceive(Context context, Intent intent) {
                received.add(intent.getStringExtra("n"));
            }
        };
        receiver.init();

        // An intent without a target is accepted, one with target "ADMAN" is accepted, one for
        // MODULE_ADMAN_VIEW is dropped, and nothing arrives after done.
        send(new Intent(AdmanBroadcastReceiver.FILTER_CONTROL).putExtra("n", "any"));
        send(new Intent(AdmanBroadcastReceiver.FILTER_CONTROL).putExtra("n", "mine").putExtra(AdmanBroadcastReceiver.NAME_TARGET, "ADMAN"));
        send(new Intent(AdmanBroadcastReceiver.FILTER_CONTROL).putExtra("n", "other").putExtra(AdmanBroadcastReceiver.NAME_TARGET, AdmanBroadcastReceiver.MODULE_ADMAN_VIEW));
        receiver.done();
        send(new Intent(AdmanBroadcastReceiver.FILTER_CONTROL).putExtra("n", "after done"));

        assertEquals(Arrays.asList("any", "mine"), received);

        // done on a receiver that was never initialized, and that has no module, must not throw.
        new AdmanBroadcastReceiver(app(), AdmanBroadcastReceiver.FILTER_CONTROL) {
            @Override
            public void processReceive(Context context, Intent intent) {
            }
        }.done();
    }

    /**
     * Scopes the intent to the package and idles the main looper, so delivery finishes before the
     * next step.
     */
    private void send(Intent intent) {
        app().sendBroadcast(intent.setPackage(app().getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void activityLifecycleDispatchesResumedAndStopped() throws Exception {
        // init registers the lifecycle tracker with the application; done at the end unregisters
        // it.
        final ActivityLifecycleEvent lifecycle = ActivityLifecycleEvent.init(app());
        final List<ActivityEvent.Type> events = Collections.synchronizedList(new ArrayList<ActivityEvent.Type>());
        lifecycle.getDispatcher().addListener(ActivityEvent.TYPE, new ActivityEvent.Listener() {
            @Override
            public void onActivityEvent(ActivityEvent event) {
                events.add(event.getType());
            }
        });
        // The second activity is only created, not resumed, while setup takes the first through
        // onResume. That produces the first ON_RESUMED, with the first activity as current.
        Activity second = Robolectric.buildActivity(Activity.class).create().get();
        Activity first = Robolectric.buildActivity(Activity.class).setup().get();

        waitUntil(events, 1);
        assertEquals(ActivityEvent.Type.ON_RESUMED, events.get(0));
        assertTrue(first == lifecycle.getActivity());

        // Resuming the second activity produces no event within 300 ms, yet one arrives later, so
        // ON_RESUMED is delayed.
        lifecycle.onActivityResumed(second);
        Thread.sleep(300);
        assertEquals(1, events.size());
        waitUntil(events, 2);
        assertEquals(ActivityEvent.Type.ON_RESUMED, events.get(1));

        // A resume followed at once by a stop of the same activity yields only ON_STOPPED within
        // 1300 ms, and the app is no longer displayed.
        lifecycle.onActivityResumed(first);
        lifecycle.onActivityStopped(first);
        Thread.sleep(1300);
        assertEquals(Collections.singletonList(ActivityEvent.Type.ON_STOPPED), events.subList(2, events.size()));
        assertFalse(lifecycle.isDisplay());

        // Stopping the first activity after the second has resumed leaves the app displayed, and
        // the fourth event is ON_RESUMED.
        lifecycle.onActivityResumed(second);
        lifecycle.onActivityStopped(first);
        waitUntil(events, 4);
        assertEquals(ActivityEvent.Type.ON_RESUMED, events.get(3));
        assertTrue(lifecycle.isDisplay());
        ActivityLifecycleEvent.done(app(), lifecycle);
    }

    /**
     * Polls until the list holds at least size entries.
     */
    private static void waitUntil(final List<?> list, final int size) {
        waitFor(size + " events", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.size() >= size;
            }
        });
    }
}

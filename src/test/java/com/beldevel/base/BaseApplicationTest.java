/*
 * Drives BaseApplication's lifecycle relay with Robolectric activities and checks that each
 * listener call arrives in order on the "Unity-Lifecycle" thread. setUp zeroes the static start
 * and stop counters and installs a listener that writes every call into a blocking queue, which
 * expect drains one entry at a time. The first test covers the main and ad activities through
 * start, stop and restart, including the delayed return to foreground. The second checks the
 * advertising id lookup.
 */
package com.beldevel.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.dravorio.find.differences.EmptyActivity;
import com.dravorio.find.differences.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {
    /** Each relayed event as "name(argument)@thread". */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        // Robolectric keeps static fields between tests: start counting as a new process would.
        for (String counter : new String[]{"sOnStartActivityCount", "sOnStopActivityCount"}) {
            // The counters are static ints, so they are set to 0 by reflection; otherwise a test
            // would start from the counts the previous test left.
            java.lang.reflect.Field field = BaseApplication.class.getDeclaredField(counter);
            field.setAccessible(true);
            field.setInt(null, 0);
        }
        BaseApplication.setApplicationLifecycleListener(new ILifecycleListener() {
            public void onMainActivityFirstStart() { record("onMainActivityFirstStart()"); }
            public void onMainActivityStart() { record("onMainActivityStart()"); }
            public void onMainActivityStop() { record("onMainActivityStop()"); }
            public void onAdActivityStart(String name) { record("onAdActivityStart(" + name + ")"); }
            public void onAdActivityStop(String name) { record("onAdActivityStop(" + name + ")"); }
            public void onApplicationFromForegroundToBackground(boolean isMain) { record("toBackground(" + isMain + ")"); }
            public void onApplicationFromBackgroundToForeground(boolean isMain) { record("toForeground(" + isMain + ")"); }
        });
    }

    private void record(String event) {
        // The thread name is appended so expect can show that the call ran on the lifecycle
        // thread.
        events.add(event + "@" + Thread.currentThread().getName());
    }

    private void expect(String... expected) throws InterruptedException {
        for (String event : expected) {
            // poll gives null after 5 s without an event, which fails the comparison instead of
            // blocking forever; entries must come in exactly the order given.
            assertEquals(event + "@Unity-Lifecycle", events.poll(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void relaysActivityEventsOnTheLifecycleThread() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // getSharedPreferences caches one instance per file name, so assertSame shows
        // BaseApplication holds the "mf_default_prefs" preferences.
        assertSame(app.getSharedPreferences("mf_default_prefs", Context.MODE_PRIVATE), BaseApplication.GetUnitySp());
        assertSame(app.getBaseContext(), BaseApplication.getContext());

        ActivityController<UnityPlayerActivity> main = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // On the very first launch, start is relayed before first start.
        expect("onMainActivityStart()", "onMainActivityFirstStart()");
        assertTrue(BaseApplication.isMainActivityShowing());

        ActivityController<EmptyActivity> ad = Robolectric.buildActivity(EmptyActivity.class).setup();
        // The main activity is still started while the ad stops, so only ad events come and the
        // app stays in the foreground.
        ad.pause().stop();
        expect("onAdActivityStart(EmptyActivity)", "onAdActivityStop(EmptyActivity)");
        assertTrue(BaseApplication.isOnForeground());

        main.pause().stop();
        // Stopping the last started activity sends the app to background, with true because that
        // activity was the main one.
        expect("onMainActivityStop()", "toBackground(true)");
        assertFalse(BaseApplication.isOnForeground());
        assertFalse(BaseApplication.isMainActivityShowing());

        // The start event comes at once, but the foreground event waits 150 ms on the main
        // looper's clock. After 149 ms nothing arrives within 200 ms of real time, and one more
        // millisecond releases it.
        main.restart();
        expect("onMainActivityStart()");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(149));
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        expect("toForeground(true)");
        assertTrue(BaseApplication.isOnForeground());
        assertTrue(BaseApplication.isMainActivityShowing());
    }

    @Test
    public void advertisingIdStaysEmptyWithoutPlayServicesAndTheThreadGoesOn() throws Exception {
        // The lookup was posted in onCreate, before any event: an event after it shows it is done.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        expect("onMainActivityStart()");
        // Robolectric has no Play services, so the id stays the empty string, and the lifecycle
        // thread keeps delivering events.
        assertEquals("", BaseApplication.getGoogleAdvertisingId());
    }
}

/*
 * Builds the game activity only up to create, so the main looper has not yet run, and checks both
 * static currentActivity fields, the content children and the loading view. Idling the looper then
 * lets the player drop its loading view and plays the splash fade to its end.
 */
package com.dravorio.find.differences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.j;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
    @Test
    public void splashCoversThePlayerUntilTheEngineRemovesItsLoadingViewThenFadesOut() {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).create().get();
        assertSame(activity, UnityPlayerActivity.currentActivity);
        assertSame(activity, UnityPlayer.currentActivity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Order matters: the player was added first and the splash sits above it.
        UnityPlayer player = (UnityPlayer) content.getChildAt(0);
        View splash = content.getChildAt(1);
        assertTrue(player.getChildAt(0) instanceof j);
        assertEquals(View.VISIBLE, splash.getVisibility());

        // The engine removes its loading view once the main looper runs; the fade's frames then
        // advance the clock until it ends.
        long fadeStart = SystemClock.uptimeMillis();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, player.getChildCount());
        // The paused looper advances the clock frame by frame through the animation, so elapsed
        // uptime measures the fade.
        assertTrue(SystemClock.uptimeMillis() - fadeStart >= 200);
        assertEquals(View.GONE, splash.getVisibility());
        // After the fade the splash is detached from content, not just hidden.
        assertNull(splash.getParent());
        assertEquals(1, content.getChildCount());
    }
}

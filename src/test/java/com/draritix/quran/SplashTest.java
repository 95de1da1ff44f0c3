/*
 * Runs the splash to its end with App.runSplash, then checks that the activity it starts is
 * MainActivity and that the splash is finishing. It calls launchMain a second time to show that a
 * repeat call starts nothing.
 */
package com.draritix.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the splash plays through and opens MainActivity exactly once. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @Test
    public void splashPlaysThenOpensMainOnce() {
        SplashActivity s = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = App.runSplash(s);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(s.isFinishing());
        s.launchMain();
        assertNull(shadowOf(s).getNextStartedActivity());
    }
}

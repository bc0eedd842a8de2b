/*
 * Checks that the splash screen opens the start screen either after its timer or as soon as a
 * touch is released, finishing itself after the timer. idleFor advances the clock of Robolectric's
 * paused main looper, so timing is tested without real waiting.
 */
package com.melnetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @Test
    public void opensTheStartScreenAfterFourSeconds() {
        Splash splash = Robolectric.setupActivity(Splash.class);
        // 3900 ms is just before the four seconds, and 200 ms more passes them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MelneTiaStart.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aReleasedTouchOpensTheStartScreenAndTheTimerNoLonger() {
        Splash splash = Robolectric.setupActivity(Splash.class);
        SplashImage image = splash.findViewById(R.id.splashscreen);
        RailTest.touch(image, MotionEvent.ACTION_DOWN, 10, 10);
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        RailTest.touch(image, MotionEvent.ACTION_UP, 10, 10);
        assertEquals(MelneTiaStart.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // Five more seconds start nothing else, so the released touch stopped the timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }
}

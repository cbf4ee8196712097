/*
 * Covers the splash screen. It must start MainActivity only after a one-second delay and finish
 * itself; the list that MainActivity then shows must hold two books in a fixed order. A run with
 * the night qualifier checks which image the splash loads.
 */
package ru.garsalor.audiobooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() {
        Host.start();
    }

    @Test
    public void splashOpensTheBundledBookListAfterOneSecond() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // peek leaves the queue unchanged; an empty queue here shows that nothing starts before
        // the delay.
        assertNull(shadowOf(splash).peekNextStartedActivity());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Running the work posted during setup lets the list lay out its rows; without it
        // getChildAt could return null.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = main.findViewById(R.id.item_list);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Северная дорога", ((TextView) list.getChildAt(0).findViewById(R.id.id)).getText().toString());
        assertEquals("Тихая гавань", ((TextView) list.getChildAt(1).findViewById(R.id.id)).getText().toString());
    }

    @Test
    @Config(qualifiers = "night")
    public void atNightTheSplashShowsTheNightImage() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        ImageView image = splash.findViewById(R.id.splashscreen);
        // getCreatedFromResId gives the resource the drawable came from, so the night qualifier
        // must select m23.
        assertEquals(R.drawable.m23, shadowOf(image.getDrawable()).getCreatedFromResId());
    }
}

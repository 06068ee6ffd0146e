package com.quametix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.quametix.app.client.DisplayVideo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    @Test
    public void controlsHideAfterSixSecondsAndTouchShowsThem() {
        DisplayVideo viewer = Robolectric.buildActivity(DisplayVideo.class,
                new Intent().putExtra("device id", "1").putExtra("password", "p")).setup().get();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.quit_display).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.INVISIBLE, viewer.findViewById(R.id.quit_display).getVisibility());
        viewer.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.quit_display).getVisibility());
        viewer.findViewById(R.id.quit_display).performClick();
        assertTrue(viewer.isFinishing());
    }
}

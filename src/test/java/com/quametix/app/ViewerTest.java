/*
 * Exercises the viewer screen on its own, started with device id "1" and password "p", which no
 * camera holds, so it meets the service's refusals, settings and update checks rather than a
 * stream. Fake-clock steps on the main looper drive its timers.
 */
package com.quametix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.quametix.app.client.DisplayVideo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import webservice.WebService;

/** The viewer screen with the web service stand-in and no camera. */
public class ViewerTest extends AppTestBase {
    @Test
    public void controlsHideAfterSixSecondsAndTouchShowsThem() {
        DisplayVideo viewer = StartViewer(DisplayVideo.class, "1", "p");
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.quit_display).getVisibility());
        // Six seconds of the looper's fake clock hide the controls; no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.INVISIBLE, viewer.findViewById(R.id.quit_display).getVisibility());
        // A single ACTION_DOWN at (0, 0) shows them again.
        viewer.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.quit_display).getVisibility());
        viewer.findViewById(R.id.quit_display).performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void adViewFollowsTheAdSettingAndAnUnknownIdIsRefused() {
        DisplayVideo first = StartViewer(DisplayVideo.class, "1", "p");
        // The service knows no device "1", and with the ad setting unchanged the ad container
        // stays empty.
        Until(() -> DialogShown(R.string.invalid_device_id));
        assertEquals(0, ((ViewGroup) first.findViewById(R.id.ad_view)).getChildCount());
        Leave(first);

        web.adEnable = "true";
        DisplayVideo second = StartViewer(DisplayVideo.class, "1", "p");
        // With adEnable "true" the container gets one child, the AdView stub.
        Until(() -> ((ViewGroup) second.findViewById(R.id.ad_view)).getChildCount() == 1);
        assertTrue(((ViewGroup) second.findViewById(R.id.ad_view)).getChildAt(0) instanceof AdView);
    }

    @Test
    public void failedSettingsRequestIsRetried() throws Exception {
        // The service is down before the viewer starts, so its first settings request fails.
        web.Stop();
        StartViewer(DisplayVideo.class, "1", "p");
        // 300 ms of real time lets that request fail off the main thread before the looper runs.
        MiscFunc.SleepMS(300);
        // The retry waits without holding the main thread.
        long start = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(System.currentTimeMillis() - start < 1000);
        // A new service on the same URL answers the retry; StopHost stops this one.
        web = new WebService(RuntimeEnvironment.getApplication().getString(R.string.server_url));
        Until(() -> DialogShown(R.string.invalid_device_id));
    }

    @Test
    public void noNetworkAsksForWifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        StartViewer(DisplayVideo.class, "1", "p");
        Until(() -> DialogShown(R.string.enable_wifi));
    }

    @Test
    public void updateCheckComparesVersionCodes() {
        web.obsoleteVersionCode = 1;
        DisplayVideo viewer = StartViewer(DisplayVideo.class, "1", "p");
        Until(() -> DialogShown(R.string.update_must));

        int shown = ShadowDialog.getShownDialogs().size();
        // With obsoleteVersionCode 1 the start already showed update_must; CheckUpdate with 1 then
        // adds no dialog, while 2 offers an update.
        UpdateManager.CheckUpdate(viewer, 1, 0);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        UpdateManager.CheckUpdate(viewer, 2, 0);
        assertTrue(DialogShown(R.string.update_offer));
    }

    @Test
    public void recordingWithMjpegIsNotSupported() {
        DisplayVideo viewer = StartViewer(DisplayVideo.class, "1", "p");
        // AddH264Codecs is not called here, so the record button refuses with record_not_support
        // and writes no MP4 file.
        viewer.findViewById(R.id.record).performClick();
        assertTrue(DialogShown(R.string.record_not_support));
        assertFalse(new File(KeyStore.GetMP4FilePath()).exists());
    }
}

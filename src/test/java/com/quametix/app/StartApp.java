/*
 * Drives one full camera-to-viewer session and prints the screens' text instead of asserting
 * anything. AddH264Codecs runs first so both screens start with H.264 codecs, and AppTestBase's
 * StopHost tears the screens down after the printing.
 */
package com.quametix.app;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.View;

import com.quametix.app.client.DisplayVideo;
import com.quametix.app.server.PreviewActivity;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start, with Robolectric as the host (not a test: surefire's default run leaves it
 * out). It starts the web service stand-in, the camera screen, pushes camera frames, opens a
 * viewer with the id and password the camera screen shows and prints what both screens show.
 */
@SuppressWarnings("deprecation")
public class StartApp extends AppTestBase {
    @Test
    public void Run() {
        AddH264Codecs();
        PreviewActivity camera = StartCamera();
        // The screen's private camera field, reached by reflection so preview frames can be pushed
        // through its shadow.
        Camera device = ReflectionHelpers.getField(camera, "camera");
        // Five zeroed 640x480 frames of 460800 bytes go out before any viewer is connected, and
        // five more once one is.
        for (int i = 0; i < 5; i++)
            shadowOf(device).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);

        DisplayVideo viewer = StartViewer(DisplayVideo.class, cameraId, password);
        Until(() -> Connected(viewer) && Text(camera, R.id.preview_text).endsWith("Viewers online: 1"));
        for (int i = 0; i < 5; i++)
            shadowOf(device).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);

        System.out.println("Camera screen:\n" + Text(camera, R.id.preview_text));
        System.out.println("Viewer screen:\n" + Text(viewer, R.id.client_state) + "\n" + Text(viewer, R.id.codec)
                + "\n" + Text(viewer, R.id.msg) + (viewer.findViewById(R.id.msg).getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        StringBuilder controls = new StringBuilder("Controls shown:");
        for (int id : new int[]{R.id.focus, R.id.flash_light, R.id.speaker, R.id.record, R.id.quit_display}) {
            // Only visible controls are listed, by their resource entry names.
            if (viewer.findViewById(id).getVisibility() == View.VISIBLE)
                controls.append(' ').append(viewer.getResources().getResourceEntryName(id));
        }
        System.out.println(controls);
    }
}

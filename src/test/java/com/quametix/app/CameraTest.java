/*
 * Runs a camera screen and viewers together in one process, linked through the P2P stubs and the
 * web service from AppTestBase. Some tests act as the viewer with direct AV calls, sending IO
 * controls and reading frames and audio; others start real viewer screens and watch their views
 * and the camera's "Viewers online" line. Preview frames are pushed by hand through the shadowed
 * Camera, the microphone gives AppTestBase's counting bytes, and most tests call AddH264Codecs
 * first so the app picks H.264.
 */
package com.quametix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.widget.ImageButton;

import com.quametix.app.client.Client;
import com.quametix.app.client.DisplayVideo;
import com.quametix.app.server.PreviewActivity;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The camera screen and its viewers, joined by the P2P and web service stand-ins. */
@SuppressWarnings("deprecation")
public class CameraTest extends AppTestBase {
    /**
     * 640 × 480 × 3 / 2 = 460800 bytes, one 12-bit-per-pixel 640x480 preview frame, all zeros.
     */
    private static final byte[] FRAME = new byte[640 * 480 * 3 / 2];

    private static Camera CameraOf(PreviewActivity camera) {
        return ReflectionHelpers.getField(camera, "camera");
    }

    private static String Shown(PreviewActivity camera) {
        return Text(camera, R.id.preview_text);
    }

    @Test
    public void viewerConnectsWithTheIdAndPasswordTheCameraShows() {
        PreviewActivity camera = StartCamera();
        assertEquals(cameraId, KeyStore.GetDeviceID());
        assertEquals(KeyStore.GetVideoPassword(), password);

        // The password with a 0 appended is wrong, so the viewer must show password_error while
        // the camera's count stays 0.
        DisplayVideo refused = StartViewer(DisplayVideo.class, cameraId, password + "0");
        Until(() -> DialogShown(R.string.password_error) && Shown(camera).endsWith("Viewers online: 0"));
        Leave(refused);

        DisplayVideo viewer = StartViewer(DisplayVideo.class, cameraId, password);
        Until(() -> Connected(viewer) && Shown(camera).endsWith("Viewers online: 1"));
    }

    @Test
    public void cameraSendsWhatEachViewerAsksFor() {
        AddH264Codecs();
        PreviewActivity camera = StartCamera();
        // -20009 is ER_WRONG_PASSWORD from the AVAPIs stub: the camera rejects password "0" and
        // its count stays 0.
        assertEquals(-20009, AVAPIs.avClientStart(IOTCAPIs.IOTC_Connect_ByUID(cameraUid), "admin", "0", 5, new int[1], 0));
        Until(() -> Shown(camera).endsWith("Viewers online: 0"));
        int sid = IOTCAPIs.IOTC_Connect_ByUID(cameraUid);
        int av = AVAPIs.avClientStart(sid, "admin", password, 5, new int[1], 0);
        assertTrue(av >= 0);
        // Frame info is read as 24 bytes: the codec mark at 0, the width at 16-19 and the height
        // at 20-23.
        byte[] buf = new byte[1 << 20];
        byte[] info = new byte[24];

        AVAPIs.avSendIOCtrl(av, 511, new byte[8], 8);
        AVAPIs.avSendIOCtrl(av, 768, new byte[8], 8);
        // Each pass pushes one preview frame and polls with timeout 0, until a whole 460800-byte
        // frame comes back through the pass-through encoder.
        Until(() -> {
            shadowOf(CameraOf(camera)).invokePreviewCallback(FRAME);
            return AVAPIs.avRecvFrameData(av, buf, buf.length, info, info.length, 0) == FRAME.length;
        });
        assertEquals(78, info[0]);
        assertEquals(640, MiscFunc.byteToInt(Arrays.copyOfRange(info, 16, 20)));
        assertEquals(480, MiscFunc.byteToInt(Arrays.copyOfRange(info, 20, 24)));
        Until(() -> AVAPIs.avRecvAudioData(av, buf, buf.length, info, info.length, 0) == 640);
        // The microphone writes i + 1 at index i of each read, so byte 2 is 3.
        assertEquals(3, buf[2]);

        // The answer to 811 comes after 767 and 769 are handled: the codec, big-endian at 4-7.
        for (int cmd : new int[]{767, 769, 811})
            AVAPIs.avSendIOCtrl(av, cmd, new byte[8], 8);
        int[] type = new int[1];
        // Each poll consumes one IO control; replies of any other length are dropped until the
        // 12-byte one, which must answer 811.
        Until(() -> AVAPIs.avRecvIOCtrl(av, type, buf, buf.length, 0) == 12);
        assertEquals(811, type[0]);
        assertEquals(140, ByteBuffer.wrap(buf, 4, 4).getInt());
        // The pause lets data already on its way arrive; the loop then drains with zero-timeout
        // reads and ends only on a pass where both the frame and the audio read fail.
        MiscFunc.SleepMS(100);
        while (AVAPIs.avRecvFrameData(av, buf, buf.length, info, info.length, 0) >= 0
                || AVAPIs.avRecvAudioData(av, buf, buf.length, info, info.length, 0) >= 0)
            ;
        // After the three commands a fresh preview frame brings no video within 200 ms and no
        // audio.
        shadowOf(CameraOf(camera)).invokePreviewCallback(FRAME);
        assertEquals(-20011, AVAPIs.avRecvFrameData(av, buf, buf.length, info, info.length, 200));
        assertEquals(-20011, AVAPIs.avRecvAudioData(av, buf, buf.length, info, info.length, 0));

        Until(() -> Shown(camera).endsWith("Viewers online: 1"));
        // Stopping only the client's side must bring the camera's count to 0.
        AVAPIs.avClientStop(av);
        Until(() -> Shown(camera).endsWith("Viewers online: 0"));
        // The camera has closed the session on its side.
        assertEquals(-14, IOTCAPIs.IOTC_Session_Close(sid));
    }

    @Test
    public void h264PreviewFramesReachTheViewer() {
        AddH264Codecs();
        // Right after AddH264Codecs the app's codec is 0, the id that H.264 frames carry into
        // FeedData below; the MJPEG frames in viewerFollowsTheCodecOfTheStream carry 1.
        assertEquals(0, MyApp.GetCodec());
        PreviewActivity camera = StartCamera();
        WatchedDisplayVideo viewer = StartViewer(WatchedDisplayVideo.class, cameraId, password);
        Until(() -> {
            shadowOf(CameraOf(camera)).invokePreviewCallback(FRAME);
            return !viewer.frames.isEmpty();
        });
        assertArrayEquals(new int[]{FRAME.length, 0, 640, 480}, viewer.frames.get(0));

        // Back from the background, frames are decoded again.
        BackgroundAndReturn(viewer);
        // The decoder is gone with the surface and comes back once frames flow again, so frames
        // are pushed until it exists.
        assertNull(ReflectionHelpers.getField(viewer, "decoder"));
        Until(() -> {
            shadowOf(CameraOf(camera)).invokePreviewCallback(FRAME);
            return ReflectionHelpers.getField(viewer, "decoder") != null;
        });
    }

    @Test
    public void viewerHearsTheCameraUntilMuted() {
        StartCamera();
        List<byte[]> heard = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> heard.add(data));
        DisplayVideo viewer = StartViewer(DisplayVideo.class, cameraId, password);
        Until(() -> !heard.isEmpty());
        assertEquals(3, heard.get(0)[2]);

        viewer.findViewById(R.id.speaker).performClick();
        assertEquals(R.drawable.mute,
                shadowOf(((ImageButton) viewer.findViewById(R.id.speaker)).getDrawable()).getCreatedFromResId());
        // The 100 ms lets audio already on its way play before the list is cleared; the next 300
        // ms must then stay silent.
        MiscFunc.SleepMS(100);
        heard.clear();
        MiscFunc.SleepMS(300);
        assertTrue(heard.isEmpty());

        // Back from the background, the speaker plays again once unmuted.
        BackgroundAndReturn(viewer);
        viewer.findViewById(R.id.speaker).performClick();
        Until(() -> !heard.isEmpty());
    }

    @Test
    public void viewerButtonsControlTheCamera() {
        AddH264Codecs();
        PreviewActivity camera = StartCamera();
        Camera device = CameraOf(camera);
        DisplayVideo viewer = StartViewer(DisplayVideo.class, cameraId, password);
        // The click is repeated on each pass until autofocus is requested, so a click made before
        // the link is ready does not fail the test.
        Until(() -> {
            viewer.findViewById(R.id.focus).performClick();
            return shadowOf(device).hasRequestedAutoFocus();
        });
        viewer.findViewById(R.id.flash_light).performClick();
        Until(() -> Camera.Parameters.FLASH_MODE_TORCH.equals(device.getParameters().getFlashMode()));
        viewer.findViewById(R.id.flash_light).performClick();
        Until(() -> Camera.Parameters.FLASH_MODE_OFF.equals(device.getParameters().getFlashMode()));
        Client.ChangeCodec();
        Until(() -> MyApp.GetCodec() == 1);
    }

    @Test
    public void viewerFollowsTheCodecOfTheStream() throws Exception {
        // A camera of the test's own sends MJPEG (79) to an H.264 viewer, then H.264 (78) to a
        // viewer that lost its H.264 codecs.
        AddH264Codecs();
        JSONObject settings = Get("cmd=1&id=&self=");
        IOTCAPIs.IOTC_Initialize2(0);
        assertEquals(0, IOTCAPIs.IOTC_Device_Login(MiscFunc.DUID(settings.getString("uid")), null, null));
        WatchedDisplayVideo viewer = StartViewer(WatchedDisplayVideo.class, settings.getString("id"), "p");
        int[] sid = {-1};
        Until(() -> (sid[0] = IOTCAPIs.IOTC_Listen(1)) >= 0);
        // The viewer must log in as admin with the password p, else this returns -20009.
        int av = AVAPIs.avServStart3(sid[0], "admin", "p", 5, 16, 0, new int[1]);
        byte[] info = new byte[24];
        info[0] = 79;
        // Width and height go low byte first: byte 17 = 1 makes 1 × 256 = 256 and byte 20 = 192
        // makes 192, as the recorded frame confirms.
        info[17] = 1;     // width 256
        info[20] = (byte) 192;
        assertEquals(0, AVAPIs.avSendFrameData(av, new byte[100], 100, info, info.length));
        Until(() -> Text(viewer, R.id.codec).equals("Codec:MJPEG"));
        assertArrayEquals(new int[]{100, 1, 256, 192}, viewer.frames.get(0));

        // With the codec list emptied, the H.264 frame makes the viewer send an IO control of type
        // 21847, read below from the camera's side while other controls are skipped.
        ShadowMediaCodecList.reset();
        info[0] = 78;
        AVAPIs.avSendFrameData(av, new byte[100], 100, info, info.length);
        int[] type = new int[1];
        byte[] buf = new byte[1024];
        Until(() -> AVAPIs.avRecvIOCtrl(av, type, buf, buf.length, 0) >= 0 && type[0] == 21847);
        IOTCAPIs.IOTC_DeInitialize();
    }

    @Test
    public void viewerWaitsWhileTheCameraIsAwayAndConnectsWhenItReturns() {
        PreviewActivity camera = StartCamera();
        DisplayVideo viewer = StartViewer(DisplayVideo.class, cameraId, password);
        Until(() -> Connected(viewer) && Shown(camera).endsWith("Viewers online: 1"));

        Leave(camera);
        Until(() -> Get("cmd=5&id=" + cameraId + "&self=" + cameraId).optString("is_live").equals("0"));
        Until(() -> !Connected(viewer));

        // The viewer still holds the first id and password, so its reconnecting shows the returned
        // camera took them up again.
        PreviewActivity back = StartCamera();
        Until(() -> Connected(viewer) && Shown(back).endsWith("Viewers online: 1"));
    }

    @Test
    public void heartbeatFailuresAreCountedAtTheClampedInterval() {
        web.clientHeartbeat = "5000";
        PreviewActivity camera = StartCamera();
        DisplayVideo viewer = StartViewer(DisplayVideo.class, cameraId, password);
        Until(() -> Connected(viewer) && Shown(camera).endsWith("Viewers online: 1"));
        web.Stop();
        // Each pass moves the looper 10 s, waits 300 ms of real time for the failing request off
        // the main thread, then idles to deliver it; the viewer is checked connected before each
        // pass, and the 2 s after the third must bring it down.
        for (int i = 1; i <= 3; i++) {
            assertTrue(Connected(viewer));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            MiscFunc.SleepMS(300);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(Connected(viewer));
    }

    @Test
    public void killedViewerFinishes() {
        web.clientHeartbeat = "10000";
        StartCamera();
        DisplayVideo viewer = StartViewer(DisplayVideo.class, cameraId, password);
        Until(() -> Connected(viewer));
        // Changing the stored device id to 0 under a connected viewer must make the viewer finish.
        KeyStore.SetDeviceID("0");
        Until(viewer::isFinishing);
    }
}

/*
 * Sets up and tears down each test's world for the camera and viewer screens. Before each test a
 * new WebService and a counting microphone are installed; after it every started screen is left
 * newest first, the camera's P2P login is awaited gone and the service stops. StartCamera and
 * StartViewer go through Start, which records each ActivityController in started so Leave and
 * StopHost can tear it down. StartCamera also fills cameraId, password and cameraUid for later
 * calls. Until moves both the main looper's fake clock and real time, so posted UI work and
 * background threads both get to run.
 */
package com.quametix.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.quametix.app.client.DisplayVideo;
import com.quametix.app.server.PreviewActivity;
import com.tutk.IOTC.IOTCAPIs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import webservice.WebService;

/**
 * The host for the app's screens: the web service stand-in on server_url, a microphone that
 * gives 40 ms of the bytes 1, 2, 3, ... per read, and helpers that start and leave the screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected WebService web;
    protected String cameraId;
    protected String password;
    /**
     * Non-null only after StartCamera, and then StopHost waits for this UID to log out.
     */
    protected String cameraUid;
    /**
     * Screens in start order; StopHost empties it from the end.
     */
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    /** A viewer that also notes each frame its Client hands on: {len, codec, width, height}. */
    public static class WatchedDisplayVideo extends DisplayVideo {
        /**
         * Copy-on-write, so a test can read the list without a lock while FeedData still adds to
         * it.
         */
        public final List<int[]> frames = new CopyOnWriteArrayList<>();

        @Override
        public void FeedData(byte[] streamData, int len, int codec_id, int width, int height) {
            frames.add(new int[]{len, codec_id, width, height});
            super.FeedData(streamData, len, codec_id, width, height);
        }
    }

    @Before
    public void StartHost() throws IOException {
        web = new WebService(RuntimeEnvironment.getApplication().getString(R.string.server_url));
        // Each read blocks 40 ms and fills the requested span with 1, 2, 3, ... counted from its
        // own offset and cast to byte, so a 640-byte read puts 3 at index 2 and wraps to -128 at
        // index 127; tests check that third byte where the audio arrives.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buf, int offset, int size, boolean isBlocking) {
                MiscFunc.SleepMS(40);
                for (int i = 0; i < size; i++)
                    buf[offset + i] = (byte) (i + 1);
                return size;
            }
        });
    }

    @After
    public void StopHost() {
        // Newest first, so a viewer goes before the camera it watches; each Leave removes one
        // entry, which ends the loop.
        while (!started.isEmpty())
            Leave(started.get(started.size() - 1).get());
        // Waits for the camera's P2P login to end so it does not carry into the next test.
        if (cameraUid != null)
            Until(() -> !IOTCAPIs.IsDeviceLoggedIn(cameraUid));
        web.Stop();
    }

    /** Starts the camera screen and waits until it shows its id and password and is logged in. */
    protected PreviewActivity StartCamera() {
        PreviewActivity camera = Start(Robolectric.buildActivity(PreviewActivity.class));
        Pattern shown = Pattern.compile("Device ID: (\\S+)\nPassword: (\\S+)");
        // Polled because the text holds the id and password only once the camera has them; the
        // match is redone below since the lambda keeps none.
        Until(() -> shown.matcher(Text(camera, R.id.preview_text)).find());
        Matcher m = shown.matcher(Text(camera, R.id.preview_text));
        m.find();
        cameraId = m.group(1);
        password = m.group(2);
        // The service reports uid -1 for this id until the camera has registered; the value after
        // DUID is what the P2P calls in the tests and in StopHost are given.
        Until(() -> !Get("cmd=6&id=" + cameraId).optString("uid").equals("-1"));
        cameraUid = MiscFunc.DUID(Get("cmd=6&id=" + cameraId).optString("uid"));
        return camera;
    }

    /** Starts a viewer for the device id and password, as far as its surface being ready. */
    protected <T extends DisplayVideo> T StartViewer(Class<T> cls, String deviceID, String pwd) {
        T viewer = Start(Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls)
                .putExtra("device id", deviceID).putExtra("password", pwd)));
        // A Robolectric view gets no real surface, so the surface-changed callback is sent by hand
        // at 640x480.
        Holder(viewer).emitSurfaceChanged(0, 640, 480);
        return viewer;
    }

    private <T extends Activity> T Start(ActivityController<T> controller) {
        started.add(controller);
        return controller.setup().get();
    }

    /** Leaves a screen as the system does: the viewer's surface goes first. */
    protected void Leave(Activity activity) {
        for (int i = 0; i < started.size(); i++) {
            if (started.get(i).get() == activity) {
                // Only a DisplayVideo has its surface taken down, each callback hearing
                // surfaceDestroyed before the pause.
                if (activity instanceof DisplayVideo) {
                    for (SurfaceHolder.Callback callback : Holder(activity).getCallbacks())
                        callback.surfaceDestroyed(Holder(activity));
                }
                started.remove(i).pause().stop().destroy();
                return;
            }
        }
    }

    /** Sends a viewer to the background and back: its surface goes and comes again. */
    protected static void BackgroundAndReturn(DisplayVideo viewer) {
        // Each callback sees the surface destroyed and then created; the 640x480 size change then
        // goes to all of them.
        for (SurfaceHolder.Callback callback : Holder(viewer).getCallbacks()) {
            callback.surfaceDestroyed(Holder(viewer));
            callback.surfaceCreated(Holder(viewer));
        }
        Holder(viewer).emitSurfaceChanged(0, 640, 480);
    }

    private static ShadowSurfaceView.FakeSurfaceHolder Holder(Activity viewer) {
        return shadowOf((SurfaceView) viewer.findViewById(R.id.surface)).getFakeSurfaceHolder();
    }

    /** Gives the phone an H.264 encoder and decoder, then lets the app choose its codec again. */
    protected static void AddH264Codecs() {
        // The reset drops codecs a previous call added, so the list holds just these two.
        ShadowMediaCodecList.reset();
        for (boolean encoder : new boolean[]{true, false}) {
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                    .setName(encoder ? "avc.encoder" : "avc.decoder").setIsEncoder(encoder)
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                            .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480))
                            .setIsEncoder(encoder)
                            .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
                            .build())
                    .build());
        }
        // Encoders and decoders that pass a whole frame through.
        ShadowMediaCodec.CodecConfig passThrough = new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in));
        // Input and output buffers are 1 << 20 = 1048576 bytes each, room for a 640x480 frame of
        // 460800 bytes.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, passThrough);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, passThrough);
        // Reruns the application's onCreate; the tests call this before starting any screen, so
        // the screens start with the codec chosen here.
        RuntimeEnvironment.getApplication().onCreate();
    }

    protected static boolean DialogShown(int messageId) {
        String message = RuntimeEnvironment.getApplication().getString(messageId);
        // Searches every dialog shown during the test, closed or not, and matches only
        // AlertDialogs whose message text equals the resource string.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage())))
                return true;
        }
        return false;
    }

    protected static boolean Connected(DisplayVideo viewer) {
        // A VISIBLE or GONE status message both count as not connected; only INVISIBLE means
        // connected.
        return viewer.findViewById(R.id.msg).getVisibility() == View.INVISIBLE;
    }

    protected static String Text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Asks the web service stand-in directly. */
    protected JSONObject Get(String query) {
        try (InputStream in = new URL(RuntimeEnvironment.getApplication().getString(R.string.server_url)
                + "?" + query).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Any failure, network or JSON, fails the test at once, even inside an Until
            // condition, which is then not retried.
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper, 50 ms of its clock at a time, until the condition holds (10 s at most). */
    protected static void Until(BooleanSupplier condition) {
        // The 10 s deadline is wall-clock time while the looper's clock moves 50 ms per pass; the
        // condition is checked before any idling, so one that already holds costs nothing.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            MiscFunc.SleepMS(10);
        }
    }
}

/*
 * Records a live viewer's stream to MP4 while it plays the camera's sound, and checks the saved
 * file holds the fed H.264 units and part of the played audio. The camera and viewer come from
 * AppTestBase with H.264 codecs, but the recorded video is fed straight into the viewer's FeedData
 * rather than taken from the camera.
 */
package com.quametix.app.client;

import static org.junit.Assert.*;

import android.view.View;

import com.quametix.app.AppTestBase;
import com.quametix.app.KeyStore;
import com.quametix.app.MyApp;
import com.quametix.app.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Recording an H.264 stream with the camera's audio. */
public class MP4Test extends AppTestBase {
    // Baseline SPS of a 1920x1080 stream (1088 lines cropped by 8), PPS, an IDR slice and a P slice.
    private static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x28, (byte) 0xda, 0x01,
            (byte) 0xe0, 0x08, (byte) 0x9f, (byte) 0x95};
    private static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};
    private static final byte[] IDR = {0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x21, 0x43};
    private static final byte[] SLICE = {0, 0, 0, 1, 0x41, (byte) 0x9a, 0x02, 0x03};

    @Test
    public void recordingWritesTheStreamAndTheSpeakersAudio() throws Exception {
        // SpsSize must read 1920x1080 from the SPS before the stream is used.
        assertArrayEquals(new int[]{1920, 1080}, MP4.SpsSize(SPS));
        AddH264Codecs();
        StartCamera();
        List<byte[]> heard = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> heard.add(data));
        DisplayVideo viewer = StartViewer(DisplayVideo.class, cameraId, password);
        // Audio has reached the speaker before recording starts.
        Until(() -> !heard.isEmpty());

        viewer.findViewById(R.id.record).performClick();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.chronometer).getVisibility());
        ByteArrayOutputStream keyFrame = new ByteArrayOutputStream();
        keyFrame.write(SPS);
        keyFrame.write(PPS);
        keyFrame.write(IDR);
        // The key frame goes in as one buffer, SPS, PPS and IDR together, with codec 0 and the
        // SPS's size.
        viewer.FeedData(keyFrame.toByteArray(), keyFrame.size(), 0, 1920, 1080);
        int before = heard.size();
        // More than two buffers played after the key frame leave audio for the file; the one at
        // before + 1 is checked below.
        Until(() -> heard.size() > before + 2);
        viewer.FeedData(SLICE, SLICE.length, 0, 1920, 1080);
        // The second click stops and saves, which the toast reports with the file's path.
        viewer.findViewById(R.id.record).performClick();

        assertEquals(MyApp.getAppContext().getString(R.string.file_save) + KeyStore.GetMP4FilePath(),
                ShadowToast.getTextOfLatestToast());
        byte[] file = Files.readAllBytes(Paths.get(KeyStore.GetMP4FilePath()));
        assertTrue(Contains(file, keyFrame.toByteArray()));
        assertTrue(Contains(file, SLICE));
        assertTrue(Contains(file, Arrays.copyOf(heard.get(before + 1), 64)));
    }

    private static boolean Contains(byte[] data, byte[] part) {
        // A plain window-by-window scan; an empty part matches at offset 0.
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part))
                return true;
        }
        return false;
    }
}

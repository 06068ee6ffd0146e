package com.quametix.app.client;

import android.os.Handler;

import com.quametix.app.MiscFunc;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;

import java.util.Arrays;

/**
 * Connects to a camera's uid over P2P on its own thread, asks for video (511), audio (768) and
 * the audio codec (811), then passes video frames to DisplayVideo.FeedData and audio frames to the
 * speaker. A lost session is connected again until StopClient.
 */
public class Client {
    private static final int MAX_FRAME_SIZE = 1024 * 1024;
    private static final int WRONG_PASSWORD = -20009;
    private static final int RECV_TIMEOUT = -20011;

    // The AV channel of the current session, for the static commands.
    private static volatile int curAvIndex = -1;

    private final DisplayVideo displayVideo;
    private final Handler p2pHandler;
    private final String uid;
    private final String password;
    private final Speaker speaker;
    private final Thread thread;
    private volatile boolean bRunning = true;

    public Client(DisplayVideo displayVideo, Handler p2pHandler, String uid, String password, Speaker speaker) {
        this.displayVideo = displayVideo;
        this.p2pHandler = p2pHandler;
        this.uid = uid;
        this.password = password;
        this.speaker = speaker;
        thread = new Thread(this::Run);
        thread.start();
    }

    public void StopClient() {
        bRunning = false;
        try {
            thread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void Focus() {
        SendIOCtrl(21845);
    }

    public static void turnOnFlashLight() {
        SendIOCtrl(21846);
    }

    public static void ChangeCodec() {
        SendIOCtrl(21847);
    }

    private static void SendIOCtrl(int cmd) {
        int avIndex = curAvIndex;
        if (avIndex >= 0)
            AVAPIs.avSendIOCtrl(avIndex, cmd, new byte[8], 8);
    }

    private void Run() {
        while (bRunning) {
            p2pHandler.obtainMessage(DisplayVideo.MESSAGE_P2P_STATE_CONNECTING).sendToTarget();

            int sid = IOTCAPIs.IOTC_Connect_ByUID(uid);
            if (sid < 0) {
                MiscFunc.SleepMS(1000);
                continue;
            }

            int avIndex = AVAPIs.avClientStart(sid, "admin", password, 20, new int[1], 0);
            if (avIndex == WRONG_PASSWORD) {
                p2pHandler.obtainMessage(DisplayVideo.MESSAGE_WRONG_PASSWORD).sendToTarget();
                IOTCAPIs.IOTC_Session_Close(sid);
                return;
            }
            if (avIndex >= 0) {
                curAvIndex = avIndex;
                p2pHandler.obtainMessage(DisplayVideo.MESSAGE_P2P_STATE_CONNECTED).sendToTarget();
                Receive(avIndex);
                curAvIndex = -1;
                AVAPIs.avClientStop(avIndex);
            }
            IOTCAPIs.IOTC_Session_Close(sid);
        }
    }

    // Returns when the session is lost or the client is stopped.
    private void Receive(int avIndex) {
        for (int cmd : new int[]{511, 768, 811})
            AVAPIs.avSendIOCtrl(avIndex, cmd, new byte[8], 8);

        byte[] buf = new byte[MAX_FRAME_SIZE];
        byte[] info = new byte[24];
        while (bRunning) {
            int len = AVAPIs.avRecvFrameData(avIndex, buf, MAX_FRAME_SIZE, info, info.length, 10);
            if (len >= 0) {
                // Header: codec 78 (H.264) or 79 (MJPEG) at bytes 0-1, width and height at 16-23.
                int codec = (MiscFunc.byteToInt(info) & 0xFFFF) == 79 ? 1 : 0;
                displayVideo.FeedData(buf, len, codec,
                        MiscFunc.byteToInt(Arrays.copyOfRange(info, 16, 20)),
                        MiscFunc.byteToInt(Arrays.copyOfRange(info, 20, 24)));
            } else if (len != RECV_TIMEOUT) {
                return;
            }

            len = AVAPIs.avRecvAudioData(avIndex, buf, MAX_FRAME_SIZE, info, info.length, 0);
            if (len >= 0)
                speaker.Write(buf, len);
            else if (len != RECV_TIMEOUT)
                return;
        }
    }
}

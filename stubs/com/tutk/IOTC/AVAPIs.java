package com.tutk.IOTC;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the P2P SDK's AV module (native, not served), working on the sessions of
 * IOTCAPIs. The camera's AV channel of session sid is avIndex 2 * sid, the viewer's 2 * sid + 1.
 * The camera checks the viewer's account and password; a mismatch gives both -20009.
 */
public class AVAPIs {
    static final int ER_BUFFER_FULL = -20006;
    static final int ER_WRONG_PASSWORD = -20009;
    static final int ER_TIMEOUT = -20011;
    static final int ER_CLOSED_BY_REMOTE = -20015;

    static volatile int maxChannels = 10;

    /**
     * Fixed value in this stub; the SDK reports its own library version.
     */
    public static long avGetAVApiVer() {
        return 0x01000000;
    }

    public static int avInitialize(int maxChannelNum) {
        maxChannels = maxChannelNum;
        return 0;
    }

    /**
     * Does nothing here, while the SDK's call releases the AV module.
     */
    public static int avDeInitialize() {
        return 0;
    }

    /**
     * servType and channel are ignored here and resend always comes back 0, whereas the SDK serves
     * on the given channel and reports whether resend is on.
     */
    public static int avServStart3(int sid, String account, String password, int timeoutSec,
                                   int servType, int channel, int[] resend) {
        Session s = IOTCAPIs.Get(sid);
        if (s == null)
            return IOTCAPIs.ER_INVALID_SID;
        synchronized (s) {
            if (!Await(s, timeoutSec, true))
                return ER_TIMEOUT;
            s.verdict = account.equals(s.account) && password.equals(s.password) ? 0 : ER_WRONG_PASSWORD;
            s.notifyAll();
            resend[0] = 0;
            return s.verdict == 0 ? sid * 2 : s.verdict;
        }
    }

    /**
     * The size is ignored here and only avIndex is checked, where the SDK sets the resend buffer
     * size.
     */
    public static int avServSetResendSize(int avIndex, int size) {
        return Of(avIndex) == null ? IOTCAPIs.ER_INVALID_SID : 0;
    }

    /**
     * servType always comes back 0 and channel is ignored here, where the SDK reports the camera's
     * service type.
     */
    public static int avClientStart(int sid, String account, String password, int timeoutSec,
                                    int[] servType, int channel) {
        Session s = IOTCAPIs.Get(sid);
        if (s == null)
            return IOTCAPIs.ER_INVALID_SID;
        synchronized (s) {
            s.account = account;
            s.password = password;
            s.notifyAll();
            if (!Await(s, timeoutSec, false))
                return ER_TIMEOUT;
            servType[0] = 0;
            return s.verdict == 0 ? sid * 2 + 1 : s.verdict;
        }
    }

    // Waits on the session for the viewer's credentials (camera) or the camera's verdict (viewer).
    private static boolean Await(Session s, int timeoutSec, boolean forCredentials) {
        long deadline = System.currentTimeMillis() + timeoutSec * 1000L;
        while ((forCredentials ? s.account : s.verdict) == null) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0 || s.ends[0].closed)
                return false;
            try {
                s.wait(left);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    public static void avServStop(int avIndex) {
        Stop(avIndex);
    }

    public static void avClientStop(int avIndex) {
        Stop(avIndex);
    }

    private static void Stop(int avIndex) {
        Session s = Of(avIndex);
        if (s != null)
            s.ends[avIndex % 2].closed = true;
    }

    public static int avSendIOCtrl(int avIndex, int type, byte[] buf, int size) {
        return Send(avIndex, Session.IOCTRL, type, buf, size, null, 0);
    }

    public static int avRecvIOCtrl(int avIndex, int[] type, byte[] buf, int maxSize, int timeoutMs) {
        return Recv(avIndex, Session.IOCTRL, type, buf, maxSize, null, 0, timeoutMs);
    }

    public static int avSendFrameData(int avIndex, byte[] data, int size, byte[] info, int infoSize) {
        return Send(avIndex, Session.VIDEO, 0, data, size, info, infoSize);
    }

    public static int avRecvFrameData(int avIndex, byte[] buf, int maxSize, byte[] info, int infoMaxSize, int timeoutMs) {
        return Recv(avIndex, Session.VIDEO, null, buf, maxSize, info, infoMaxSize, timeoutMs);
    }

    public static int avSendAudioData(int avIndex, byte[] data, int size, byte[] info, int infoSize) {
        return Send(avIndex, Session.AUDIO, 0, data, size, info, infoSize);
    }

    public static int avRecvAudioData(int avIndex, byte[] buf, int maxSize, byte[] info, int infoMaxSize, int timeoutMs) {
        return Recv(avIndex, Session.AUDIO, null, buf, maxSize, info, infoMaxSize, timeoutMs);
    }

    private static Session Of(int avIndex) {
        return avIndex < 0 ? null : IOTCAPIs.Get(avIndex / 2);
    }

    private static int Send(int avIndex, int kind, int type, byte[] data, int size, byte[] info, int infoSize) {
        Session s = Of(avIndex);
        if (s == null || s.ends[avIndex % 2].closed)
            return IOTCAPIs.ER_INVALID_SID;
        if (s.ends[1 - avIndex % 2].closed)
            return ER_CLOSED_BY_REMOTE;
        Session.Item item = new Session.Item(type, Arrays.copyOf(data, size),
                info == null ? null : Arrays.copyOf(info, infoSize));
        return s.ends[1 - avIndex % 2].queues[kind].offer(item) ? 0 : ER_BUFFER_FULL;
    }

    private static int Recv(int avIndex, int kind, int[] type, byte[] buf, int maxSize,
                            byte[] info, int infoMaxSize, int timeoutMs) {
        Session s = Of(avIndex);
        if (s == null || s.ends[avIndex % 2].closed)
            return IOTCAPIs.ER_INVALID_SID;
        Session.Item item;
        try {
            item = s.ends[avIndex % 2].queues[kind].poll(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            item = null;
        }
        if (item == null)
            return s.ends[avIndex % 2].closed ? IOTCAPIs.ER_INVALID_SID
                    : s.ends[1 - avIndex % 2].closed ? ER_CLOSED_BY_REMOTE : ER_TIMEOUT;
        if (type != null)
            type[0] = item.type;
        if (info != null)
            System.arraycopy(item.info, 0, info, 0, Math.min(item.info.length, infoMaxSize));
        int size = Math.min(item.data.length, maxSize);
        System.arraycopy(item.data, 0, buf, 0, size);
        return size;
    }
}

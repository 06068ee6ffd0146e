package com.tutk.IOTC;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the P2P SDK's IOTC module (native, not served). The camera and its viewers run in
 * one process and meet here: a device login registers the camera's uid, a viewer's connect by
 * that uid opens a session that the camera's IOTC_Listen accepts, and AVAPIs carries the
 * session's commands and frames. Every session is in LAN mode.
 */
public class IOTCAPIs {
    static final int ER_INVALID_SID = -14;
    static final int ER_TIMEOUT = -13;
    static final int ER_EXCEED_MAX_SESSION = -18;
    static final int ER_UNKNOWN_DEVICE = -41;
    static final int ER_LISTEN_EXITED = -52;
    static final int ER_DEVICE_OFFLINE = -90;

    private static final Object lock = new Object();
    private static final Map<Integer, Session> sessions = new HashMap<>();
    private static final ArrayDeque<Integer> pending = new ArrayDeque<>();
    private static String deviceUid = null;
    private static boolean listenExit = false;
    private static int nextSid = 0;

    public static int IOTC_Get_Version(int[] version) {
        // A fixed version number, whereas the SDK reports the version of its own build.
        version[0] = 0x01000000;
        return 0;
    }

    /**
     * udpPort is ignored here, though the SDK uses it as its local UDP port.
     */
    public static int IOTC_Initialize2(int udpPort) {
        synchronized (lock) {
            listenExit = false;
        }
        return 0;
    }

    // Logs the device out and closes every session.
    public static int IOTC_DeInitialize() {
        synchronized (lock) {
            deviceUid = null;
            for (Session s : sessions.values())
                s.CloseAll();
            sessions.clear();
            pending.clear();
        }
        return 0;
    }

    // A uid is 20 upper-case letters or digits.
    public static int IOTC_Device_Login(String uid, String name, String password) {
        if (uid == null || !uid.matches("[A-Z0-9]{20}"))
            return ER_UNKNOWN_DEVICE;
        synchronized (lock) {
            deviceUid = uid;
        }
        return 0;
    }

    public static boolean IsDeviceLoggedIn(String uid) {
        synchronized (lock) {
            return uid != null && uid.equals(deviceUid);
        }
    }

    // Waits for a viewer's session; a timeout of 0 waits until one comes or IOTC_Listen_Exit.
    public static int IOTC_Listen(int timeoutMs) {
        long deadline = timeoutMs > 0 ? System.currentTimeMillis() + timeoutMs : Long.MAX_VALUE;
        synchronized (lock) {
            while (pending.isEmpty() && !listenExit) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0)
                    return ER_TIMEOUT;
                try {
                    lock.wait(Math.min(left, 1000));
                } catch (InterruptedException e) {
                    return ER_TIMEOUT;
                }
            }
            return listenExit ? ER_LISTEN_EXITED : pending.poll();
        }
    }

    public static void IOTC_Listen_Exit() {
        synchronized (lock) {
            listenExit = true;
            lock.notifyAll();
        }
    }

    /**
     * Finds only a device logged in within this process and returns at once, where the SDK looks
     * for the uid over the network.
     */
    public static int IOTC_Connect_ByUID(String uid) {
        synchronized (lock) {
            if (uid == null || !uid.equals(deviceUid))
                return ER_DEVICE_OFFLINE;
            if (sessions.size() >= AVAPIs.maxChannels)
                return ER_EXCEED_MAX_SESSION;
            int sid = nextSid++;
            sessions.put(sid, new Session());
            pending.add(sid);
            lock.notifyAll();
            return sid;
        }
    }

    public static int IOTC_Session_Check(int sid, St_SInfo info) {
        if (Get(sid) == null)
            return ER_INVALID_SID;
        info.Mode = 2;
        return 0;
    }

    public static int IOTC_Session_Close(int sid) {
        Session s;
        synchronized (lock) {
            s = sessions.remove(sid);
        }
        if (s == null)
            return ER_INVALID_SID;
        s.CloseAll();
        return 0;
    }

    static Session Get(int sid) {
        synchronized (lock) {
            return sessions.get(sid);
        }
    }
}

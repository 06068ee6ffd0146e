package com.tutk.IOTC;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * One viewer's session in the P2P stand-in (see IOTCAPIs): end 0 is the camera (AV server), end 1
 * the viewer (AV client). Each end has bounded queues for the IOCTRL commands, video and audio
 * frames that the other end sends it.
 */
final class Session {
    static final int IOCTRL = 0, VIDEO = 1, AUDIO = 2;

    static final class Item {
        final int type;
        final byte[] data;
        final byte[] info;

        Item(int type, byte[] data, byte[] info) {
            this.type = type;
            this.data = data;
            this.info = info;
        }
    }

    static final class End {
        volatile boolean closed = false;
        @SuppressWarnings("unchecked")
        final BlockingQueue<Item>[] queues = new BlockingQueue[]{
                new ArrayBlockingQueue<Item>(32), new ArrayBlockingQueue<Item>(32), new ArrayBlockingQueue<Item>(64)};
    }

    final End[] ends = {new End(), new End()};

    // The viewer's account and password, and the camera's answer to them (0 or an error).
    String account = null;
    String password = null;
    Integer verdict = null;

    void CloseAll() {
        ends[0].closed = true;
        ends[1].closed = true;
        synchronized (this) {
            notifyAll();
        }
    }
}

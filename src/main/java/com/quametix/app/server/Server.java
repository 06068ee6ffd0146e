/*
 * Runs a device-side streaming server that logs in with a device ID, accepts up to ten remote
 * sessions and pushes video and audio frames to the sessions that asked for them. ThreadMain
 * initializes the IOTC and AV modules and starts ThreadLogin. It then loops on IOTC_Listen, giving
 * each accepted session the first slot in gClientInfo whose sid is -1 and its own
 * Thread_ForAVServerStart. That session thread opens an AV channel and turns the slot's video,
 * audio and speaker flags on or off as IO control commands arrive; PutVideo and PutAudio, called
 * from elsewhere, send to every slot with a channel and the matching flag set. The static
 * bInProgress flag stops all loops; after it clears, ThreadMain joins the session threads and
 * deinitializes both modules.
 */
package com.quametix.app.server;

import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import com.burstvision.glass.util.FucUtil;
import com.quametix.app.KeyStore;
import com.quametix.app.MiscFunc;
import com.quametix.app.MyApp;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.St_SInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public class Server {
    /**
     * Sizes the slot array, the AV module initialization and the accept throttle in ThreadMain, so
     * at most this many sessions hold slots at once.
     */
    private static final int MAX_CLIENT = 10;
    /**
     * Size of the buffers used to receive IO control payloads and to build the codec reply.
     */
    private static final int MAX_BUF_SIZE = 1024;

    private Thread t_Login;
    private static Thread t_Main;
    private Thread t_VideoOut;

    /**
     * Receives status messages: what 0 when login returns -41, what 1 to 3 for commands 21845 to
     * 21847, and what 8 with the current online count in arg1.
     */
    private final Handler msgHandler;

    /**
     * Holds the value returned by MiscFunc.DUID, which ThreadLogin passes to IOTC_Device_Login.
     */
    private String uid;

    private SurfaceHolder surfaceHolder;
    /**
     * Shared by all instances; ThreadMain creates it only when it is null and closes and clears it
     * at shutdown.
     */
    static Microphone microphone = null;

    /**
     * Only the arguments passed to buildContent reach the header; the fields are set by callers
     * but are not read when the buffer is built.
     */
    private class FrameInfo {
        public byte[] reserve1 = new byte[3];

        public byte cam_index;
        public byte flags;
        public byte onlineNum;
        public int reserve2;
        public int _width;
        public int _height;

        public short codec_id;
        public int timestamp;

        /**
         * Builds the 24-byte frame header: bytes 0-1 codec id, byte 2 flags, bytes 16-19 width and
         * 20-23 height, each int written low byte first; the other bytes stay zero from array
         * creation. For example, width 640 (0x280) fills bytes 16-19 with 0x80, 0x02, 0x00, 0x00.
         */
        public byte[] buildContent(short _codec_id, byte _flags, int width, int height) {
            byte[] buf = new byte[24];

            byte[] _byteCodec_id = Packet.shortToByteArray_Little(_codec_id);
            byte[] _byteWidth = new byte[4];
            byte[] _byteHeight = new byte[4];
            _byteWidth[0] = (byte)  (width & 0xFF);
            _byteWidth[1] = (byte) ((width >> 8) & 0xFF);
            _byteWidth[2] = (byte) ((width >> 16) & 0xFF);
            _byteWidth[3] = (byte) ((width >> 24) & 0xFF);
            _byteHeight[0] = (byte)  (height & 0xFF);
            _byteHeight[1] = (byte) ((height >> 8) & 0xFF);
            _byteHeight[2] = (byte) ((height >> 16) & 0xFF);
            _byteHeight[3] = (byte) ((height >> 24) & 0xFF);

            System.arraycopy(_byteCodec_id, 0, buf, 0, 2);
            buf[2] = _flags;
            System.arraycopy(_byteWidth, 0, buf, 16, 4);
            System.arraycopy(_byteHeight, 0, buf, 20, 4);

            return buf;
        }
    }

    /**
     * Per-session slot state. A sid of -1 marks the slot free and an avIndex of -1 means no AV
     * channel, so PutVideo and PutAudio skip it; the lock guards flag changes and t_Session.
     */
    private class AV_Client {
        public AV_Client() {

            bEnableVideoOut     = false;
            bEnableAudioOut     = false;
            bEnableAudioIn      = false;
        }

        public boolean bEnableVideoOut      = false;
        public boolean bEnableAudioOut      = false;
        public boolean bEnableAudioIn       = false;

        public Object lock = new Object();
        Thread t_Session = null;

        public int      sid             = -1;
        public int      avIndex         = -1;
    }

    /**
     * Number of accepted sessions; ThreadMain raises it and each session thread lowers it, both
     * under synchronized(thisInst). PutVideo and PutAudio return at once while it is zero.
     */
    private int gOnlineNum = 0;
    /**
     * Static, so one stop request ends the loops of every instance; it is set only by the
     * constructor.
     */
    private static boolean bInProgress = false;
    private AV_Client[] gClientInfo = new AV_Client[MAX_CLIENT];

    public Server(Handler handler, String uid, PreviewActivity previewActivity) {
        Server.previewActivity = previewActivity;
        // The login thread later uses this transformed value, not the raw uid argument.
        this.uid = MiscFunc.DUID(uid);
        // Must be true before ThreadMain starts, or its accept loop and the login loop would exit
        // at once.
        bInProgress = true;

        int[] VersionIOTC = new int[1];

        msgHandler = handler;

        IOTCAPIs.IOTC_Get_Version(VersionIOTC);
        AVAPIs.avGetAVApiVer();

        // Fills every slot, since PutVideo, PutAudio and the slot searches dereference all
        // MAX_CLIENT entries without null checks.
        for(int i=0; i<MAX_CLIENT; i++) {
            gClientInfo[i] = new AV_Client();
            gClientInfo[i].sid = -1;
            gClientInfo[i].avIndex = -1;

            gClientInfo[i].bEnableAudioOut      = false;
            gClientInfo[i].bEnableAudioIn       = false;
            gClientInfo[i].bEnableVideoOut      = false;
        }

        // All module setup happens on this thread, so the constructor returns before
        // initialization and login are done.
        t_Main = new ThreadMain();
        t_Main.start();
    }

    /**
     * Field initializers run before the constructor body, so this is set before ThreadMain starts;
     * it is the monitor for gOnlineNum and the owner passed to Microphone.
     */
    private Server thisInst = this;

    // Stops listening and kills the process one second later.
    public static void RequestDisableIpCamera() {
        // Clearing the flag first lets the session loops, the login loop and the accept loop end;
        // IOTC_Listen_Exit then ends the pending listen call.
        bInProgress = false;
        IOTCAPIs.IOTC_Listen_Exit();

        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }, 1000);
    }

    /**
     * All three registrations write the same avIndex field, so a slot has one channel shared by
     * video, audio and speaker.
     */
    private int RegeditClientToVideoOut(int nSlot, int avIdx) {
        gClientInfo[nSlot].avIndex = avIdx;
        gClientInfo[nSlot].bEnableVideoOut = true;
        return 0;
    }

    /**
     * Resetting avIndex to -1 also stops audio output for this slot, because PutAudio requires
     * avIndex >= 0 as well as its own flag.
     */
    private int UnregeditClientFromVideoOut(int nSlot) {
        gClientInfo[nSlot].avIndex = -1;
        gClientInfo[nSlot].bEnableVideoOut = false;
        return 0;
    }

    private int RegeditClientToAudioOut(int nSlot, int avIdx) {
        gClientInfo[nSlot].avIndex = avIdx;
        gClientInfo[nSlot].bEnableAudioOut = true;
        return 0;
    }

    private int UnregeditClientFromAudioOut(int nSlot) {     // remove client from audio out list
        gClientInfo[nSlot].bEnableAudioOut = false;
        return 0;
    }

    private int RegeditClientToAudioIn(int nSlot, int avIdx, int handleSound) {
        gClientInfo[nSlot].avIndex = avIdx;
        gClientInfo[nSlot].bEnableAudioIn = true;
        return 0;
    }

    /**
     * Only the flag changes; avIndex stays set, so video or audio output that is still enabled
     * keeps going.
     */
    private int UnregeditClientFromAudioIn(int nSlot) {
        gClientInfo[nSlot].bEnableAudioIn = false;

        return 0;
    }

    /**
     * Sends one frame to each slot with a channel and video enabled, building a fresh header per
     * slot; it runs on the caller's thread and does not take the slot lock.
     */
    public void PutVideo(byte [] data, int len, Boolean isKeyFrame, int width, int height) {
        if(!bInProgress)
            return;

        if(gOnlineNum == 0)
            return;

        for(int i=0; i<MAX_CLIENT; i++) {
            if(gClientInfo[i].avIndex >= 0 && gClientInfo[i].bEnableVideoOut) {
                FrameInfo frameInfo = new FrameInfo();

                frameInfo.timestamp = (int) (System.currentTimeMillis());

                // The codec id comes from MyApp.GetCodec(): 78 when it returns 0, otherwise 79.
                if (MyApp.GetCodec() == 0) {
                    frameInfo.codec_id = 78;
                }
                else {
                    frameInfo.codec_id = 79;
                }

                // Flag 1 marks a key frame and 0 any other frame in header byte 2.
                if(isKeyFrame)
                    frameInfo.flags = 1;
                else
                    frameInfo.flags = 0;

                byte[] buf_info = frameInfo.buildContent(frameInfo.codec_id, frameInfo.flags, width, height);

                int ret = AVAPIs.avSendFrameData(gClientInfo[i].avIndex, data, len, buf_info, buf_info.length);

                // -14: invalid session, -20015/-20016: closed by remote or remote timeout, -20006: send buffer full
                if (ret == -14) {
                    UnregeditClientFromVideoOut(i);
                }
                else if(ret == -20015 || ret == -20016) {
                    UnregeditClientFromVideoOut(i);
                } else if(ret == -20006) {
                    // The frame is not resent to this slot; the 100 ms pause blocks the caller and
                    // delays sending to the remaining slots.
                    MiscFunc.SleepMS(100);
                }
            }
        }
    }

    /**
     * Same fan-out as PutVideo, using header codec 141, flags 2 and zero width and height.
     */
    public void PutAudio(byte [] data, int len) {
        if(!bInProgress)
            return;

        if(gOnlineNum == 0)
            return;

        for(int i=0; i<MAX_CLIENT; i++) {
            if(gClientInfo[i].avIndex >= 0 && gClientInfo[i].bEnableAudioOut) {
                FrameInfo frameInfo = new FrameInfo();

                frameInfo.codec_id = 141;

                frameInfo.flags = 2;

                byte[] buf_info = frameInfo.buildContent(frameInfo.codec_id, frameInfo.flags, 0, 0);

                int ret = AVAPIs.avSendAudioData(gClientInfo[i].avIndex, data, len, buf_info, buf_info.length);

                // Unlike PutVideo, a full send buffer gets no pause; any other return value leaves
                // the slot registered.
                if (ret == -14) {
                    UnregeditClientFromAudioOut(i);
                }
                else if (ret == -20015 || ret == -20016) {
                    UnregeditClientFromAudioOut(i);
                }
            }
        }
    }

    static PreviewActivity previewActivity = null;

    /**
     * Runs on the session thread that received the command. Each slot case finds the first slot
     * whose sid equals SID and changes it under that slot's lock; if no slot matches, nothing
     * changes. Unknown command numbers are ignored.
     */
    private void Handle_IOCTRL_Cmd(int SID, int avIndex, byte[] buf, int nCmd)
    {
        switch(nCmd) {
            case 511:    // start video
                int nSlot = 0;

                try {
                    ByteArrayInputStream bais = new ByteArrayInputStream(buf, 0, 1);
                    int c = 0;
                    while ((c = bais.read()) != -1)
                    ;
                } catch(Exception e) {
                    e.printStackTrace();
                }

                // The loop variable is declared in the start-video case and reused by the later
                // cases of the same switch.
                for(nSlot=0; nSlot<MAX_CLIENT; nSlot++) {
                    if(gClientInfo[nSlot].sid == SID) {
                        synchronized (gClientInfo[nSlot].lock) {
                            RegeditClientToVideoOut(nSlot, avIndex);
                        }
                        break;
                    }
                }
                break;
            case 767:    // stop video
                try {
                    ByteArrayInputStream bais = new ByteArrayInputStream(buf, 0, 1);
                    int c = 0;
                    while ((c = bais.read()) != -1)
                        ;
                } catch(Exception e) {
                    e.printStackTrace();
                }

                for(nSlot=0; nSlot<MAX_CLIENT; nSlot++) {
                    if(gClientInfo[nSlot].sid == SID) {
                        synchronized (gClientInfo[nSlot].lock) {
                            UnregeditClientFromVideoOut(nSlot);
                        }
                        break;
                    }
                }
                break;

            case 768:    // start audio
                try {
                    ByteArrayInputStream bais = new ByteArrayInputStream(buf, 0, 1);
                    int c = 0;
                    while ((c = bais.read()) != -1)
                        ;
                } catch(Exception e) {
                    e.printStackTrace();
                }

                for(nSlot=0; nSlot<MAX_CLIENT; nSlot++) {
                    if(gClientInfo[nSlot].sid == SID) {
                        synchronized (gClientInfo[nSlot].lock) {
                            RegeditClientToAudioOut(nSlot, avIndex);
                        }
                        break;
                    }
                }
                break;
            case 769:    // stop audio
                try {
                    ByteArrayInputStream bais = new ByteArrayInputStream(buf, 0, 1);
                    int  c = 0;
                    while ((c = bais.read()) != -1)
                        ;
                } catch(Exception e) {
                    e.printStackTrace();
                }

                for(nSlot=0; nSlot<MAX_CLIENT; nSlot++) {
                    if(gClientInfo[nSlot].sid == SID) {
                        synchronized (gClientInfo[nSlot].lock) {
                            UnregeditClientFromAudioOut(nSlot);
                        }
                        break;
                    }
                }
                break;

            case 848:    // start speaker
                try {
                    ByteArrayInputStream bais = new ByteArrayInputStream(buf, 0, 1);
                    int c = 0;
                    while ((c = bais.read()) != -1)
                        ;
                } catch(Exception e) {
                    e.printStackTrace();
                }

                for(nSlot=0; nSlot<MAX_CLIENT; nSlot++) {
                    if(gClientInfo[nSlot].sid == SID) {
                        synchronized (gClientInfo[nSlot].lock) {
                            RegeditClientToAudioIn(nSlot, avIndex, MiscFunc.byteToInt(buf));
                        }
                        break;
                    }
                }
                break;
            case 849:    // stop speaker
                try {
                    ByteArrayInputStream bais = new ByteArrayInputStream(buf, 0, 1);
                    int  c = 0;
                    while ((c = bais.read()) != -1)
                        ;
                } catch(Exception e) {
                    e.printStackTrace();
                }

                for(nSlot=0; nSlot<MAX_CLIENT; nSlot++) {
                    if(gClientInfo[nSlot].sid == SID) {
                        synchronized (gClientInfo[nSlot].lock) {
                            UnregeditClientFromAudioIn(nSlot);
                        }
                        break;
                    }
                }
                break;

            // The reply is 12 bytes: zeros in 0-3, the codec in 4-7 and zeros in 8-11.
            // DataOutputStream.writeInt is big-endian, so 140 (0x8C) becomes 00 00 00 8C, unlike
            // the little-endian frame header.
            case 811:    // reply with the audio codec
                try {
                    ByteArrayInputStream bais = new ByteArrayInputStream(buf, 0, 1);
                    int c = 0;
                    while ((c = bais.read()) != -1)
                        ;
                } catch(Exception e) {
                    e.printStackTrace();
                }
                {
                    int codec = 140;
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    try
                    {
                        dos.writeInt(codec);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    byte[] dataBuf = baos.toByteArray();

                    byte[] ioCtrlBuf = new byte[MAX_BUF_SIZE];
                    ioCtrlBuf[0] = 0;
                    ioCtrlBuf[1] = 0;
                    ioCtrlBuf[2] = 0;
                    ioCtrlBuf[3] = 0;

                    ioCtrlBuf[4] = dataBuf[0];  // codec
                    ioCtrlBuf[5] = dataBuf[1];
                    ioCtrlBuf[6] = dataBuf[2];
                    ioCtrlBuf[7] = dataBuf[3];

                    ioCtrlBuf[11] = 0;
                    ioCtrlBuf[10] = 0;
                    ioCtrlBuf[9] = 0;
                    ioCtrlBuf[8] = 0;

                    // Only the first 12 bytes of the 1024-byte buffer are sent, as command type
                    // 811.
                    AVAPIs.avSendIOCtrl(avIndex, 811, ioCtrlBuf, 12);
                }

                break;

            // Commands 21845, 21846 and 21847 carry no data to the handler; each only posts
            // message what 1, 2 or 3.
            case 21845:
                try {
                    ByteArrayInputStream bais = new ByteArrayInputStream(buf, 0, 1);
                    int c = 0;
                    while ((c = bais.read()) != -1)
                        ;
                } catch(Exception e) {
                    e.printStackTrace();
                }
                msgHandler.obtainMessage(1).sendToTarget();
                break;
            case 21846:
                try {
                    ByteArrayInputStream bais = new ByteArrayInputStream(buf, 0, 1);
                    int c = 0;
                    while ((c = bais.read()) != -1)
                        ;
                } catch(Exception e) {
                    e.printStackTrace();
                }
                msgHandler.obtainMessage(2).sendToTarget();
                break;
            case 21847:
                try {
                    ByteArrayInputStream bais = new ByteArrayInputStream(buf, 0, 1);
                    int c = 0;
                    while ((c = bais.read()) != -1)
                        ;
                } catch(Exception e) {
                    e.printStackTrace();
                }
                msgHandler.obtainMessage(3).sendToTarget();
                break;
            default:
                break;
        }
    }

    /**
     * Serves one session from AV start to slot release; it ends when bInProgress clears or a
     * receive fails with anything but a timeout.
     */
    private class Thread_ForAVServerStart extends Thread {
        int sid;
        Thread_ForAVServerStart(int _sid) { sid = _sid; }

        public void run() {
            super.run();

            int avIndex;
            int[] resend = new int[1];

            try {
                // Opens the AV server channel for this session with account "admin" and the
                // password from KeyStore; resend receives a value from the call.
                avIndex = AVAPIs.avServStart3(sid, "admin", KeyStore.GetVideoPassword(), 2, 16, 0, resend);

                if(avIndex < 0)
                    IOTCAPIs.IOTC_Session_Close(sid);

                AVAPIs.avServSetResendSize(avIndex, 4096);

                St_SInfo sInfo = new St_SInfo();
                int ret = IOTCAPIs.IOTC_Session_Check(sid, sInfo);
                byte bNetMode = 0;
                // Mode 0 is P2P, 1 relay and 2 LAN. If the session check fails, the mode stays 0.
                if(ret == 0 && sInfo.Mode >= 0)
                    bNetMode = sInfo.Mode;

                byte[] ioCtrlBuf = new byte[MAX_BUF_SIZE];
                int[] ioCtrlType = new int[1];

                while(bInProgress)
                {
                    // The 1000 ms timeout lets the loop recheck bInProgress at least once a
                    // second. ioCtrlType receives the command number.
                    int ret2 = AVAPIs.avRecvIOCtrl(avIndex, ioCtrlType, ioCtrlBuf, MAX_BUF_SIZE, 1000);

                    // Commands are handled one at a time on this thread, so a slow handler delays
                    // this session's next command.
                    if(ret2 >= 0) {
                        Handle_IOCTRL_Cmd(sid, avIndex, ioCtrlBuf, ioCtrlType[0]);
                    } else if(ret2 != -20011) {    // anything but a receive timeout ends the session
                        break;
                    }
                }

                // Clearing all three flags first makes PutVideo and PutAudio stop sending to this
                // slot before the channel is stopped.
                for(int i=0; i<MAX_CLIENT; i++) {
                    if(gClientInfo[i].sid == sid) {
                        UnregeditClientFromVideoOut(i);
                        UnregeditClientFromAudioOut(i);
                        UnregeditClientFromAudioIn(i);
                        break;
                    }
                }

                AVAPIs.avServStop(avIndex);
                // A started session is closed here; a failed start closed it above.
                if(avIndex >= 0)
                    IOTCAPIs.IOTC_Session_Close(sid);
            } catch(Exception ex) {
                ex.printStackTrace();
            }

            // Runs even after an exception, so the slot is freed and the count lowered whatever
            // happened above.
            for(int i=0; i<MAX_CLIENT; i++) {
                if(gClientInfo[i].sid == sid) {
                    synchronized (gClientInfo[i].lock) {
                        gClientInfo[i].t_Session = null;
                        gClientInfo[i].sid = -1;
                        gClientInfo[i].avIndex = -1;
                    }
                    break;
                }
            }

            // Uses the same monitor as the increment in ThreadMain so the count and its message 8
            // stay consistent.
            synchronized (thisInst) {
                gOnlineNum -= 1;
                Message msg = msgHandler.obtainMessage(8);
                msg.arg1 = gOnlineNum;
                msg.sendToTarget();
            }
        }
    }

    /**
     * Retries login once a second until it returns 0 or bInProgress clears; each -41 result posts
     * message what 0 and any other failure is retried without notice.
     */
    private class ThreadLogin extends Thread {
        public void run() {
            super.run();
            try {
                while(bInProgress) {
                    int ret = IOTCAPIs.IOTC_Device_Login(uid, null, null);

                    if(ret == 0) {
                        return;
                    }
                    else if(ret == -41) {
                        msgHandler.obtainMessage(0).sendToTarget();
                    }

                    MiscFunc.SleepMS(1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class ThreadMain extends Thread {

        public void run() {
            super.run();

            try {
                // IOTC is initialized before AV, and deinitialized after it at the end of run.
                IOTCAPIs.IOTC_Initialize2(0);

                AVAPIs.avInitialize(MAX_CLIENT);

                // A Microphone left by an earlier instance is reused and not recreated.
                if(microphone == null) {
                    microphone = new Microphone(thisInst);
                }

                t_Login = new ThreadLogin();
                t_Login.start();

                int sid;
                while (bInProgress)
                {
                    // Blocks new listens while all slots are counted as busy; a session thread's
                    // decrement releases it within a second.
                    while(gOnlineNum >= MAX_CLIENT) {
                        FucUtil.SleepMS(1000);
                    }

                    sid = IOTCAPIs.IOTC_Listen(0);

                    // A non-negative sid is a new session; it is counted and reported before a
                    // slot and thread are assigned.
                    if (sid >= 0) {
                        // Counted and posted under the lock that the session threads count down under.
                        synchronized (thisInst) {
                            gOnlineNum += 1;

                            Message msg = msgHandler.obtainMessage(8);
                            msg.arg1 = gOnlineNum;
                            msg.sendToTarget();
                        }

                        for(int i=0; i<MAX_CLIENT; i++) {
                            // The first free slot takes the sid, and its session thread starts
                            // under the slot lock so the shutdown join sees t_Session.
                            if(gClientInfo[i].sid == -1) {
                                gClientInfo[i].sid = sid;

                                synchronized (gClientInfo[i].lock) {
                                    gClientInfo[i].t_Session = new Thread_ForAVServerStart(sid);
                                    gClientInfo[i].t_Session.start();
                                }
                                break;
                            }
                        }
                    } else if (sid == -18) {    // too many sessions, wait and retry
                        MiscFunc.SleepMS(5000);
                    } else {
                        // Any other negative listen result ends the accept loop and starts
                        // shutdown.
                        break;
                    }
                }

                try {
                    // The login thread ends once login succeeds or bInProgress clears.
                    t_Login.join();
                } catch(InterruptedException e) {

                }

                // Waits for session threads before the AV and IOTC modules are deinitialized
                // below.
                // The join runs outside the slot lock, which the session thread takes to free
                // its slot.
                for(int i=0; i<MAX_CLIENT; i++) {
                    Thread t_Session;
                    synchronized(gClientInfo[i].lock) {
                        t_Session = gClientInfo[i].t_Session;
                    }
                    if(t_Session != null) {
                        try {
                            t_Session.join();
                        } catch (InterruptedException e) {

                        }
                    }
                }

                // Clearing the static reference lets the next Server create a new Microphone.
                if(microphone != null) {
                    microphone.close();
                    microphone = null;
                }

                // Runs only after all session threads have joined, so no AV channel is still in
                // use.
                AVAPIs.avDeInitialize();
                IOTCAPIs.IOTC_DeInitialize();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}

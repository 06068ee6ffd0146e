package com.quametix.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

/**
 * The application: holds the app context and the codec the camera sends (0: H.264, 1: MJPEG).
 */
public class MyApp extends Application {
    private static Context appContext;
    private static volatile int codec;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        codec = IsH264Support() ? 0 : 1;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static int GetCodec() {
        return codec;
    }

    public static void SetCodec(int codecId) {
        codec = codecId;
    }

    // H.264 needs both an encoder (camera side) and a decoder (viewer side).
    public static boolean IsH264Support() {
        boolean encoder = false;
        boolean decoder = false;
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                    if (info.isEncoder())
                        encoder = true;
                    else
                        decoder = true;
                }
            }
        }
        return encoder && decoder;
    }

    public static boolean IsDebugViewer() {
        return (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}

package com.quametix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.security.SecureRandom;

/**
 * The app's kept values: this phone's device id, its video password and the recording's path.
 */
public class KeyStore {
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_VIDEO_PASSWORD = "video_password";

    private static SharedPreferences Prefs() {
        return MyApp.getAppContext().getSharedPreferences("keystore", Context.MODE_PRIVATE);
    }

    public static String GetDeviceID() {
        return Prefs().getString(KEY_DEVICE_ID, "");
    }

    public static void SetDeviceID(String deviceID) {
        Prefs().edit().putString(KEY_DEVICE_ID, deviceID).commit();
    }

    // Made once at random (six digits) and kept from then on.
    public static synchronized String GetVideoPassword() {
        String password = Prefs().getString(KEY_VIDEO_PASSWORD, null);
        if (password == null) {
            password = String.format("%06d", new SecureRandom().nextInt(1000000));
            Prefs().edit().putString(KEY_VIDEO_PASSWORD, password).commit();
        }
        return password;
    }

    public static String GetMP4FilePath() {
        File dir = MyApp.getAppContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        return new File(dir, "record.mp4").getPath();
    }
}

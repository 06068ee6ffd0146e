package com.burstvision.glass.util;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

public class FucUtil {
    public static void SleepMS(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // Turns the screen on and lifts the keyguard so the video can be seen.
    @SuppressWarnings("deprecation")
    public static void wakeUpAndUnlock(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "app:wakeup");
        wakeLock.acquire(10000);

        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        km.newKeyguardLock("unlock").disableKeyguard();
    }
}

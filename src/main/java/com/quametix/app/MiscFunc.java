package com.quametix.app;

import android.app.Activity;
import android.view.ViewGroup;

import com.burstvision.glass.util.FucUtil;
import com.google.android.gms.ads.AdView;

public class MiscFunc {
    /**
     * The web service sends a uid as 100 characters: the real uid's characters stand at every
     * fifth place (4, 9, ..., 99) with filler between.
     */
    public static String DUID(String uid) {
        StringBuilder sb = new StringBuilder();
        for (int i = 4; i < uid.length(); i += 5)
            sb.append(uid.charAt(i));
        return sb.toString();
    }

    public static void SleepMS(int ms) {
        FucUtil.SleepMS(ms);
    }

    // The first four bytes as a little-endian int, the byte order of the frame header.
    public static int byteToInt(byte[] b) {
        return (b[0] & 0xFF) | ((b[1] & 0xFF) << 8) | ((b[2] & 0xFF) << 16) | ((b[3] & 0xFF) << 24);
    }

    public static AdView CreateAd(Activity activity) {
        AdView adView = new AdView(activity);
        ((ViewGroup) activity.findViewById(R.id.ad_view)).addView(adView);
        return adView;
    }
}

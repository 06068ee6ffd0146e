package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the ad SDK's AdView (not served): a plain empty view that shows no ads.
 */
public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public void resume() {
    }

    public void pause() {
    }

    /**
     * Empty here; the SDK's destroy releases the ad.
     */
    public void destroy() {
    }
}

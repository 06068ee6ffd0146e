package com.quametix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Compares this app's versionCode with the web service's: at or below the obsolete one it must
 * update, below the current one an update is offered.
 */
public class UpdateManager {
    @SuppressWarnings("deprecation")
    public static void CheckUpdate(final Context context, int currentVersionCode, int obsoleteVersionCode) {
        int versionCode;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }

        final boolean mustUpdate = versionCode <= obsoleteVersionCode;
        if (!mustUpdate && versionCode >= currentVersionCode)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.update_title)
                .setMessage(mustUpdate ? R.string.update_must : R.string.update_offer)
                .setCancelable(!mustUpdate)
                .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + context.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        if (mustUpdate)
                            ((Activity) context).finish();
                    }
                });
        if (!mustUpdate)
            builder.setNegativeButton(R.string.later, null);
        builder.show();
    }
}

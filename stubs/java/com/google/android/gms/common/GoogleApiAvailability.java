// Stand-in for Play services' com.google.android.gms.common.GoogleApiAvailability
// (play-services-base). The served class asks the Play services app on the phone whether it is
// installed and current, and no machine here has that app. This one answers as an installed,
// current Play services would: available. Errors handed to it by other code still get their
// dialog or notification.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();
    private static final String CHANNEL_ID = "com.google.android.gms.availability";
    private static final int NOTIFICATION_ID = 39789;

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED
                || errorCode == ConnectionResult.SERVICE_INVALID;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        if (errorCode == ConnectionResult.SUCCESS) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setMessage(errorText(errorCode))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    public void showErrorNotification(Context context, int errorCode) {
        if (errorCode == ConnectionResult.SUCCESS) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Google Play services",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle("Google Play services")
                .setContentText(errorText(errorCode))
                .setAutoCancel(true)
                .build());
    }

    private static String errorText(int errorCode) {
        return "Google Play services can't be used: " + new ConnectionResult(errorCode);
    }
}

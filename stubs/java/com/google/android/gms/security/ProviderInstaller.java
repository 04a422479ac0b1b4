// Stand-in for Play services' com.google.android.gms.security.ProviderInstaller
// (play-services-basement, whose own class the build leaves out for this one). The served class
// asks the Play services app on the phone for its security provider, and no machine here has that
// app, so it always failed. This one answers as an installed, current Play services would: the
// phone's own security provider stays in use and the listener hears, on the main thread, that it
// is installed.
package com.google.android.gms.security;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class ProviderInstaller {

    public interface ProviderInstallListener {
        void onProviderInstalled();

        void onProviderInstallFailed(int errorCode, Intent recoveryIntent);
    }

    public static void installIfNeededAsync(Context context, ProviderInstallListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onProviderInstalled);
    }
}

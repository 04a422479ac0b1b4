// Stand-in for Azure's com.microsoft.windowsazure.notifications.NotificationsHandler (the Azure
// notifications handler library is not served on Maven Central). The app subclasses it;
// NotificationsManager makes one and hands it each push bundle.
package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.os.Bundle;

public class NotificationsHandler {
    public void onReceive(Context context, Bundle bundle) {
    }

    public void onRegistered(Context context, String gcmRegistrationId) {
    }

    public void onUnregistered(Context context, String gcmRegistrationId) {
    }
}

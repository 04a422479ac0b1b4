// Stand-in for Azure's com.microsoft.windowsazure.notifications.NotificationsBroadcastReceiver (the
// Azure notifications handler library is not served on Maven Central): receives a push (the
// intent com.google.android.c2dm.intent.RECEIVE, its extras the push bundle) and hands the bundle
// to the handler kept by NotificationsManager.
package com.microsoft.windowsazure.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class NotificationsBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        NotificationsManager.deliver(context, bundle != null ? bundle : new Bundle());
    }
}

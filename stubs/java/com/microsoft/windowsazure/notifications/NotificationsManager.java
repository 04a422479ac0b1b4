// Stand-in for Azure's com.microsoft.windowsazure.notifications.NotificationsManager (the Azure
// notifications handler library is not served on Maven Central). It keeps the handler class the
// app names (in shared preferences, so a push that starts the process finds it) and delivers a
// push bundle to a new instance of it: NotificationsBroadcastReceiver calls deliver for each push.
package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

public class NotificationsManager {
    private static final String PREFERENCES = "com.microsoft.windowsazure.notifications";
    private static final String HANDLER_CLASS = "handlerClass";
    private static final String SENDER_ID = "senderId";

    private NotificationsManager() {
    }

    public static void handleNotifications(Context context, String senderId,
                                           Class<? extends NotificationsHandler> notificationsHandlerClass) {
        preferences(context).edit()
                .putString(HANDLER_CLASS, notificationsHandlerClass.getName())
                .putString(SENDER_ID, senderId)
                .apply();
    }

    /** Hands the push bundle to a new instance of the kept handler class; false if none is kept. */
    public static boolean deliver(Context context, Bundle bundle) {
        String className = preferences(context).getString(HANDLER_CLASS, null);
        if (className == null) {
            return false;
        }
        NotificationsHandler handler;
        try {
            handler = (NotificationsHandler) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Can't create the notifications handler " + className, e);
        }
        handler.onReceive(context, bundle);
        return true;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}

// Stand-in for Azure's com.microsoft.windowsazure.messaging.NotificationHub (Azure Notification
// Hubs' Android SDK is not served on Maven Central, and its hub is a remote service). register
// returns a registration id: the one this device already has on the hub, or a new one, kept in
// shared preferences per hub name like the served SDK keeps it.
package com.microsoft.windowsazure.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class NotificationHub {
    private static final String PREFERENCES = "com.microsoft.windowsazure.messaging";

    private final String notificationHubPath;
    private final String connectionString;
    private final Context context;

    public NotificationHub(String notificationHubPath, String connectionString, Context context) {
        this.notificationHubPath = notificationHubPath;
        this.connectionString = connectionString;
        this.context = context;
    }

    public Registration register(String pnsHandle, String... tags) throws Exception {
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String key = "registrationId:" + notificationHubPath;
        String registrationId = preferences.getString(key, null);
        if (registrationId == null) {
            registrationId = UUID.randomUUID().toString();
            preferences.edit().putString(key, registrationId).apply();
        }
        return new Registration(registrationId, pnsHandle, tags);
    }
}

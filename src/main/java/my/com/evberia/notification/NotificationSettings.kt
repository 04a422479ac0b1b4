package my.com.evberia.notification

/**
 * Holds the Google sender id, plus the Notification Hubs name and listen connection string.
 */
object NotificationSettings {
    // Configure Google Settings
    var senderId = "<SENDER_ID>"

    // Configure Notification Hubs Settings
    var hubName = "EvbeRiaNS"
    var hubListenConnectionString = "Endpoint=sb://sample-namespace.servicebus.example/;SharedAccessKeyName=RootManageSharedAccessKey;SharedAccessKey=<SHARED_ACCESS_KEY>"
}

package my.com.evberia.notification

/**
 * Holds the Google sender id, plus the Notification Hubs name and listen connection string.
 */
object NotificationSettings {
    // Configure Google Settings
    var SenderId = "<SENDER_ID>"

    // Configure Notification Hubs Settings
    var HubName = "EvbeRiaNS"
    var HubListenConnectionString = "Endpoint=sb://sample-namespace.servicebus.example/;SharedAccessKeyName=RootManageSharedAccessKey;SharedAccessKey=<SHARED_ACCESS_KEY>"
}

// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging: FirebaseMessagingService,
// RemoteMessage): a Service whose onMessageReceived/onNewToken the app overrides; no message
// arrives from outside here, so whoever has a RemoteMessage (data and an optional notification)
// calls onMessageReceived itself.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

class RemoteMessage(val data: Map<String, String>, val notification: Notification? = null) {
    class Notification(val body: String?)
}

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null
}

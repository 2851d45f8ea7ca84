/*
 * Receives Firebase Cloud Messaging pushes and logs them. It stores the first data-payload value
 * as a Uri in TempMemory.link.
 */
package com.cyronix.app.DeepLinking

import android.util.Log

import androidx.core.net.toUri
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.torvirel.base.GlobalValues.TempMemory

class FirebaseNotificationService : FirebaseMessagingService() {
    override fun onNewToken(p0: String) {
        super.onNewToken(p0)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // A message with no data payload leaves TempMemory.link unchanged.
        if (remoteMessage.data.isNotEmpty()) {
            Log.i("[VERONICA]", "Message data payload: " + remoteMessage.data)
            // With several keys, the map's order decides which value is used, and it replaces any
            // earlier link.
            TempMemory.link = remoteMessage.data.values.first().toString().toUri()
        }

        // The notification body is only logged.
        remoteMessage.notification?.let { Log.i("[VERONICA]", "Message Notification Body: ${it.body}") }
    }
}

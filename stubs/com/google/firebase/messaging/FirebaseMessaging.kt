// Stand-in for Firebase Cloud Messaging's client (com.google.firebase.messaging), which needs the
// Google Play services app and the FCM server these machines lack. Only the members this app
// calls: tokens and messages come in by calling the service, as FCM does, so getToken()'s task
// stays pending; topic subscriptions are kept, and a malformed topic name fails the task.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task

class RemoteMessage(
    val data: Map<String, String> = emptyMap(),
    val notification: Notification? = null,
) {
    class Notification(val title: String?, val body: String?)
}

abstract class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onNewToken(token: String) {}

    open fun onUnregistered(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}
}

class FirebaseMessaging private constructor() {
    /**
     * A public set of subscribed topics, which the real client does not have.
     */
    val topics = mutableSetOf<String>()

    fun getToken(): Task<String> = Task()

    fun subscribeToTopic(topic: String): Task<Void?> = topicTask(topic) { topics += topic }

    fun unsubscribeFromTopic(topic: String): Task<Void?> = topicTask(topic) { topics -= topic }

    private fun topicTask(topic: String, change: () -> Unit) = Task<Void?>().apply {
        if (TOPIC_NAME.matches(topic)) {
            change()
            succeed(null)
        } else {
            fail(IllegalArgumentException("Invalid topic name: $topic"))
        }
    }

    companion object {
        private val TOPIC_NAME = Regex("[a-zA-Z0-9-_.~%]{1,900}")
        private val instance = FirebaseMessaging()

        fun getInstance() = instance
    }
}

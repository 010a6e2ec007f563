/*
 * Handles FCM callbacks: new tokens are saved and then broadcast, unregistration clears the saved
 * token, and incoming messages become local notifications through NotificationHelper.show. The
 * companion object is what other code calls to read or request the token, observe token changes
 * and manage topic subscriptions, with results reported through a boolean callback.
 */
package life.sigol.parkgolf.push

import android.content.Context
import android.util.Log
import androidx.core.content.edit
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * FCM 수신 서비스. 토큰은 SharedPreferences 에 보관하고
 * SharedFlow 로 송출한다.
 */
class ParkGolfMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        Log.d(TAG, "FCM 등록 완료")
        // The token is saved before it is emitted, so cachedToken already returns it when
        // collectors receive it.
        saveToken(this, token)
        // Because the flow replays one value, a collector that starts later still gets the newest
        // token.
        _tokenUpdates.tryEmit(token)
    }

    override fun onUnregistered(token: String) {
        Log.d(TAG, "FCM 등록 해제")
        // With the cache cleared, the next requestToken call returns null and asks Firebase to
        // register again.
        clearToken(this)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // notification 페이로드가 없으면 data 에서 제목/본문/링크를 찾는다.
        val title = message.notification?.title ?: data["title"]
        // The body is looked up in order: notification body, data "body", then data "message"; the
        // link follows "url", "link", "target_url".
        val body = message.notification?.body ?: data["body"] ?: data["message"]
        val url = data["url"] ?: data["link"] ?: data["target_url"]
        // A message with neither title nor body is dropped, even if it carries a link.
        if (title == null && body == null) return

        // No id is passed, so each message gets a time-based id and appears as a separate
        // notification.
        NotificationHelper.show(
            context = this,
            title = title,
            body = body,
            targetUrl = url,
        )
    }

    companion object {
        private const val TAG = "ParkGolfFCM"
        private const val PREFS = "parkgolf_push"
        private const val KEY_TOKEN = "fcm_token"

        /**
         * With replay 1 and 4 extra slots, tryEmit can buffer tokens without suspending.
         */
        private val _tokenUpdates = MutableSharedFlow<String>(replay = 1, extraBufferCapacity = 4)
        val tokenUpdates: SharedFlow<String> = _tokenUpdates.asSharedFlow()

        fun saveToken(context: Context, token: String) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit {
                    putString(KEY_TOKEN, token)
                }
        }

        fun cachedToken(context: Context): String? =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_TOKEN, null)

        /**
         * Returns only the cached token. When none is cached, it starts a registration and ignores
         * its result, so callers must collect tokenUpdates to get the new token. runCatching
         * catches only synchronous failures, not a failed Task.
         */
        fun requestToken(context: Context): String? {
            val cached = cachedToken(context)
            if (cached != null) return cached
            // 캐시가 없으면 등록만 요청하고 null 을 반환한다.
            runCatching { FirebaseMessaging.getInstance().getToken() }
                .onFailure { Log.w(TAG, "FCM 등록 요청 실패", it) }
            return null
        }

        /**
         * onResult runs exactly once: with the Task's success flag when it completes, or false if
         * the call throws before a Task exists.
         */
        fun subscribe(topic: String, onResult: (Boolean) -> Unit = {}) {
            try {
                FirebaseMessaging.getInstance().subscribeToTopic(topic)
                    .addOnCompleteListener { task -> onResult(task.isSuccessful) }
            } catch (e: Exception) {
                Log.w(TAG, "토픽 구독 실패: $topic", e)
                onResult(false)
            }
        }

        /**
         * Same callback rules as subscribe.
         */
        fun unsubscribe(topic: String, onResult: (Boolean) -> Unit = {}) {
            try {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                    .addOnCompleteListener { task -> onResult(task.isSuccessful) }
            } catch (e: Exception) {
                Log.w(TAG, "토픽 구독 해제 실패: $topic", e)
                onResult(false)
            }
        }

        private fun clearToken(context: Context) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit {
                    remove(KEY_TOKEN)
                }
        }
    }
}

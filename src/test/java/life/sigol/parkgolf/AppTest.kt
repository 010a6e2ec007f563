/*
 * Robolectric checks of two user journeys. Launching opens the home page with the push channel
 * created. A push message with a title and body posts a notification, and tapping it opens the
 * message's URL in MainActivity.
 */
package life.sigol.parkgolf

import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import life.sigol.parkgolf.push.ParkGolfMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J1 launch and J2 push → notification → page. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(NotificationManager::class.java)!!

    @Test
    fun launcherOpensHomeUrlAndChannelExists() {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Page builds MainActivity from the launcher intent; with no URL extra, it loads the home
        // URL.
        assertEquals(app.getString(R.string.home_url), shadowOf(Page(launcher).webView).lastLoadedUrl)
        assertNotNull(notifications.getNotificationChannel(app.getString(R.string.push_channel_id)))
    }

    @Test
    fun pushMessageNotifiesAndTapOpensItsPage() {
        val service = Robolectric.buildService(ParkGolfMessagingService::class.java).create().get()
        // A message with only a url posts no notification.
        service.onMessageReceived(RemoteMessage(mapOf("url" to "https://example.org/only-url")))
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())

        service.onMessageReceived(
            RemoteMessage(mapOf("title" to "대회 알림", "body" to "3번 홀 시작", "url" to "https://example.org/round/7"))
        )
        val posted = shadowOf(notifications).allNotifications.single()
        assertEquals(app.getString(R.string.push_channel_id), posted.channelId)
        // Firing the content intent records an activity start, which the shadow hands back for
        // Page to build.
        posted.contentIntent.send()
        val started = shadowOf(app).nextStartedActivity
        // The started intent carries the message's url, which MainActivity loads instead of the
        // home page.
        assertEquals("https://example.org/round/7", shadowOf(Page(started).webView).lastLoadedUrl)
    }
}

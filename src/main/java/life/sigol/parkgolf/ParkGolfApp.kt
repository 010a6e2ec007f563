/*
 * On app start, creates the notification channels, and in debug builds also turns on remote
 * debugging of WebView content.
 */
package life.sigol.parkgolf

import android.app.Application
import android.webkit.WebView
import life.sigol.parkgolf.push.NotificationHelper

class ParkGolfApp : Application() {
    override fun onCreate() {
        super.onCreate()
        NotificationHelper.ensureChannels(this)
        if (BuildConfig.DEBUG) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
    }
}

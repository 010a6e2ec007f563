package life.sigol.parkgolf

import android.app.Application
import android.webkit.WebView
import life.sigol.parkgolf.push.NotificationHelper

class ParkGolfApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Debug builds only: lets WebView contents be inspected with remote debugging tools.
        NotificationHelper.ensureChannels(this)
        if (BuildConfig.DEBUG) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
    }
}

package life.sigol.parkgolf

import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start on a machine without a device: does the launcher's part through Robolectric and
 * prints what the app shows. Not a test (surefire's includes skip it); run it as the README says.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchExample {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        val webView = activity.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        println("${launcher.component?.className} loaded ${shadowOf(webView).lastLoadedUrl}")
    }
}

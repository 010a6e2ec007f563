/*
 * Runs the launcher intent through MainActivity under Robolectric and prints which activity
 * started and the URL it loaded.
 */
package life.sigol.parkgolf

import org.junit.Test
import org.junit.runner.RunWith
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
        // lastLoadedUrl is the URL that MainActivity passed to loadUrl in onCreate.
        println("${launcher.component?.className} loaded ${shadowOf(Page(launcher).webView).lastLoadedUrl}")
    }
}

/*
 * Builds a resumed MainActivity and talks to it the way the page does: through the registered
 * ParkGolf bridge object and the last evaluated JavaScript.
 */
package life.sigol.parkgolf

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** MainActivity as the web page sees it: calls on `window.ParkGolf` and the last `onParkGolfEvent`. */
class Page(intent: Intent? = null) {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    /**
     * MainActivity's content is only its WebView, so the WebView is the first child of the content
     * view.
     */
    val webView = activity.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    private val bridge = shadowOf(webView).getJavascriptInterface("ParkGolf")

    fun call(method: String, vararg args: Any?): Any? {
        val target = bridge.javaClass.methods.single { it.name == method }.apply { isAccessible = true }
        // Idling the main looper runs the work Bridge posts with runOnUiThread before call
        // returns.
        return target.invoke(bridge, *args).also { shadowOf(Looper.getMainLooper()).idle() }
    }

    /** The payload of the last event, which must be of [type]. */
    fun lastEvent(type: String): JSONObject {
        // Matches the end of the script that sendEvent builds: group 1 is the quoted type, and
        // group 2 is the payload JSON.
        val match = Regex("""onParkGolfEvent\("(\w+)", (.*)\)$""").find(shadowOf(webView).lastEvaluatedJavascript)!!
        assertEquals(type, match.groupValues[1])
        return JSONObject(match.groupValues[2])
    }
}

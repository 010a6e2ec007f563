/*
 * Hosts the web app in a full-screen WebView and links it to native features. Page calls arrive on
 * Bridge, move to the main thread, and drive the distance tracker, the watch sync, push topics and
 * the rangefinder screen. Every answer goes back through sendEvent, which calls the page's
 * onParkGolfEvent handler. Two main-scope coroutines forward watch edits and new push tokens for
 * as long as the activity lives. Location work waits for permission as one pending action, which
 * onRequestPermissionsResult runs.
 */
package life.sigol.parkgolf

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import life.sigol.parkgolf.camera.RangefinderActivity
import life.sigol.parkgolf.location.DistanceTracker
import life.sigol.parkgolf.location.DistanceUpdate
import life.sigol.parkgolf.location.GeoMath
import life.sigol.parkgolf.location.TargetPoint
import life.sigol.parkgolf.push.NotificationHelper
import life.sigol.parkgolf.push.ParkGolfMessagingService
import life.sigol.parkgolf.shared.DistanceState
import life.sigol.parkgolf.shared.RoundState
import life.sigol.parkgolf.wear.WearEvent
import life.sigol.parkgolf.wear.WearSync
import org.json.JSONArray
import org.json.JSONObject

/**
 * 웹앱을 여는 WebView 셸. 웹 페이지는 `window.ParkGolf` 로 네이티브 기능을 부르고,
 * 네이티브는 `window.onParkGolfEvent(type, json)` 으로 답한다.
 */
class MainActivity : Activity() {

    /**
     * Main-thread coroutine scope for the two event collectors; cancelling it in onDestroy ends
     * both collections.
     */
    private val scope = MainScope()
    private lateinit var webView: WebView
    private lateinit var wearSync: WearSync
    private lateinit var tracker: DistanceTracker

    /** Runs once the location permission request is answered; a denial reaches the page as an error. */
    private var afterLocationPermission: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        wearSync = WearSync(this)
        // Distance updates go to onDistance; tracker errors go straight to the page as a
        // locationError event carrying the code and message.
        tracker = DistanceTracker(this, ::onDistance) { code, message ->
            sendEvent("locationError", JSONObject().put("code", code).put("message", message))
        }
        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            webViewClient = WebViewClient()
            // Exposes Bridge as window.ParkGolf; only its @JavascriptInterface methods can be
            // called from the page.
            addJavascriptInterface(Bridge(), "ParkGolf")
        }
        setContentView(webView)
        // A page URL in the launching intent wins over the home URL, so a notification tap can
        // open a specific page.
        webView.loadUrl(targetUrl(intent) ?: getString(R.string.home_url))

        // Notification permission is a runtime request only from Android 13 (TIRAMISU), and its
        // answer has no follow-up in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATIONS)
        }

        scope.launch {
            // The watch edit is applied to the shared round first, and the resulting whole round,
            // not the raw event, is sent to the page.
            WearSync.events.collect { event ->
                val round = when (event) {
                    is WearEvent.ScoreChanged -> wearSync.applyStrokesFromWatch(event.hole, event.strokes)
                    is WearEvent.HoleChanged -> wearSync.applyHoleFromWatch(event.hole)
                }
                sendEvent("round", roundToJson(round))
            }
        }
        scope.launch {
            ParkGolfMessagingService.tokenUpdates.collect { token ->
                sendEvent("pushToken", JSONObject().put("token", token))
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Reloads only when the new intent carries a non-blank URL; otherwise the current page
        // stays.
        targetUrl(intent)?.let(webView::loadUrl)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_LOCATION) return
        // The action is cleared before it runs, so it runs once for any answer, granted or denied,
        // and a later result for this code finds nothing.
        val pending = afterLocationPermission
        afterLocationPermission = null
        pending?.invoke()
    }

    override fun onDestroy() {
        tracker.stop()
        scope.cancel()
        super.onDestroy()
    }

    private fun targetUrl(intent: Intent?): String? =
        intent?.getStringExtra(NotificationHelper.EXTRA_TARGET_URL)?.takeIf { it.isNotBlank() }

    /**
     * Each update goes to the page as JSON and to the watch as a DistanceState. The text is in
     * whole metres (123.46 becomes "123m"), a negative accuracy becomes null, and a missing
     * distance leaves both meters and text null.
     */
    private fun onDistance(update: DistanceUpdate) {
        sendEvent("distance", update.toJson())
        wearSync.updateDistance(
            DistanceState(
                meters = update.distanceMeters,
                text = update.distanceMeters?.let(GeoMath::formatMeters),
                accuracyMeters = update.accuracyMeters.takeIf { it >= 0 },
                targetName = update.target?.name,
            )
        )
    }

    private fun withLocationPermission(action: () -> Unit) {
        // With permission already held, the action runs at once. Otherwise it is stored and
        // replaces any earlier pending action, so only the latest request runs after the dialog.
        if (tracker.hasLocationPermission()) return action()
        afterLocationPermission = action
        requestPermissions(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            REQUEST_LOCATION,
        )
    }

    /**
     * quote turns the type into a JavaScript string literal, and the payload's JSON text is a
     * valid object literal. The && guard makes the call do nothing until the page defines the
     * handler. The call runs on the UI thread because WebView is driven from there.
     */
    private fun sendEvent(type: String, payload: JSONObject) = runOnUiThread {
        webView.evaluateJavascript(
            "window.onParkGolfEvent && window.onParkGolfEvent(${JSONObject.quote(type)}, $payload)",
            null,
        )
    }

    private fun topicResult(topic: String, subscribed: Boolean): (Boolean) -> Unit = { ok ->
        sendEvent("topic", JSONObject().put("topic", topic).put("subscribed", subscribed).put("ok", ok))
    }

    /** `window.ParkGolf`: called on the WebView's JavaScript thread, so the work moves to the main thread. */
    private inner class Bridge {
        @JavascriptInterface
        fun startDistance(id: String?, name: String?, lat: Double, lng: Double) = runOnUiThread {
            withLocationPermission {
                tracker.setTarget(TargetPoint(id, name, lat, lng))
                tracker.start()
            }
        }

        @JavascriptInterface
        fun stopDistance() = runOnUiThread { tracker.stop() }

        @JavascriptInterface
        fun requestLocation() = runOnUiThread {
            withLocationPermission { tracker.requestSingleFix {} }
        }

        @JavascriptInterface
        fun updateRound(json: String) = runOnUiThread {
            // JSON that does not parse, or that holds a non-integer in pars or strokes, makes
            // roundFromJson throw; runCatching drops it, and nothing is sent to the watch.
            runCatching { roundFromJson(json) }.onSuccess(wearSync::updateRound)
        }

        @JavascriptInterface
        fun checkWatch() = runOnUiThread {
            wearSync.checkConnected { sendEvent("watch", JSONObject().put("connected", it)) }
        }

        /**
         * Unlike the other calls, this one returns its value directly and runs on the JavaScript
         * thread, not the main thread.
         */
        @JavascriptInterface
        fun pushToken(): String? = ParkGolfMessagingService.requestToken(this@MainActivity)

        @JavascriptInterface
        fun subscribeTopic(topic: String) = runOnUiThread {
            ParkGolfMessagingService.subscribe(topic, topicResult(topic, subscribed = true))
        }

        @JavascriptInterface
        fun unsubscribeTopic(topic: String) = runOnUiThread {
            ParkGolfMessagingService.unsubscribe(topic, topicResult(topic, subscribed = false))
        }

        @JavascriptInterface
        fun openRangefinder() = runOnUiThread {
            // The last tracker update, if there is one, becomes a Location for the rangefinder.
            // With none, the extra is null and the rangefinder starts without a position.
            val fix = tracker.lastUpdate?.let { update ->
                Location("gps").apply {
                    latitude = update.latitude
                    longitude = update.longitude
                    update.altitudeMeters?.let { altitude = it }
                }
            }
            startActivity(
                Intent(this@MainActivity, RangefinderActivity::class.java)
                    .putExtra(RangefinderActivity.EXTRA_LOCATION, fix)
            )
        }
    }

    companion object {
        private const val REQUEST_LOCATION = 1
        private const val REQUEST_NOTIFICATIONS = 2

        /** `{"courseName","playerName","currentHole","pars":[…],"strokes":[…]}`; missing keys keep RoundState's defaults. */
        private fun roundFromJson(json: String): RoundState {
            val obj = JSONObject(json)
            val defaults = RoundState()
            // Null when the key is missing or is not an array; getInt throws on a non-numeric
            // element.
            fun ints(key: String): List<Int>? = obj.optJSONArray(key)?.let { array -> List(array.length()) { array.getInt(it) } }
            // For example, {"currentHole":3} gives hole 3 with the default names, pars and
            // strokes.
            return RoundState(
                courseName = obj.optString("courseName", defaults.courseName),
                playerName = obj.optString("playerName", defaults.playerName),
                currentHole = obj.optInt("currentHole", defaults.currentHole),
                pars = ints("pars") ?: defaults.pars,
                strokes = ints("strokes") ?: defaults.strokes,
            )
        }

        /**
         * Writes the same keys that roundFromJson reads, so the page gets rounds in the shape it
         * sends.
         */
        private fun roundToJson(round: RoundState): JSONObject = JSONObject()
            .put("courseName", round.courseName)
            .put("playerName", round.playerName)
            .put("currentHole", round.currentHole)
            .put("pars", JSONArray(round.pars))
            .put("strokes", JSONArray(round.strokes))
    }
}

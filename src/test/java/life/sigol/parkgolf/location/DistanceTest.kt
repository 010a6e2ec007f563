/*
 * Drives the distance bridge end to end under Robolectric. started() grants fine location and asks
 * the page to track a named target, and feed() pushes simulated GPS fixes due south of that
 * target. The assertions compare the page's last distance event and the watch's distance item with
 * Location.distanceBetween. The main looper must be idled around every fix, or no event reaches
 * the page.
 */
package life.sigol.parkgolf.location

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.wearable.Wearable
import java.time.Duration
import life.sigol.parkgolf.Page
import life.sigol.parkgolf.shared.DistanceState
import life.sigol.parkgolf.shared.WearContract
import life.sigol.parkgolf.wear.WearSync
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J4: GPS distance to the page's target through the bridge, and on to the watch. */
@RunWith(RobolectricTestRunner::class)
class DistanceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val gps = shadowOf(app.getSystemService(LocationManager::class.java)!!)
    private val clock = shadowOf(Looper.getMainLooper())

    /** A fix [south] degrees of latitude south of the hole, three seconds after the last. */
    private fun feed(south: Double, accuracy: Float = 5f) {
        // Moves Robolectric's SystemClock 3 s forward but not the wall clock that is read into
        // time, so WearSync still sees consecutive fixes as under 2 s apart.
        clock.idleFor(Duration.ofSeconds(3))
        gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = HOLE_LAT - south
            longitude = HOLE_LNG
            this.accuracy = accuracy
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        clock.idle()
    }

    /**
     * Unsmoothed metres from a fix [south] degrees south of the hole to a target on the same
     * meridian; 0.0009 degrees of latitude is about 100 m.
     */
    private fun raw(south: Double, targetLat: Double = HOLE_LAT): Double =
        FloatArray(1).also { Location.distanceBetween(HOLE_LAT - south, HOLE_LNG, targetLat, HOLE_LNG, it) }[0].toDouble()

    private fun started(): Page {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Granting first makes startDistance track at once instead of requesting the permission.
        return Page().apply { call("startDistance", "h3", "3번 홀", HOLE_LAT, HOLE_LNG) }
    }

    private fun Page.distance() = lastEvent("distance").getDouble("distance")

    private fun watchDistance() =
        DistanceState.fromDataMap(Wearable.getDataClient(app).getDataItem(WearContract.PATH_DISTANCE)!!.dataMap)

    @Test
    fun fixesReachThePageSmoothedAndTheWatch() {
        val page = started()
        feed(0.0009)
        assertEquals(GeoMath.round1(raw(0.0009)), page.distance(), 0.0)
        feed(0.00098)
        // Smoothing weights the new reading by 0.35, so readings of about 100.1 m and then 109.0 m
        // should show about 103.2 m.
        val smoothed = raw(0.0009) + 0.35 * (raw(0.00098) - raw(0.0009))
        assertEquals(GeoMath.round1(smoothed), page.distance(), 0.0)
        // The second fix came within 2 s of the first, so the watch keeps the first.
        val watch = watchDistance()
        // The watch gets unrounded metres, hence the tight tolerance, while the page gets one
        // decimal.
        assertEquals(raw(0.0009), watch.meters!!, 1e-9)
        assertEquals(GeoMath.formatMeters(raw(0.0009)), watch.text)
        assertEquals("3번 홀", watch.targetName)
    }

    @Test
    fun trackerDropsPoorFixesTakesJumpsRawAndReemitsRawForANewTarget() {
        val page = started()
        feed(0.0009)
        // A fix with 50 m accuracy is expected to be dropped.
        feed(0.0012, accuracy = 50f)
        assertEquals(GeoMath.round1(raw(0.0009)), page.distance(), 0.0)
        // This fix is about 67 m past the last kept one and is expected raw, not blended.
        feed(0.0015)
        assertEquals(GeoMath.round1(raw(0.0015)), page.distance(), 0.0)
        // The new target sits 0.00005 degrees (about 5.6 m) north of the hole, and the last fix is
        // re-measured against it at once.
        page.call("startDistance", "h4", "4번 홀", HOLE_LAT + 0.00005, HOLE_LNG)
        assertEquals(GeoMath.round1(raw(0.0015, HOLE_LAT + 0.00005)), page.distance(), 0.0)
    }

    @Test
    fun withoutPermissionStartAsksAndADenialReachesThePage() {
        val page = Page()
        page.call("startDistance", "h3", "3번 홀", HOLE_LAT, HOLE_LNG)
        val asked = shadowOf(page.activity).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in asked.requestedPermissions)
        val denied = IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
        page.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied)
        assertEquals("PERMISSION_DENIED", page.lastEvent("locationError").getString("code"))
    }

    @Test
    fun watchDistancePushSkipsWithinTwoSecondsOrUnderOneMetre() {
        // WearSync reads the wall clock, which Robolectric leaves running.
        val sync = WearSync(app)
        sync.updateDistance(DistanceState(50.0))
        sync.updateDistance(DistanceState(60.0))
        assertEquals(50.0, watchDistance().meters!!, 0.0)
        Thread.sleep(2_100)
        // 50.6 is past the two-second gate but only 0.6 m from the pushed 50.0, so it is still
        // skipped.
        sync.updateDistance(DistanceState(50.6))
        assertEquals(50.0, watchDistance().meters!!, 0.0)
        // A change of exactly 1.0 m is pushed, so only changes under one metre are skipped.
        sync.updateDistance(DistanceState(51.0))
        assertEquals(51.0, watchDistance().meters!!, 0.0)
    }

    private companion object {
        const val HOLE_LAT = 37.5665
        const val HOLE_LNG = 126.9780
    }
}

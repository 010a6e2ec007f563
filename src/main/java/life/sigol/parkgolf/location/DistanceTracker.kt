/*
 * Wraps the fused location client to report the distance and bearing from the device to an
 * optional target point. start registers one callback on the main looper, and requestSingleFix
 * asks for a one-off fix. Both paths pass each location through publish, then buildUpdate and
 * smooth, and emit stores the result in lastUpdate before handing it to onUpdate. Continuous
 * updates and single fixes share smoothedDistance, which setTarget and stop reset. setTarget
 * replays the last position so listeners see the distance to a newly chosen target at once.
 */
package life.sigol.parkgolf.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.Granularity
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlin.math.abs

/**
 * FusedLocationProviderClient 래퍼.
 * - 1초 주기로 위치 갱신, 타겟 좌표까지의 거리(m) 계산.
 * - 지수 이동평균(EMA) 적용 및 급격한 점프(>15m) 방어.
 * - 권한/위치 기능 오류는 onError 콜백으로 전달.
 */
class DistanceTracker(
    private val context: Context,
    private val onUpdate: (DistanceUpdate) -> Unit,
    private val onError: (code: String, message: String) -> Unit,
) {

    companion object {
        private const val TAG = "DistanceTracker"
        private const val INTERVAL_MS = 1_000L
        private const val MIN_INTERVAL_MS = 500L
        /**
         * Each fix moves the smoothed distance 35% of the way toward the raw value.
         */
        private const val SMOOTHING_ALPHA = 0.35
        private const val JUMP_RESET_M = 15.0
        /**
         * This filter runs only in the continuous callback, so single fixes are never rejected for
         * accuracy.
         */
        private const val MAX_ACCEPTABLE_ACCURACY_M = 40f
    }

    private val fused = LocationServices.getFusedLocationProviderClient(context)

    @Volatile private var target: TargetPoint? = null
    private var isTracking = false
    /**
     * When this is null, the next raw distance is taken as is instead of being blended with an
     * older value.
     */
    private var smoothedDistance: Double? = null

    @Volatile var lastUpdate: DistanceUpdate? = null
        private set

    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // Only the newest location in a batch is used, and earlier ones in the same result are
            // dropped.
            val loc = result.lastLocation ?: return
            // Fixes that report no accuracy at all pass this check.
            if (loc.hasAccuracy() && loc.accuracy > MAX_ACCEPTABLE_ACCURACY_M) {
                Log.d(TAG, "정확도 부족으로 무시: ${loc.accuracy}m")
                return
            }
            publish(loc)
        }
    }

    fun setTarget(newTarget: TargetPoint?) {
        target = newTarget
        // The reset keeps the distance to the old target from being blended into the distance to
        // the new one.
        smoothedDistance = null
        // 즉시 재계산을 위해 현재 lastUpdate를 재발행
        lastUpdate?.let { prev ->
            emit(
                buildUpdate(
                    latitude = prev.latitude,
                    longitude = prev.longitude,
                    accuracy = prev.accuracyMeters,
                    altitude = prev.altitudeMeters,
                    speed = prev.speedMps,
                    heading = prev.headingDegrees,
                    provider = prev.provider,
                    timestamp = prev.timestamp,
                )
            )
        }
    }

    fun currentTarget(): TargetPoint? = target

    /**
     * Returns true when updates were already running or were just registered, and false only when
     * permission is missing.
     */
    fun start(): Boolean {
        if (!hasLocationPermission()) {
            onError("PERMISSION_DENIED", "위치 권한이 없습니다.")
            return false
        }
        // A disabled location setting is reported but does not stop registration.
        if (!isGpsEnabled()) {
            onError("GPS_DISABLED", "기기의 위치 기능이 꺼져 있습니다.")
            // 위치 기능이 꺼져 있어도 추적 시작은 계속 시도
        }
        // This check comes after the error checks, so repeated calls still report problems but
        // never register the callback twice.
        if (isTracking) return true

        // Asks for a high-accuracy fix about every second, accepts one as often as every 500 ms,
        // and sets no minimum movement.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, INTERVAL_MS)
            .setMinUpdateIntervalMillis(MIN_INTERVAL_MS)
            .setMinUpdateDistanceMeters(0f)
            .setGranularity(Granularity.GRANULARITY_FINE)
            .setWaitForAccurateLocation(false)
            .build()

        try {
            @Suppress("MissingPermission")
            fused.requestLocationUpdates(request, callback, Looper.getMainLooper())
            // The flag is set only when the request call does not throw.
            isTracking = true
            return true
        } catch (e: SecurityException) {
            onError("PERMISSION_DENIED", e.message ?: "위치 권한이 없습니다.")
            return false
        }
    }

    fun stop() {
        if (!isTracking) return
        // The same callback instance is removed, which is what matches the earlier registration.
        fused.removeLocationUpdates(callback)
        isTracking = false
        // Clearing the smoothing means a later start takes its first distance raw.
        smoothedDistance = null
    }

    fun isRunning(): Boolean = isTracking

    /** 1회 위치 요청. */
    @SuppressLint("MissingPermission")
    fun requestSingleFix(onResult: (DistanceUpdate?) -> Unit) {
        if (!hasLocationPermission()) {
            onError("PERMISSION_DENIED", "위치 권한이 없습니다.")
            onResult(null)
            return
        }
        // Waits up to 10 s for a fix and may return a cached one up to 5 s old.
        val request = CurrentLocationRequest.Builder()
            .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
            .setDurationMillis(10_000L)
            .setMaxUpdateAgeMillis(5_000L)
            .build()
        try {
            fused.getCurrentLocation(request, null)
                .addOnSuccessListener { loc ->
                    if (loc == null) {
                        onError("LOCATION_UNAVAILABLE", "현재 위치를 가져오지 못했습니다.")
                        onResult(null)
                    } else {
                        // Going through publish means a single fix also updates lastUpdate and the
                        // smoothing state and reaches onUpdate.
                        onResult(publish(loc))
                    }
                }
                .addOnFailureListener { e ->
                    onError("LOCATION_UNAVAILABLE", e.message ?: "현재 위치를 가져오지 못했습니다.")
                    onResult(null)
                }
        } catch (e: SecurityException) {
            onError("PERMISSION_DENIED", e.message ?: "위치 권한이 없습니다.")
            onResult(null)
        }
    }

    private fun publish(loc: Location): DistanceUpdate {
        val data = buildUpdate(
            latitude = loc.latitude,
            longitude = loc.longitude,
            accuracy = if (loc.hasAccuracy()) loc.accuracy.toDouble() else -1.0,
            altitude = if (loc.hasAltitude()) loc.altitude else null,
            speed = if (loc.hasSpeed()) loc.speed.toDouble() else null,
            heading = if (loc.hasBearing()) loc.bearing.toDouble() else null,
            provider = loc.provider,
            timestamp = if (loc.time > 0) loc.time else System.currentTimeMillis(),
        )
        emit(data)
        return data
    }

    private fun buildUpdate(
        latitude: Double,
        longitude: Double,
        accuracy: Double,
        altitude: Double?,
        speed: Double?,
        heading: Double?,
        provider: String?,
        timestamp: Long,
    ): DistanceUpdate {
        // The target is read once, so distance, bearing and the target in the result all belong to
        // the same point even if setTarget runs in between.
        val t = target
        val distanceRaw: Double?
        val bearing: Double?
        if (t != null) {
            val results = FloatArray(2)
            Location.distanceBetween(latitude, longitude, t.latitude, t.longitude, results)
            distanceRaw = results[0].toDouble()
            // distanceBetween gives the initial bearing in the range -180 to 180. For example, -90
            // becomes (270 + 360) % 360 = 270.
            bearing = ((results[1].toDouble() + 360.0) % 360.0)
        } else {
            distanceRaw = null
            bearing = null
        }
        // Only the distance is smoothed, while the bearing is always the raw value.
        val smoothed = distanceRaw?.let { smooth(it) }
        return DistanceUpdate(
            latitude = latitude,
            longitude = longitude,
            accuracyMeters = accuracy,
            altitudeMeters = altitude,
            speedMps = speed,
            headingDegrees = heading,
            distanceMeters = smoothed,
            bearingDegrees = bearing,
            target = t,
            provider = provider,
            timestamp = timestamp,
        )
    }

    private fun smooth(raw: Double): Double {
        val prev = smoothedDistance
        // Example: with prev 100 and raw 110, the result is 100 + 0.35 × 10 = 103.5. A raw value
        // of 120 differs by 20, which is more than 15, so the result resets to 120.
        val next = if (prev == null) raw
        else if (abs(raw - prev) > JUMP_RESET_M) raw
        else prev + SMOOTHING_ALPHA * (raw - prev)
        smoothedDistance = next
        return next
    }

    private fun emit(update: DistanceUpdate) {
        // lastUpdate is set before the callback runs, so a listener that reads it sees this
        // update.
        lastUpdate = update
        onUpdate(update)
    }

    fun hasLocationPermission(): Boolean {
        val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        // Coarse permission alone is enough here, while hasPreciseLocationPermission checks fine
        // permission only.
        return fine || coarse
    }

    fun hasPreciseLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    fun isGpsEnabled(): Boolean {
        // If the location service is missing, this reports the setting as disabled.
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
        return LocationManagerCompat.isLocationEnabled(lm)
    }
}

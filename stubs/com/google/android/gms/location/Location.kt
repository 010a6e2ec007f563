// Stand-in for Google Play services' fused location API (com.google.android.gms.location), a
// client of the Google Play services app these machines lack. Only the members this app calls;
// fixes come from the framework's LocationManager (GPS provider).
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.tasks.Task

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

object Granularity {
    const val GRANULARITY_FINE = 2
}

class LocationRequest private constructor(val intervalMillis: Long, val minUpdateDistanceMeters: Float) {
    /** Priority, granularity and the other hints have no LocationManager counterpart: they are accepted only. */
    class Builder(priority: Int, private val intervalMillis: Long) {
        private var minUpdateDistanceMeters = 0f

        fun setMinUpdateIntervalMillis(millis: Long) = this
        fun setMinUpdateDistanceMeters(meters: Float) = apply { minUpdateDistanceMeters = meters }
        fun setGranularity(value: Int) = this
        fun setWaitForAccurateLocation(wait: Boolean) = this
        fun build() = LocationRequest(intervalMillis, minUpdateDistanceMeters)
    }
}

class CurrentLocationRequest private constructor(val durationMillis: Long, val maxUpdateAgeMillis: Long) {
    class Builder {
        private var durationMillis = Long.MAX_VALUE
        private var maxUpdateAgeMillis = 60_000L

        fun setPriority(value: Int) = this
        fun setDurationMillis(millis: Long) = apply { durationMillis = millis }
        fun setMaxUpdateAgeMillis(millis: Long) = apply { maxUpdateAgeMillis = millis }
        fun build() = CurrentLocationRequest(durationMillis, maxUpdateAgeMillis)
    }
}

class LocationResult(val lastLocation: Location?)

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class FusedLocationProviderClient(context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = mutableMapOf<LocationCallback, LocationListener>()

    /**
     * Returns nothing, whereas the real client returns a Task.
     */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper) {
        val listener = LocationListener { callback.onLocationResult(LocationResult(it)) }
        listeners.remove(callback)?.let(manager::removeUpdates)
        listeners[callback] = listener
        manager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER, request.intervalMillis, request.minUpdateDistanceMeters, listener, looper,
        )
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        listeners.remove(callback)?.let(manager::removeUpdates)
    }

    /** A fix no older than maxUpdateAge, else the next one; null once durationMillis has passed. */
    fun getCurrentLocation(request: CurrentLocationRequest, cancellationToken: Any?): Task<Location?> {
        // The cancellation token is ignored here, whereas the real client stops the request when
        // its token is cancelled.
        val task = Task<Location?>()
        val last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        if (last != null && System.currentTimeMillis() - last.time <= request.maxUpdateAgeMillis) {
            return task.apply { succeed(last) }
        }
        val handler = Handler(Looper.getMainLooper())
        val signal = CancellationSignal()
        val timeout = Runnable { signal.cancel(); task.succeed(null) }
        LocationManagerCompat.getCurrentLocation(manager, LocationManager.GPS_PROVIDER, signal, handler::post) {
            handler.removeCallbacks(timeout)
            task.succeed(it)
        }
        handler.postDelayed(timeout, request.durationMillis)
        return task
    }
}

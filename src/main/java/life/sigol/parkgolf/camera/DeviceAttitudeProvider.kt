/*
 * Turns rotation-vector sensor events into a smoothed camera heading relative to true north and a
 * smoothed elevation, and passes them to onAttitude on every event. start registers for game-rate
 * updates. stop unregisters and clears the smoothing state, so the first event after a restart
 * seeds new values. updateLocation sets the declination that is added to the magnetic heading;
 * until it is called, that offset is 0. Compass accuracy comes from onAccuracyChanged and is
 * copied into each Attitude.
 */
package life.sigol.parkgolf.camera

import android.content.Context
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location

/**
 * TYPE_ROTATION_VECTOR 자세 +
 * 현재 위치에서 구한 자기편각(true north). 방위 튐은 원형 지수평활로 억제.
 */
class DeviceAttitudeProvider(
    context: Context,
    private val onAttitude: (Attitude) -> Unit
) : SensorEventListener {

    data class Attitude(
        val headingDegrees: Double,
        val elevationDegrees: Double,
        val compassAccuracy: Int
    ) {
        /**
         * This is positive when the camera points below the horizon, which is the depression angle
         * that CameraGeometry.distanceFromTilt expects.
         */
        val depressionDegrees: Double get() = -elevationDegrees
    }

    private val sensorManager =
        context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val rotationSensor =
        sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    private val rotationMatrix = FloatArray(9)
    private var smoothedHeading: Double? = null
    private var smoothedElevation: Double? = null
    private var declination = 0f
    var compassAccuracy = SensorManager.SENSOR_STATUS_UNRELIABLE
        private set

    val isAvailable: Boolean get() = rotationSensor != null

    fun start() {
        val sensor = rotationSensor ?: return
        sensorManager?.registerListener(
            this,
            sensor,
            SensorManager.SENSOR_DELAY_GAME
        )
    }

    fun stop() {
        sensorManager?.unregisterListener(this)
        smoothedHeading = null
        smoothedElevation = null
    }

    fun updateLocation(location: Location) {
        // 자북 방위를 진북으로 바꾸기 위한 현재 위치의 자기편각
        declination = GeomagneticField(
            location.latitude.toFloat(),
            location.longitude.toFloat(),
            location.altitude.toFloat(),
            System.currentTimeMillis()
        ).declination
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type != Sensor.TYPE_ROTATION_VECTOR) return
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
        // 카메라 방향(단말 -Z)의 세계 좌표 성분: 동, 북, 위
        val east = -rotationMatrix[2].toDouble()
        val north = -rotationMatrix[5].toDouble()
        val up = -rotationMatrix[8].toDouble()
        // The arcsine of the up component gives the elevation; clamping keeps float rounding past
        // ±1 from turning the result into NaN.
        val elevation = Math.toDegrees(
            Math.asin(up.coerceIn(-1.0, 1.0))
        )
        // atan2(east, north) gives degrees clockwise from magnetic north, in the range -180..180;
        // for example, east=1 and north=0 gives 90.
        val magneticHeading = Math.toDegrees(Math.atan2(east, north))

        // Adding 360 and taking the remainder wraps the heading into 0..360: a magnetic heading of
        // -10 with a declination of 8 becomes 358.
        onAttitude(
            Attitude(
                headingDegrees = smoothAngle(
                    (magneticHeading + declination + 360.0) % 360.0
                ),
                elevationDegrees = smoothLinear(elevation),
                compassAccuracy = compassAccuracy
            )
        )
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        compassAccuracy = accuracy
    }

    // 0/360° 경계를 넘는 최단 차이로 방위를 지수평활한다.
    private fun smoothAngle(raw: Double): Double {
        val previous = smoothedHeading
        if (previous == null) {
            smoothedHeading = raw
            return raw
        }
        // Example: with previous 350 and raw 10, delta is -340, which is corrected to 20, so next
        // is (350+4+360)%360 = 354.
        var delta = raw - previous
        if (delta > 180.0) delta -= 360.0
        if (delta < -180.0) delta += 360.0
        val next = (previous + HEADING_ALPHA * delta + 360.0) % 360.0
        smoothedHeading = next
        return next
    }

    /**
     * The first sample after a start or stop is returned unchanged; each later sample moves 12% of
     * the way toward the raw value.
     */
    private fun smoothLinear(raw: Double): Double {
        val previous = smoothedElevation
        val next = if (previous == null) raw
        else previous + ELEVATION_ALPHA * (raw - previous)
        smoothedElevation = next
        return next
    }

    companion object {
        private const val HEADING_ALPHA = 0.20
        private const val ELEVATION_ALPHA = 0.12
    }
}

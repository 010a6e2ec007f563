/*
 * Stores the rangefinder settings in a private SharedPreferences file. Each getter reads on access
 * and falls back to a default when nothing is stored. Each setter writes with apply(), so the call
 * returns before the value reaches disk. Heights and calibrations are stored as Float, so a Double
 * loses precision on the round trip, and each calibration is keyed by its mode's name.
 */
package life.sigol.parkgolf.camera

import android.content.Context

/**
 * Persists the rangefinder settings: the mode, the pole and device heights,
 * and a calibration multiplier per mode (1.0 means no correction).
 */
class RangefinderPrefs(context: Context) {

    private val prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    var mode: RangefinderOverlayView.Mode
        get() = runCatching {
            RangefinderOverlayView.Mode.valueOf(prefs.getString(KEY_MODE, null) ?: "TILT")
        }.getOrDefault(RangefinderOverlayView.Mode.TILT)
        set(value) = prefs.edit().putString(KEY_MODE, value.name).apply()

    /**
     * The value is returned without checking it against POLE_HEIGHT_RANGE, and the setters do not
     * check either range.
     */
    val poleHeightMeters: Double get() = prefs.getFloat(KEY_POLE_HEIGHT, DEFAULT_POLE_HEIGHT.toFloat()).toDouble()

    fun setPoleHeightMeters(value: Double) {
        prefs.edit().putFloat(KEY_POLE_HEIGHT, value.toFloat()).apply()
    }

    /** Height of the device above the ground, in meters. */
    val deviceHeightMeters: Double
        get() = prefs.getFloat(KEY_DEVICE_HEIGHT, DEFAULT_DEVICE_HEIGHT.toFloat()).toDouble()

    fun setDeviceHeightMeters(value: Double) {
        prefs.edit().putFloat(KEY_DEVICE_HEIGHT, value.toFloat()).apply()
    }

    /** Correction multiplier for [mode]; 1.0 until one is stored. */
    fun calibration(mode: RangefinderOverlayView.Mode): Double =
        prefs.getFloat(calibrationKey(mode), 1.0f).toDouble()

    fun setCalibration(mode: RangefinderOverlayView.Mode, value: Double) {
        prefs.edit().putFloat(calibrationKey(mode), value.toFloat()).apply()
    }

    fun resetCalibration(mode: RangefinderOverlayView.Mode) {
        // After removal, calibration() returns 1.0 for this mode again.
        prefs.edit().remove(calibrationKey(mode)).apply()
    }

    /**
     * For example, POLE maps to "calibration_POLE", so renaming an enum constant leaves its stored
     * value under the old key.
     */
    private fun calibrationKey(mode: RangefinderOverlayView.Mode) = "calibration_${mode.name}"

    companion object {
        const val DEFAULT_POLE_HEIGHT = 1.5

        const val DEFAULT_DEVICE_HEIGHT = 1.5

        val POLE_HEIGHT_RANGE = 0.30..3.0
        val DEVICE_HEIGHT_RANGE = 0.5..2.2

        private const val NAME = "parkgolf_rangefinder"
        private const val KEY_MODE = "mode"
        private const val KEY_POLE_HEIGHT = "pole_height_m"
        private const val KEY_DEVICE_HEIGHT = "device_height_m"
    }
}

/*
 * Rounding helpers for distances: to one decimal place as a number, and to whole metres as display
 * text.
 */
package life.sigol.parkgolf.location

import kotlin.math.roundToLong

object GeoMath {
    /** 123.46 → 123.5. */
    fun round1(value: Double): Double = (value * 10.0).roundToLong() / 10.0

    /** Whole metres with the unit: 123.46 → "123m". */
    fun formatMeters(meters: Double): String = "${meters.roundToLong()}m"
}

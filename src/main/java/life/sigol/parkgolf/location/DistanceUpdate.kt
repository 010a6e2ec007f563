/*
 * Holds one position fix together with its distance and bearing to the target and turns it into
 * JSON for callers. toJson passes measured values through GeoMath.round1 and writes an explicit
 * JSON null for every missing value, so every key is always present. toString returns the same
 * JSON text.
 */
package life.sigol.parkgolf.location

import org.json.JSONObject

data class DistanceUpdate(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Double,
    val altitudeMeters: Double?,
    val speedMps: Double?,
    val headingDegrees: Double?,
    val distanceMeters: Double?,
    val bearingDegrees: Double?,
    val target: TargetPoint?,
    val provider: String?,
    val timestamp: Long,
) {
    fun toJson(): JSONObject {
        return JSONObject().apply {
            // Latitude and longitude are written without rounding.
            put("lat", latitude)
            put("lng", longitude)
            // An unknown accuracy arrives as -1.0 and is serialised that way, not as null.
            put("accuracy", GeoMath.round1(accuracyMeters))
            put("altitude", altitudeMeters?.let { GeoMath.round1(it) } ?: JSONObject.NULL)
            put("speed", speedMps?.let { GeoMath.round1(it) } ?: JSONObject.NULL)
            put("heading", headingDegrees?.let { GeoMath.round1(it) } ?: JSONObject.NULL)
            put("distance", distanceMeters?.let { GeoMath.round1(it) } ?: JSONObject.NULL)
            // A formatted text form of the distance is sent alongside the numeric value.
            put("distanceText", distanceMeters?.let { GeoMath.formatMeters(it) } ?: JSONObject.NULL)
            put("unit", "m")
            put("bearing", bearingDegrees?.let { GeoMath.round1(it) } ?: JSONObject.NULL)
            put("target", target?.toJson() ?: JSONObject.NULL)
            put("provider", provider ?: JSONObject.NULL)
            put("timestamp", timestamp)
        }
    }

    override fun toString(): String = toJson().toString()
}

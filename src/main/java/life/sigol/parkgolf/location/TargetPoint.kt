/*
 * Stores a target coordinate with an optional id and name. It is serialised with the same lat and
 * lng keys as DistanceUpdate, and null fields become JSON null.
 */
package life.sigol.parkgolf.location

import org.json.JSONException
import org.json.JSONObject

data class TargetPoint(
    val id: String?,
    val name: String?,
    val latitude: Double,
    val longitude: Double,
) {
    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("id", id ?: JSONObject.NULL)
            put("name", name ?: JSONObject.NULL)
            put("lat", latitude)
            put("lng", longitude)
        }
    }
}

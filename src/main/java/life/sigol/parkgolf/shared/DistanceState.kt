/*
 * Holds one distance reading and converts it to and from a Wearable DataMap using keys from
 * WearContract.Distance. A missing number is written as -1.0 and a missing string as "". On
 * reading, any negative number or blank string becomes null. Nulls therefore survive a round trip,
 * while blank text or a negative value also comes back as null.
 */
package life.sigol.parkgolf.shared

import com.google.android.gms.wearable.DataMap

data class DistanceState(
    val meters: Double? = null,
    val text: String? = null,
    val accuracyMeters: Double? = null,
    val targetName: String? = null,
    val updatedAt: Long = 0L,
) {
    fun toDataMap(): DataMap = DataMap().apply {
        putDouble(WearContract.Distance.METERS, meters ?: -1.0)
        putString(WearContract.Distance.TEXT, text ?: "")
        putDouble(WearContract.Distance.ACCURACY, accuracyMeters ?: -1.0)
        putString(WearContract.Distance.TARGET_NAME, targetName ?: "")
        putLong(WearContract.Distance.UPDATED_AT, updatedAt)
    }

    companion object {
        fun fromDataMap(map: DataMap): DistanceState {
            // A missing key yields the default -1.0, so it maps to null just like a stored null.
            val meters = map.getDouble(WearContract.Distance.METERS, -1.0).takeIf { it >= 0 }
            val text = map.getString(WearContract.Distance.TEXT)?.takeIf { it.isNotBlank() }
            val accuracy = map.getDouble(WearContract.Distance.ACCURACY, -1.0).takeIf { it >= 0 }
            val target = map.getString(WearContract.Distance.TARGET_NAME)?.takeIf { it.isNotBlank() }
            // A missing timestamp reads as 0, which is also the default for a fresh DistanceState.
            val updatedAt = map.getLong(WearContract.Distance.UPDATED_AT, 0L)
            return DistanceState(
                meters = meters,
                text = text,
                accuracyMeters = accuracy,
                targetName = target,
                updatedAt = updatedAt,
            )
        }
    }
}

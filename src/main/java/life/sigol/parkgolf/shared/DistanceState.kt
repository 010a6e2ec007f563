package life.sigol.parkgolf.shared

import com.google.android.gms.wearable.DataMap

data class DistanceState(
    val meters: Double? = null,
    val text: String? = null,
    val accuracyMeters: Double? = null,
    val targetName: String? = null,
    val updatedAt: Long = 0L,
) {
    /**
     * Nulls become -1.0 or "" here, and fromDataMap turns them back into null.
     */
    fun toDataMap(): DataMap = DataMap().apply {
        putDouble("meters", meters ?: -1.0)
        putString("text", text ?: "")
        putDouble("accuracy", accuracyMeters ?: -1.0)
        putString("targetName", targetName ?: "")
        putLong("updatedAt", updatedAt)
    }

    companion object {
        fun fromDataMap(map: DataMap): DistanceState {
            // Any negative or missing value reads back as null, and so does blank text. For
            // example, meters = -3.0 comes back as null.
            val meters = map.getDouble("meters", -1.0).takeIf { it >= 0 }
            val text = map.getString("text")?.takeIf { it.isNotBlank() }
            val accuracy = map.getDouble("accuracy", -1.0).takeIf { it >= 0 }
            val target = map.getString("targetName")?.takeIf { it.isNotBlank() }
            val updatedAt = map.getLong("updatedAt", 0L)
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

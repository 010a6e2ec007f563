/*
 * Holds one round's scorecard as an immutable value and derives its totals and the current hole's
 * result label from it. The per-hole lists are indexed from 0, while hole numbers count from 1.
 * Edits return copies. normalized() clamps the hole, par and stroke values into the limits in
 * WearContract. It also pads both lists to at least the default hole count. toDataMap() and
 * fromDataMap() convert the state to and from a DataMap under the WearContract.Round keys, and
 * fromDataMap() always normalizes what it reads.
 */
package life.sigol.parkgolf.shared

import com.google.android.gms.wearable.DataMap

data class RoundState(
    val courseName: String = "",
    val playerName: String = "",
    val currentHole: Int = 1,
    val pars: List<Int> = List(WearContract.DEFAULT_HOLE_COUNT) { 4 },
    val strokes: List<Int> = List(WearContract.DEFAULT_HOLE_COUNT) { 0 },
    val updatedAt: Long = 0L,
) {
    val holeCount: Int get() = pars.size
    // A hole number outside the lists falls back to par 4 and 0 strokes.
    val currentPar: Int get() = pars.getOrElse(currentHole - 1) { 4 }
    val currentStrokes: Int get() = strokes.getOrElse(currentHole - 1) { 0 }
    val playedStrokes: Int get() = strokes.sum()
    // Only holes with at least one stroke add their par. For example, pars [4,3,5] and strokes
    // [5,0,4] give playedStrokes 9 and playedPar 9, so relativeToPar is 0 and relativeText()
    // returns "E".
    val playedPar: Int
        get() = pars.indices.sumOf { index -> if (strokes.getOrElse(index) { 0 } > 0) pars[index] else 0 }
    val relativeToPar: Int get() = playedStrokes - playedPar

    fun relativeText(): String = when {
        relativeToPar > 0 -> "+$relativeToPar"
        relativeToPar < 0 -> relativeToPar.toString()
        else -> "E"
    }

    // Returns null until the current hole has a stroke. Otherwise it picks a label from strokes
    // minus par: 3 strokes on par 4 gives the -1 label, and 7 strokes on par 4 gives "+3".
    fun currentHoleLabel(): String? {
        val shots = currentStrokes
        if (shots <= 0) return null
        return when (shots - currentPar) {
            in Int.MIN_VALUE..-3 -> "알버트로스"
            -2 -> "이글"
            -1 -> "버디"
            0 -> "파"
            1 -> "보기"
            2 -> "더블보기"
            else -> "+${shots - currentPar}"
        }
    }

    fun normalized(): RoundState {
        // The hole count never drops below DEFAULT_HOLE_COUNT. For example, 6 pars become 9, with
        // par 4 and 0 strokes filling the added holes. Strokes past that count are dropped, and
        // each value is clamped.
        val count = maxOf(pars.size, WearContract.DEFAULT_HOLE_COUNT)
        return copy(
            currentHole = currentHole.coerceIn(1, count),
            pars = List(count) { index -> pars.getOrElse(index) { 4 }.coerceIn(WearContract.PAR_RANGE) },
            strokes = List(count) { index -> strokes.getOrElse(index) { 0 }.coerceIn(0, WearContract.MAX_STROKES) },
        )
    }

    fun withStrokes(hole: Int, value: Int): RoundState {
        // An out-of-range hole returns the same instance unchanged, and the stroke value is
        // clamped to 0..MAX_STROKES.
        if (hole !in 1..holeCount) return this
        val updated = strokes.toMutableList()
        updated[hole - 1] = value.coerceIn(0, WearContract.MAX_STROKES)
        return copy(strokes = updated)
    }

    fun toDataMap(): DataMap = DataMap().apply {
        putString(WearContract.Round.COURSE_NAME, courseName)
        putString(WearContract.Round.PLAYER_NAME, playerName)
        putInt(WearContract.Round.CURRENT_HOLE, currentHole)
        // The lists are copied into ArrayList because putIntegerArrayList takes that type.
        putIntegerArrayList(WearContract.Round.PARS, ArrayList(pars))
        putIntegerArrayList(WearContract.Round.STROKES, ArrayList(strokes))
        putLong(WearContract.Round.UPDATED_AT, updatedAt)
    }

    companion object {
        /**
         * A missing key falls back to its default, and normalized() repairs list sizes and value
         * ranges from the sender.
         */
        fun fromDataMap(map: DataMap): RoundState = RoundState(
            courseName = map.getString(WearContract.Round.COURSE_NAME).orEmpty(),
            playerName = map.getString(WearContract.Round.PLAYER_NAME).orEmpty(),
            currentHole = map.getInt(WearContract.Round.CURRENT_HOLE, 1),
            pars = map.getIntegerArrayList(WearContract.Round.PARS)
                ?: List(WearContract.DEFAULT_HOLE_COUNT) { 4 },
            strokes = map.getIntegerArrayList(WearContract.Round.STROKES)
                ?: List(WearContract.DEFAULT_HOLE_COUNT) { 0 },
            updatedAt = map.getLong(WearContract.Round.UPDATED_AT, 0L),
        ).normalized()
    }
}

/*
 * Collects the constants that the Data Layer code keys on. It holds the path for the round
 * DataItem and the paths for score, hole and distance updates. It also holds the limits RoundState
 * enforces and the field names for each payload.
 */
package life.sigol.parkgolf.shared

/** Data Layer paths and DataItem/message fields. */
object WearContract {
    const val PATH_ROUND = "/parkgolf/round"
    const val PATH_SCORE_CHANGED = "/parkgolf/score-changed"
    const val PATH_HOLE_CHANGED = "/parkgolf/hole-changed"
    const val PATH_DISTANCE = "/parkgolf/distance"

    const val DEFAULT_HOLE_COUNT = 9
    /**
     * RoundState.normalized() and withStrokes() use PAR_RANGE and MAX_STROKES as clamping bounds.
     */
    val PAR_RANGE = 2..7
    const val MAX_STROKES = 15

    const val DISTANCE_MIN_INTERVAL_MS = 2_000L
    const val DISTANCE_MIN_DELTA_M = 1.0

    /**
     * These are the field names RoundState writes in toDataMap() and reads back in fromDataMap(),
     * so both must stay in step.
     */
    object Round {
        const val COURSE_NAME = "courseName"
        const val PLAYER_NAME = "playerName"
        const val CURRENT_HOLE = "currentHole"
        const val PARS = "pars"
        const val STROKES = "strokes"
        const val UPDATED_AT = "updatedAt"
    }

    object ScoreChange {
        const val HOLE = "hole"
        const val STROKES = "strokes"
        const val UPDATED_AT = "updatedAt"
    }

    object Distance {
        const val METERS = "meters"
        const val ACCURACY = "accuracy"
        const val TARGET_NAME = "targetName"
        const val TEXT = "text"
        const val UPDATED_AT = "updatedAt"
    }
}

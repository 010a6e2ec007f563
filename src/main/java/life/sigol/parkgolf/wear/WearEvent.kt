package life.sigol.parkgolf.wear

/** 워치에서 폰으로 넘어온 이벤트. */
sealed interface WearEvent {
    /**
     * From the listener service, hole is always at least 1 and strokes within 0..15.
     */
    data class ScoreChanged(val hole: Int, val strokes: Int) : WearEvent
    data class HoleChanged(val hole: Int) : WearEvent
}

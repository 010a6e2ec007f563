/*
 * Runs without Robolectric, checking normalization bounds, stroke updates, score labels and
 * DistanceState's DataMap round trip directly on the shared state classes.
 */
package life.sigol.parkgolf.shared

import com.google.android.gms.wearable.DataMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

/** The round and distance rules the watch link rests on. */
class StateRulesTest {
    @Test
    fun normalizedPadsToNineHolesAndClamps() {
        // Expected: pars clamp to 2..7 and pad with 4, strokes clamp to 0..15 and pad with 0, and
        // hole 12 clamps to 9.
        val round = RoundState(currentHole = 12, pars = listOf(1, 9, 3), strokes = listOf(-2, 20)).normalized()
        assertEquals(listOf(2, 7, 3, 4, 4, 4, 4, 4, 4), round.pars)
        assertEquals(listOf(0, 15, 0, 0, 0, 0, 0, 0, 0), round.strokes)
        assertEquals(9, round.currentHole)
    }

    @Test
    fun withStrokesIgnoresUnknownHolesAndClamps() {
        val round = RoundState()
        // An unknown hole returns the same instance, not a copy; holes count from 1, so 0 is
        // unknown too.
        assertSame(round, round.withStrokes(10, 3))
        assertSame(round, round.withStrokes(0, 3))
        // Hole 2 is index 1, and 99 clamps to 15.
        assertEquals(15, round.withStrokes(2, 99).strokes[1])
    }

    @Test
    fun labelsAndRelativeScore() {
        val round = RoundState(currentHole = 1, pars = List(9) { 4 })
        assertNull(round.currentHoleLabel())
        assertEquals("E", round.relativeText())
        assertEquals("알버트로스", round.withStrokes(1, 1).currentHoleLabel())
        assertEquals("버디", round.withStrokes(1, 3).currentHoleLabel())
        assertEquals("-1", round.withStrokes(1, 3).relativeText())
        // Past the named labels, the label is the signed difference, here 7 strokes minus par 4.
        assertEquals("+3", round.withStrokes(1, 7).currentHoleLabel())
        assertEquals("+3", round.withStrokes(1, 7).relativeText())
    }

    @Test
    fun distanceStateReadsNegativesAndBlanksBackAsNull() {
        val map = DataMap().apply {
            putDouble("meters", -3.0)
            putString("text", " ")
            putDouble("accuracy", -1.0)
            putString("targetName", "")
        }
        assertEquals(DistanceState(), DistanceState.fromDataMap(map))
        val state = DistanceState(12.5, "13m", 4.0, "3번 홀", 7L)
        assertEquals(state, DistanceState.fromDataMap(state.toDataMap()))
    }
}

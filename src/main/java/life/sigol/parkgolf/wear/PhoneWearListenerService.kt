/*
 * Handles one-off messages from the watch by decoding the payload as UTF-8 text and choosing a
 * parser by message path. A successful parse becomes a WearEvent, which is handed to WearSync.emit
 * for collectors of WearSync.events. Malformed or out-of-range payloads produce null and are
 * dropped without logging. Only unknown paths are logged.
 */
package life.sigol.parkgolf.wear

import android.util.Log

import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.WearableListenerService

import life.sigol.parkgolf.shared.WearContract

/**
 * 폰 프로세스에서 워치가 보낸 단발 메시지를 받는다.
 * 큰 상태(라운드 전체)는 [WearSync]가 DataItem으로 따로 다룬다.
 */
class PhoneWearListenerService : WearableListenerService() {

    override fun onMessageReceived(event: MessageEvent) {
        val payload = String(event.data, Charsets.UTF_8)
        when (event.path) {
            // The score payload is "hole:strokes". For example, "3:4" becomes ScoreChanged(hole =
            // 3, strokes = 4).
            WearContract.PATH_SCORE_CHANGED -> parseScore(payload)?.let { WearSync.emit(it) }
            WearContract.PATH_HOLE_CHANGED -> parseHole(payload)?.let { WearSync.emit(it) }
            else -> Log.d(TAG, "알 수 없는 경로: ${event.path}")
        }
    }

    private fun parseScore(payload: String): WearEvent.ScoreChanged? {
        val parts = payload.split(':')
        // Exactly one colon is required, so "3" and "3:4:5" are both rejected.
        if (parts.size != 2) return null
        val hole = parts[0].toIntOrNull() ?: return null
        val strokes = parts[1].toIntOrNull() ?: return null
        // Hole has no upper bound here. Strokes outside 0..MAX_STROKES are rejected.
        if (hole < 1 || strokes !in 0..WearContract.MAX_STROKES) return null
        return WearEvent.ScoreChanged(hole = hole, strokes = strokes)
    }

    private fun parseHole(payload: String): WearEvent.HoleChanged? {
        // The hole payload is the bare number. "7" becomes HoleChanged(7), while "0", "-2" or " 7"
        // yield null.
        val hole = payload.toIntOrNull() ?: return null
        if (hole < 1) return null
        return WearEvent.HoleChanged(hole = hole)
    }

    companion object {
        private const val TAG = "PhoneWearListener"
    }
}

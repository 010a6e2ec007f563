package life.sigol.parkgolf.wear

import android.content.Context

import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.DataMap
import com.google.android.gms.wearable.NodeClient
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable

import kotlin.math.abs

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

import life.sigol.parkgolf.shared.DistanceState
import life.sigol.parkgolf.shared.RoundState
import life.sigol.parkgolf.shared.WearContract

/**
 * 워치↔폰 양방향 동기화 퍼사드.
 *
 * - 폰 → 워치: 라운드 전체([updateRound])와 거리([updateDistance])를 `DataItem`으로 푸시.
 * - 워치 → 폰: 점수/홀을 메시지로 받아 [events]로 내보낸다.
 */
class WearSync(context: Context) {

    private val dataClient: DataClient = Wearable.getDataClient(context.applicationContext)
    private val nodeClient: NodeClient = Wearable.getNodeClient(context.applicationContext)

    private var lastDistanceSentAt = 0L
    private var lastDistanceMeters: Double? = null

    /** 마지막으로 푸시한 라운드. 부분 갱신(점수만 변경 등)은 이걸 기준으로 만든다. */
    @Volatile
    var round: RoundState = RoundState()
        private set

    /** 라운드 전체를 갱신 시각과 함께 푸시. */
    fun updateRound(newRound: RoundState) {
        // The caller's updatedAt is always replaced by the phone's clock.
        round = newRound.normalized().copy(updatedAt = System.currentTimeMillis())
        push(WearContract.PATH_ROUND) { putAll(round.toDataMap()) }
    }

    /** 워치에서 받은 점수를 현재 라운드에 반영하고 푸시한다. */
    fun applyStrokesFromWatch(hole: Int, strokes: Int): RoundState {
        updateRound(round.withStrokes(hole, strokes))
        return round
    }

    /** 워치에서 받은 홀을 현재 라운드에 반영하고 푸시한다. */
    fun applyHoleFromWatch(hole: Int): RoundState {
        updateRound(round.copy(currentHole = hole))
        return round
    }

    /**
     * 거리를 푸시한다. 너무 잦지 않도록 스로틀링한다
     * (최소 [MIN_DISTANCE_INTERVAL_MS] 간격, 1m 미만 변화는 무시).
     *
     * @param force true면 스로틀을 우회
     */
    fun updateDistance(state: DistanceState, force: Boolean = false) {
        val now = System.currentTimeMillis()
        if (!force && !shouldSendDistance(state.meters, now)) return
        // State is recorded only on an actual send, so skipped calls never restart the interval.
        lastDistanceSentAt = now
        lastDistanceMeters = state.meters
        push(WearContract.PATH_DISTANCE) { putAll(state.copy(updatedAt = now).toDataMap()) }
    }

    /**
     * Example: sent 50.0 m at t=0. At 2500 ms, 50.6 m is skipped and 51.0 m is sent. A null on
     * either side sends once 2 s have passed.
     */
    private fun shouldSendDistance(meters: Double?, now: Long): Boolean {
        if (now - lastDistanceSentAt < MIN_DISTANCE_INTERVAL_MS) return false
        val prev = lastDistanceMeters
        if (prev == null || meters == null) return true
        return abs(prev - meters) >= MIN_DISTANCE_STEP_M
    }

    private fun push(path: String, fill: DataMap.() -> Unit) {
        val request = PutDataMapRequest.create(path).apply { dataMap.fill() }.asPutDataRequest()
            .setUrgent() // 워치가 깨어있으면 즉시 전달, 아니면 연결 시점에 전달
        // Failure is only logged. The local round stays updated and nothing is retried.
        dataClient.putDataItem(request)
            .addOnFailureListener(PushFailureListener(path))
    }

    /** 페어링된 워치가 현재 연결돼 있는지 확인. UI의 연결 상태 표시용. */
    fun checkConnected(onResult: (Boolean) -> Unit) {
        nodeClient.connectedNodes
            .addOnSuccessListener { nodes -> onResult(nodes.isNotEmpty()) }
            .addOnFailureListener { onResult(false) }
    }

    companion object {
        internal const val TAG = "WearSync"
        private const val MIN_DISTANCE_INTERVAL_MS = WearContract.DISTANCE_MIN_INTERVAL_MS
        private const val MIN_DISTANCE_STEP_M = WearContract.DISTANCE_MIN_DELTA_M

        /**
         * replay = 1 makes a late collector still receive the latest event. With the 8 extra
         * slots, tryEmit fails only when slow collectors leave 9 events unconsumed.
         */
        private val _events = MutableSharedFlow<WearEvent>(replay = 1, extraBufferCapacity = 8)

        /** 워치에서 들어온 이벤트 스트림. */
        val events: SharedFlow<WearEvent> = _events.asSharedFlow()

        /** [PhoneWearListenerService]가 호출. */
        fun emit(event: WearEvent) {
            // The tryEmit result is ignored, so an event that does not fit the buffer is lost.
            _events.tryEmit(event)
        }
    }
}

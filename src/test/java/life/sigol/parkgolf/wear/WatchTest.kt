/*
 * Exercises the watch link and push messaging through the page bridge under Robolectric. A round
 * set by updateRound is read back from the in-process Wearable data layer at PATH_ROUND.
 * fromWatch() delivers a watch message to a freshly built PhoneWearListenerService, then idles the
 * main looper so the page event is posted. The push tests call ParkGolfMessagingService callbacks
 * directly and read the results through the page.
 */
package life.sigol.parkgolf.wear

import android.os.Looper
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.Wearable
import life.sigol.parkgolf.Page
import life.sigol.parkgolf.push.ParkGolfMessagingService
import life.sigol.parkgolf.shared.RoundState
import life.sigol.parkgolf.shared.WearContract
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J5 watch link and J3 push token and topics, through the bridge. */
@RunWith(RobolectricTestRunner::class)
class WatchTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun pushedRound() =
        RoundState.fromDataMap(Wearable.getDataClient(app).getDataItem(WearContract.PATH_ROUND)!!.dataMap)

    private fun fromWatch(path: String, payload: String) {
        // A new service is built for each message, so message handling cannot depend on state kept
        // in a service instance.
        Robolectric.buildService(PhoneWearListenerService::class.java).create().get()
            .onMessageReceived(MessageEvent(path, payload.toByteArray()))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun roundGoesToTheWatchAndScoresComeBackToThePage() {
        val page = Page()
        page.call("updateRound", """{"courseName":"한강","playerName":"김","currentHole":2,"pars":[3,4,5,3,4,5],"strokes":[3,5]}""")
        val sent = RoundState("한강", "김", 2, listOf(3, 4, 5, 3, 4, 5), listOf(3, 5)).normalized()
        // updatedAt is zeroed so only the round's content is compared.
        assertEquals(sent, pushedRound().copy(updatedAt = 0))

        // The payload is hole:strokes. Hole 3 is index 2, and the change is expected both in the
        // data layer and in the page's round event.
        fromWatch(WearContract.PATH_SCORE_CHANGED, "3:4")
        assertEquals(4, pushedRound().strokes[2])
        val shown = page.lastEvent("round")
        assertEquals(4, shown.getJSONArray("strokes").getInt(2))
        assertEquals("한강", shown.getString("courseName"))

        page.call("checkWatch")
        assertFalse(page.lastEvent("watch").getBoolean("connected"))
        Wearable.connectedNodes += Node("watch-1", "Galaxy Watch")
        page.call("checkWatch")
        // The node list is shared by all tests, so it is emptied before the assertion; the event
        // was already recorded.
        Wearable.connectedNodes.clear()
        assertTrue(page.lastEvent("watch").getBoolean("connected"))
    }

    @Test
    fun malformedWatchMessagesChangeNothing() {
        val page = Page()
        page.call("updateRound", """{"pars":[4,4,4,4,4,4,4,4,4]}""")
        val before = pushedRound()
        val lastEvent = WearSync.events.replayCache
        // Each payload breaks a rule: wrong separator, hole 0, 16 strokes over the cap of 15, and
        // no number at all.
        for (payload in listOf("3-4", "0:2", "3:16", "x")) fromWatch(WearContract.PATH_SCORE_CHANGED, payload)
        fromWatch(WearContract.PATH_HOLE_CHANGED, "x")
        assertEquals(before, pushedRound())
        assertEquals(lastEvent, WearSync.events.replayCache)
    }

    @Test
    fun pushTokenAndTopicsReachThePage() {
        val page = Page()
        val service = Robolectric.buildService(ParkGolfMessagingService::class.java).create().get()
        service.onNewToken("token-1")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("token-1", page.call("pushToken"))
        assertEquals("token-1", page.lastEvent("pushToken").getString("token"))
        // Without idling, pushToken is expected to be null straight after unregistering.
        service.onUnregistered("token-1")
        assertNull(page.call("pushToken"))

        page.call("subscribeTopic", "course-7")
        assertTrue(page.lastEvent("topic").getBoolean("ok"))
        // An empty name fails the 1 to 900 character topic pattern, so the event reports ok as
        // false.
        page.call("subscribeTopic", "")
        assertFalse(page.lastEvent("topic").getBoolean("ok"))
    }
}

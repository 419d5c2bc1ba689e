/*
 * Tests the process-wide GalriTecStateStore under Robolectric: status rules, what survives a
 * reload from storage, listener notification, stale-status reset, snapshot maps and use before
 * load. The store is not reset between tests, so each test sets the state it checks before
 * checking it. unload mimics a new process by clearing the private initialized and appContext
 * fields through reflection.
 */
package app.galritec.state

import app.galritec.state.GalriTecStatusSnapshot.Companion.STATE_CONNECTED
import app.galritec.state.GalriTecStatusSnapshot.Companion.STATE_CONNECTING
import app.galritec.state.GalriTecStatusSnapshot.Companion.STATE_DISCONNECTED
import app.galritec.state.GalriTecStatusSnapshot.Companion.STATE_DISCONNECTING
import app.galritec.state.GalriTecStatusSnapshot.Companion.STATE_ERROR
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GalriTecStateStoreTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = GalriTecStateStore

    /** The store lives as long as the process; this forgets what it loaded, as a new process would. */
    private fun unload() {
        // Field.set with a null receiver writes a static field; the properties of a Kotlin object
        // are held in static fields of its class.
        for ((name, value) in listOf("initialized" to false, "appContext" to null)) {
            GalriTecStateStore::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
    }

    private fun freshLoad() {
        unload()
        store.load(app)
    }

    @Test
    fun statusRules() {
        store.updateStatus(app, STATE_CONNECTED, connectedAtEpochMs = 1000L)
        store.updateStatus(app, STATE_CONNECTED, message = "ignored")
        // The repeated CONNECTED with a message must leave the snapshot at (CONNECTED, 1000,
        // null): the start time stays, and the message is not stored.
        assertEquals(GalriTecStatusSnapshot(STATE_CONNECTED, 1000L, null), store.getStatus())

        // For both end states, listeners run before traffic is cleared, since the listener still
        // read uplink 5. Afterwards traffic is back to its defaults and connectedAt is null, and
        // only ERROR keeps its message.
        for (terminal in listOf(STATE_DISCONNECTED, STATE_ERROR)) {
            store.updateStatus(app, STATE_CONNECTED, connectedAtEpochMs = 1000L)
            store.updateTraffic(app, GalriTecTrafficSnapshot(uplink = 5))
            var trafficWhenHeard: GalriTecTrafficSnapshot? = null
            val listener = GalriTecStateStore.StatusListener { trafficWhenHeard = store.getTraffic() }
            store.addStatusListener(app, listener, notifyImmediately = false)
            store.updateStatus(app, terminal, message = "failed")
            store.removeStatusListener(listener)

            assertEquals(5L, trafficWhenHeard?.uplink)
            assertEquals(GalriTecTrafficSnapshot(), store.getTraffic())
            val expectedMessage = if (terminal == STATE_ERROR) "failed" else null
            assertEquals(GalriTecStatusSnapshot(terminal, null, expectedMessage), store.getStatus())
        }
    }

    @Test
    fun freshLoadReadsWhatUpdateStatusStored() {
        // Each freshLoad drops the in-memory state, so every asserted snapshot must come from what
        // updateStatus persisted.
        freshLoad()
        store.updateStatus(app, STATE_CONNECTED, connectedAtEpochMs = 1234L)
        freshLoad()
        assertEquals(GalriTecStatusSnapshot(STATE_CONNECTED, 1234L, null), store.getStatus())

        store.updateStatus(app, STATE_ERROR, message = "lost")
        freshLoad()
        assertEquals(GalriTecStatusSnapshot(STATE_ERROR, null, "lost"), store.getStatus())

        // A blank message is stored as none: " " reads back as null after the reload.
        store.updateStatus(app, STATE_ERROR, message = " ")
        freshLoad()
        assertEquals(GalriTecStatusSnapshot(STATE_ERROR, null, null), store.getStatus())
    }

    @Test
    fun listenersHearOnAddAndNothingAfterRemoval() {
        val heard = mutableListOf<String>()
        // The listener added with the default notify hears the current CONNECTING at once, and the
        // quiet one hears only later changes. The expected order also shows that listeners run in
        // the order they were added, and that DISCONNECTING reaches neither after removal.
        store.updateStatus(app, STATE_CONNECTING)
        val status = GalriTecStateStore.StatusListener { heard += it.status }
        val quietStatus = GalriTecStateStore.StatusListener { heard += "quiet ${it.status}" }
        store.addStatusListener(app, status)
        store.addStatusListener(app, quietStatus, notifyImmediately = false)
        store.updateStatus(app, STATE_CONNECTED)
        store.removeStatusListener(status)
        store.removeStatusListener(quietStatus)
        store.updateStatus(app, STATE_DISCONNECTING)
        assertEquals(listOf(STATE_CONNECTING, STATE_CONNECTED, "quiet $STATE_CONNECTED"), heard)

        heard.clear()
        // Traffic follows the same rules: uplink 1 on add, 2 to both listeners, 3 to none.
        store.updateTraffic(app, GalriTecTrafficSnapshot(uplink = 1))
        val traffic = GalriTecStateStore.TrafficListener { heard += "${it.uplink}" }
        val quietTraffic = GalriTecStateStore.TrafficListener { heard += "quiet ${it.uplink}" }
        store.addTrafficListener(app, traffic)
        store.addTrafficListener(app, quietTraffic, notifyImmediately = false)
        store.updateTraffic(app, GalriTecTrafficSnapshot(uplink = 2))
        store.removeTrafficListener(traffic)
        store.removeTrafficListener(quietTraffic)
        store.updateTraffic(app, GalriTecTrafficSnapshot(uplink = 3))
        assertEquals(listOf("1", "2", "quiet 2"), heard)
    }

    @Test
    fun resetStaleStatusFollowsItsFlags() {
        // A pending state survives only with keepPending; keepConnected alone resets it to
        // DISCONNECTED, and each call returns the snapshot after the reset.
        for (pending in listOf(STATE_CONNECTING, STATE_DISCONNECTING)) {
            store.updateStatus(app, pending)
            assertEquals(pending, store.resetStaleStatus(app, keepPending = true, keepConnected = false).status)
            assertEquals(STATE_DISCONNECTED, store.resetStaleStatus(app, keepPending = false, keepConnected = true).status)
        }
        // CONNECTED is the mirror case: only keepConnected keeps it.
        store.updateStatus(app, STATE_CONNECTED)
        assertEquals(STATE_CONNECTED, store.resetStaleStatus(app, keepPending = false, keepConnected = true).status)
        assertEquals(STATE_DISCONNECTED, store.resetStaleStatus(app, keepPending = true, keepConnected = false).status)

        // ERROR and DISCONNECTED are never stale: with both flags false, the stored snapshot
        // instance itself comes back.
        for (settled in listOf(STATE_ERROR, STATE_DISCONNECTED)) {
            store.updateStatus(app, settled, message = "kept")
            assertSame(store.getStatus(), store.resetStaleStatus(app, keepPending = false, keepConnected = false))
        }
    }

    @Test
    fun snapshotsMapEveryKeyKeepingNulls() {
        // The default status is DISCONNECTED with no time or message, and its null fields still
        // appear as keys.
        assertEquals(
            mapOf("status" to STATE_DISCONNECTED, "connectedAtEpochMs" to null, "message" to null),
            GalriTecStatusSnapshot().toMap(),
        )
        // The six constructor arguments map in order. uplink, downlink and memory are Long and the
        // other counts are Int, so the map comparison fails if a type changes.
        assertEquals(
            mapOf<String, Any>("uplink" to 1L, "downlink" to 2L, "connectionsIn" to 3, "connectionsOut" to 4, "memory" to 5L, "goroutines" to 6),
            GalriTecTrafficSnapshot(1, 2, 3, 4, 5, 6).toMap(),
        )
    }

    @Test
    fun useBeforeAnyContextThrows() {
        // getStatus without a context throws IllegalArgumentException; the finally reloads so that
        // later tests in the same process find a loaded store.
        unload()
        try {
            assertThrows(IllegalArgumentException::class.java) { store.getStatus() }
        } finally {
            store.load(app)
        }
    }
}

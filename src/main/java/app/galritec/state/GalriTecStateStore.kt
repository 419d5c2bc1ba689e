/*
 * Keeps the current connection status and traffic counters in process-wide memory, saves only the
 * status to private SharedPreferences, and pushes every change to registered listeners. Each
 * public method that takes a context first runs ensureInitialized, which calls load once to
 * capture the application context and restore the saved status, while traffic starts at zero.
 * updateStatus works out the start time and message from the new state, then stores, saves and
 * broadcasts the snapshot, and zeroes traffic on disconnected or error.
 */
package app.galritec.state

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.CopyOnWriteArraySet

object GalriTecStateStore {
    private const val PREFS_NAME = "tengyun_galritec_state"

    private const val KEY_STATUS = "status"
    private const val KEY_CONNECTED_AT_EPOCH_MS = "connected_at_epoch_ms"
    private const val KEY_MESSAGE = "message"

    /**
     * Copy-on-write sets let the notify loops iterate over a snapshot, so a listener may add or
     * remove listeners while it is being called; adding the same instance twice has no effect.
     */
    private val statusListeners = CopyOnWriteArraySet<StatusListener>()
    private val trafficListeners = CopyOnWriteArraySet<TrafficListener>()

    @Volatile
    private var currentStatus: GalriTecStatusSnapshot = GalriTecStatusSnapshot()

    @Volatile
    private var currentTraffic: GalriTecTrafficSnapshot = GalriTecTrafficSnapshot()

    @Volatile
    private var appContext: Context? = null

    @Volatile
    private var initialized: Boolean = false

    fun interface StatusListener {
        fun onStatusChanged(status: GalriTecStatusSnapshot)
    }

    fun interface TrafficListener {
        fun onTrafficChanged(traffic: GalriTecTrafficSnapshot)
    }

    /**
     * Synchronized and guarded by the flag, so concurrent first calls from ensureInitialized
     * restore the saved status only once; later calls ignore their context.
     */
    @Synchronized
    fun load(context: Context) {
        if (initialized) return

        appContext = context.applicationContext
        val preferences = preferences()
        // A missing key or a stored time of zero or below loads as null; for example, a saved 0L
        // gives connectedAtEpochMs = null.
        currentStatus = GalriTecStatusSnapshot(
            status = preferences.getString(KEY_STATUS, GalriTecStatusSnapshot.STATE_DISCONNECTED)
                ?: GalriTecStatusSnapshot.STATE_DISCONNECTED,
            connectedAtEpochMs = preferences.takeIf { it.contains(KEY_CONNECTED_AT_EPOCH_MS) }
                ?.getLong(KEY_CONNECTED_AT_EPOCH_MS, 0L)
                ?.takeIf { it > 0L },
            message = preferences.getString(KEY_MESSAGE, null),
        )
        initialized = true
    }

    fun addStatusListener(
        context: Context,
        listener: StatusListener,
        notifyImmediately: Boolean = true,
    ) {
        ensureInitialized(context)
        statusListeners.add(listener)
        if (notifyImmediately) {
            listener.onStatusChanged(currentStatus)
        }
    }

    fun addTrafficListener(
        context: Context,
        listener: TrafficListener,
        notifyImmediately: Boolean = true,
    ) {
        ensureInitialized(context)
        trafficListeners.add(listener)
        if (notifyImmediately) {
            listener.onTrafficChanged(currentTraffic)
        }
    }

    fun removeStatusListener(listener: StatusListener) {
        statusListeners.remove(listener)
    }

    fun removeTrafficListener(listener: TrafficListener) {
        trafficListeners.remove(listener)
    }

    /**
     * A null context works only after load has run; before that, requireNotNull in
     * ensureInitialized throws IllegalArgumentException.
     */
    fun getStatus(context: Context? = null): GalriTecStatusSnapshot {
        ensureInitialized(context)
        return currentStatus
    }

    fun getTraffic(context: Context? = null): GalriTecTrafficSnapshot {
        ensureInitialized(context)
        return currentTraffic
    }

    fun updateStatus(
        context: Context,
        status: String,
        connectedAtEpochMs: Long? = null,
        message: String? = null,
    ) {
        ensureInitialized(context)
        // Connected keeps an earlier start time unless one is passed: if the stored time is 1000
        // and connected is set again with no time, it stays 1000, and with none stored the current
        // clock is used. Unlisted states carry the old time forward.
        val resolvedConnectedAt = when (status) {
            GalriTecStatusSnapshot.STATE_CONNECTED -> {
                connectedAtEpochMs
                    ?: currentStatus.connectedAtEpochMs
                    ?: System.currentTimeMillis()
            }

            GalriTecStatusSnapshot.STATE_DISCONNECTED,
            GalriTecStatusSnapshot.STATE_ERROR,
            -> null

            else -> connectedAtEpochMs ?: currentStatus.connectedAtEpochMs
        }

        // Any message is dropped unless the new state is error.
        val resolvedMessage = when (status) {
            GalriTecStatusSnapshot.STATE_ERROR -> message
            else -> null
        }

        val snapshot = GalriTecStatusSnapshot(
            status = status,
            connectedAtEpochMs = resolvedConnectedAt,
            message = resolvedMessage,
        )
        // Memory is updated before saving and notifying, so a listener that calls getStatus sees
        // the new snapshot.
        currentStatus = snapshot
        saveStatus(snapshot)
        notifyStatus(snapshot)

        // Traffic listeners receive the zeroed snapshot after status listeners have been told.
        if (status == GalriTecStatusSnapshot.STATE_DISCONNECTED ||
            status == GalriTecStatusSnapshot.STATE_ERROR
        ) {
            updateTraffic(context, GalriTecTrafficSnapshot())
        }
    }

    /**
     * Traffic is held only in memory, so it starts from zero again when the process restarts.
     */
    fun updateTraffic(
        context: Context,
        traffic: GalriTecTrafficSnapshot,
    ) {
        ensureInitialized(context)
        currentTraffic = traffic
        notifyTraffic(traffic)
    }

    /**
     * 复位“卡住”的状态。
     * - keepPending=true 时，保留 connecting/disconnecting，否则置为 disconnected
     * - keepConnected=true 时，保留 connected，否则置为 disconnected
     * 其他状态原样返回。
     */
    fun resetStaleStatus(
        context: Context,
        keepPending: Boolean,
        keepConnected: Boolean,
    ): GalriTecStatusSnapshot {
        ensureInitialized(context)
        val snapshot = currentStatus
        return when (snapshot.status) {
            GalriTecStatusSnapshot.STATE_CONNECTING,
            GalriTecStatusSnapshot.STATE_DISCONNECTING,
            -> {
                if (keepPending) snapshot else {
                    updateStatus(context, GalriTecStatusSnapshot.STATE_DISCONNECTED)
                    // Returns the disconnected snapshot that updateStatus just stored, saved and
                    // broadcast.
                    currentStatus
                }
            }

            GalriTecStatusSnapshot.STATE_CONNECTED -> {
                if (keepConnected) snapshot else {
                    updateStatus(context, GalriTecStatusSnapshot.STATE_DISCONNECTED)
                    currentStatus
                }
            }

            else -> snapshot
        }
    }

    private fun ensureInitialized(context: Context?) {
        if (initialized) return
        load(
            requireNotNull(context ?: appContext) {
                "GalriTecStateStore must be initialized with an application context before use."
            }
        )
    }

    private fun preferences(): SharedPreferences {
        return requireNotNull(appContext).getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    private fun saveStatus(status: GalriTecStatusSnapshot) {
        // The block is Kotlin's scope function run on the editor; the final apply() is the
        // editor's asynchronous write.
        preferences()
            .edit()
            .putString(KEY_STATUS, status.status)
            .apply {
                if (status.connectedAtEpochMs != null) {
                    putLong(KEY_CONNECTED_AT_EPOCH_MS, status.connectedAtEpochMs)
                } else {
                    remove(KEY_CONNECTED_AT_EPOCH_MS)
                }
                // A blank message is removed from storage, so after a reload it comes back as null
                // even though memory held the blank text.
                if (!status.message.isNullOrBlank()) {
                    putString(KEY_MESSAGE, status.message)
                } else {
                    remove(KEY_MESSAGE)
                }
            }
            .apply()
    }

    /**
     * Listeners run synchronously on the thread that made the update, so a slow or throwing
     * listener delays or interrupts the caller.
     */
    private fun notifyStatus(status: GalriTecStatusSnapshot) {
        statusListeners.forEach { it.onStatusChanged(status) }
    }

    private fun notifyTraffic(traffic: GalriTecTrafficSnapshot) {
        trafficListeners.forEach { it.onTrafficChanged(traffic) }
    }
}

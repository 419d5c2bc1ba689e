// Stand-in for libbox's CommandServer, sing-box's Go core serving its command channel: one running
// server per process, which starts the service from a config by opening the tun through the host.
package io.nekohasekai.libbox

import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

class CommandServer internal constructor(
    internal val handler: CommandServerHandler,
    private val platformInterface: PlatformInterface,
) {
    internal val clients = CopyOnWriteArrayList<CommandClient>()

    @Volatile
    private var serviceRunning = false

    fun start() {
        running = this
    }

    /** The stand-in reads no Wi-Fi state. */
    fun needWIFIState(): Boolean = false

    fun updateWIFIState() = Unit

    /** Parses the config (an invalid one throws) and opens a tun for each tun inbound. */
    fun startOrReloadService(configContent: String, options: OverrideOptions) {
        val inbounds = JSONObject(configContent).optJSONArray("inbounds") ?: JSONArray()
        val reload = serviceRunning
        closeService()
        for (index in 0 until inbounds.length()) {
            val inbound = inbounds.getJSONObject(index)
            if (inbound.optString("type") != "tun") continue
            val address = inbound.getJSONArray("address").getString(0)
            val mtu = inbound.optInt("mtu", 9000)
            try {
                // The returned descriptor is discarded, where sing-box runs its tun stack on it.
                platformInterface.openTun(
                    TunOptions(
                        address.substringBefore('/'),
                        address.substringAfter('/').toInt(),
                        mtu,
                        inbound.optBoolean("auto_route"),
                    ),
                )
            } catch (error: Exception) {
                Libbox.stderr?.appendText("open tun: ${error.message}\n")
                throw error
            }
            handler.writeDebugMessage("service ${if (reload) "reloaded" else "started"}: tun $address mtu $mtu")
        }
        serviceRunning = true
    }

    fun closeService() {
        serviceRunning = false
    }

    fun close() {
        closeService()
        if (running === this) running = null
        dropConnections("command server closed")
    }

    /** Drops every attached client as a broken channel would, with the given message. */
    fun dropConnections(message: String) {
        clients.forEach { it.drop(message) }
    }

    companion object {
        /** The server that clients attach to, set by start() and cleared by close(). */
        @Volatile
        var running: CommandServer? = null
            private set
    }
}

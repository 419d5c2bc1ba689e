// Stand-in for libbox's CommandClient, a client of sing-box's command channel: it attaches to the
// running CommandServer, sends measured status messages, and carries host requests to the server.
package io.nekohasekai.libbox

import java.lang.management.ManagementFactory
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class CommandClient internal constructor(
    private val handler: CommandClientHandler,
    private val options: CommandClientOptions,
) {
    @Volatile
    private var server: CommandServer? = null
    private var statusSender: ScheduledExecutorService? = null

    fun connect() {
        // Attaches to the in-process running server object, where libbox connects over its command
        // socket.
        val target = checkNotNull(CommandServer.running) { "command server is not running" }
        server = target
        target.clients += this
        handler.connected()
        if (Libbox.CommandStatus in options.commands) {
            statusSender = Executors.newSingleThreadScheduledExecutor { Thread(it, "libbox-status").apply { isDaemon = true } }
                .apply { scheduleAtFixedRate(::sendStatus, 0, options.statusInterval, TimeUnit.NANOSECONDS) }
        }
    }

    fun disconnect() = drop("")

    internal fun drop(message: String) {
        val attached = server ?: return
        server = null
        attached.clients -= this
        statusSender?.apply { shutdownNow(); awaitTermination(1, TimeUnit.SECONDS) }
        statusSender = null
        handler.disconnected(message)
    }

    fun serviceReload() = attached().handler.serviceReload()

    fun serviceStop() = attached().handler.serviceStop()

    fun getSystemProxyStatus(): SystemProxyStatus = attached().handler.getSystemProxyStatus()

    fun setSystemProxyEnabled(enabled: Boolean) = attached().handler.setSystemProxyEnabled(enabled)

    private fun attached() = checkNotNull(server) { "command client is not connected" }

    /** No traffic is carried, so connections and bytes stay zero; memory and threads are this process's. */
    private fun sendStatus() {
        val runtime = Runtime.getRuntime()
        handler.writeStatus(
            StatusMessage(runtime.totalMemory() - runtime.freeMemory(), ManagementFactory.getThreadMXBean().threadCount),
        )
    }
}

/*
 * Runs a libbox core on behalf of one Android service and reports its state back to that service.
 * Start, stop, detach and reload work is queued onto a single background thread, and the shared
 * fields are guarded by one lock. Starting creates a platform bridge, then a command server, then
 * a command client, and finally loads the config. Shutdown closes these in a fixed order and
 * clears the fields. Two handler objects turn libbox callbacks into onRuntimeStarted,
 * onRuntimeError and onTrafficUpdate calls on whichever service is current.
 */
package app.runtime

import android.util.Log
import app.config.ConfigProvider
import app.galritec.state.GalriTecTrafficSnapshot
import com.changzhi.tengyun.galritec.service.TengyunGalriTecService
import io.nekohasekai.libbox.CommandClient
import io.nekohasekai.libbox.CommandClientHandler
import io.nekohasekai.libbox.CommandClientOptions
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.ConnectionEvents
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LogIterator
import io.nekohasekai.libbox.OutboundGroupIterator
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.StatusMessage
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.SystemProxyStatus
import java.io.File
import java.util.Locale
import java.util.concurrent.Executors

object AndroidSingBoxRuntime {
    private const val TAG = "AndroidSingBoxRuntime"
    /**
     * The status interval is in nanoseconds, so 1_000_000_000 asks the command client for one
     * status update per second.
     */
    private const val STATUS_INTERVAL_NANOS = 1_000_000_000L

    /**
     * With a single worker thread, queued start, shutdown and reload tasks run one at a time in
     * submission order and never overlap.
     */
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "TengyunLibbox")
    }
    private val lock = Any()

    @Volatile private var service: TengyunGalriTecService? = null
    @Volatile private var commandServer: CommandServer? = null
    @Volatile private var commandClient: CommandClient? = null
    @Volatile private var platformBridge: PlatformBridge? = null
    @Volatile private var setupDone: Boolean = false
    @Volatile private var started: Boolean = false
    /**
     * This is true only while shutdown is releasing resources, so disconnected() knows the drop
     * was requested and not an error.
     */
    @Volatile private var closing: Boolean = false
    @Volatile private var systemProxyEnabled: Boolean = false

    fun hasService(): Boolean = synchronized(lock) { service != null }

    fun isStarted(): Boolean = synchronized(lock) { started && service != null }

    /**
     * Returns false when Libbox.version() throws, for example when the native library cannot be
     * loaded.
     */
    fun isLibboxAvailable(): Boolean {
        return runCatching {
            Libbox.version()
            true
        }.getOrDefault(false)
    }

    fun startAsync(service: TengyunGalriTecService) {
        executor.execute {
            startBlocking(service)
        }
    }

    /**
     * Runs on the caller's thread. If this same service instance is already started, it only
     * repeats the started notification and creates nothing new.
     */
    fun startBlocking(service: TengyunGalriTecService) {
        var startedServer: CommandServer? = null
        var startedClient: CommandClient? = null
        var startedBridge: PlatformBridge? = null

        synchronized(lock) {
            if (started && this.service === service) {
                service.onRuntimeStarted()
                return
            }
            // The service is recorded before the slow work begins so the identity check after
            // startup can detect a detach or replacement that happened meanwhile.
            this.service = service
            closing = false
        }

        try {
            setupLibbox(service)
            val bridge = PlatformBridge(service)
            startedBridge = bridge
            // The server is created and started before the client, because the client connects to
            // it.
            val server = Libbox.newCommandServer(RuntimeCommandServerHandler, bridge)
            startedServer = server
            server.start()
            val clientOptions = CommandClientOptions().apply {
                statusInterval = STATUS_INTERVAL_NANOS
                // Status is the only command subscribed, so writeStatus is the only client
                // callback that carries data.
                addCommand(Libbox.CommandStatus)
            }
            val client = Libbox.newCommandClient(RuntimeCommandClientHandler, clientOptions)
            startedClient = client
            client.connect()
            if (server.needWIFIState()) {
                server.updateWIFIState()
            }
            // The config is built fresh on each start, and again on each reload.
            server.startOrReloadService(ConfigProvider.buildConfig(), OverrideOptions())

            var stillCurrent = true
            // This re-check under the lock publishes the new objects only if no other service took
            // over while startup ran without the lock.
            synchronized(lock) {
                if (this.service !== service) {
                    stillCurrent = false
                } else {
                    platformBridge = bridge
                    commandServer = server
                    commandClient = client
                    started = true
                }
            }
            if (!stillCurrent) {
                // The service was replaced or detached while starting; discard this instance.
                runCatching { client.disconnect() }
                runCatching { server.closeService() }
                runCatching { server.close() }
                runCatching { bridge.close() }
                return
            }
            service.onRuntimeStarted()
        } catch (error: Throwable) {
            Log.e(TAG, "Failed to start libbox runtime", error)
            runCatching { startedClient?.disconnect() }
            runCatching { startedServer?.closeService() }
            runCatching { startedServer?.close() }
            runCatching { startedBridge?.close() }
            synchronized(lock) {
                commandClient = null
                commandServer = null
                platformBridge = null
                started = false
                closing = false
            }
            service.onRuntimeError(error.message ?: "Unable to start Android GalriTec runtime.")
        }
    }

    /**
     * A null argument makes shutdown fall back to the current service. stopService = true then
     * calls onRuntimeStopped on it.
     */
    fun stopAsync(service: TengyunGalriTecService? = null) {
        executor.execute {
            shutdown(service, stopService = true)
        }
    }

    /**
     * Tears everything down without sending onRuntimeStopped.
     */
    fun shutdownAsync(service: TengyunGalriTecService) {
        executor.execute {
            shutdown(service, stopService = false)
        }
    }

    /**
     * References are copied under the lock and then closed outside it, so slow close calls do not
     * hold up callbacks that need the lock. Setting closing first keeps the resulting disconnect
     * from being reported as an error.
     */
    private fun shutdown(service: TengyunGalriTecService?, stopService: Boolean) {
        val resolvedService: TengyunGalriTecService?
        val server: CommandServer?
        val client: CommandClient?
        val bridge: PlatformBridge?
        synchronized(lock) {
            resolvedService = service ?: this.service
            server = commandServer
            client = commandClient
            bridge = platformBridge
            closing = true
        }
        // Resources are released in this order: stop the service, disconnect the client, close the
        // server, close the bridge. A failure at any step is logged and the remaining steps still
        // run.
        runCatching { server?.closeService() }
            .onFailure { Log.w(TAG, "closeService failed", it) }
        runCatching { client?.disconnect() }
            .onFailure { Log.w(TAG, "disconnect failed", it) }
        runCatching { server?.close() }
            .onFailure { Log.w(TAG, "commandServer.close failed", it) }
        runCatching { bridge?.close() }
            .onFailure { Log.w(TAG, "platformBridge.close failed", it) }
        synchronized(lock) {
            commandClient = null
            commandServer = null
            platformBridge = null
            started = false
            closing = false
            // The system proxy flag resets too, so a later start reports it as disabled.
            systemProxyEnabled = false
        }
        if (stopService) {
            resolvedService?.onRuntimeStopped()
        }
    }

    /**
     * Only the currently attached instance can detach; calls with any other instance do nothing.
     */
    fun detachService(service: TengyunGalriTecService) {
        var shouldShutdown = false
        synchronized(lock) {
            if (this.service === service) {
                this.service = null
                // Shutdown is queued only when some runtime resource exists. Because the service
                // was already cleared, that shutdown notifies no one.
                shouldShutdown = started || commandServer != null || commandClient != null || platformBridge != null
            }
        }
        if (shouldShutdown) {
            executor.execute {
                shutdown(service = null, stopService = false)
            }
        }
    }

    /**
     * The directories are ensured on every start. Libbox.setup runs once per process because of
     * setupDone, while stderr is redirected again on each call.
     */
    private fun setupLibbox(service: TengyunGalriTecService) {
        val baseDir = File(service.noBackupFilesDir, "libbox").apply { mkdirs() }
        val workingDir = File(baseDir, "working").apply { mkdirs() }
        val cacheDir = File(service.cacheDir, "libbox").apply { mkdirs() }
        val stderrFile = File(cacheDir, "stderr.log")
        if (!setupDone) {
            Libbox.setup(
                SetupOptions().apply {
                    basePath = baseDir.absolutePath
                    workingPath = workingDir.absolutePath
                    tempPath = cacheDir.absolutePath
                    fixAndroidStack = true
                    logMaxLines = 3000
                    // The debug flag follows the app's FLAG_DEBUGGABLE bit.
                    debug = (service.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
                },
            )
            Libbox.setLocale(Locale.getDefault().toLanguageTag())
            Libbox.setMemoryLimit(true)
            setupDone = true
        }
        Libbox.redirectStderr(stderrFile.absolutePath)
    }

    private object RuntimeCommandServerHandler : CommandServerHandler {
        override fun serviceStop() {
            // A stop requested from the core goes through stopAsync with no service, so the
            // current service receives onRuntimeStopped.
            stopAsync()
        }

        override fun serviceReload() {
            // The reload is queued on the executor so it cannot interleave with a start or
            // shutdown. It is skipped when no server is published.
            executor.execute {
                val server = commandServer ?: return@execute
                runCatching {
                    server.startOrReloadService(ConfigProvider.buildConfig(), OverrideOptions())
                }.onFailure { error ->
                    Log.e(TAG, "serviceReload failed", error)
                    service?.onRuntimeError(error.message ?: "Android GalriTec runtime reload failed.")
                }
            }
        }

        override fun getSystemProxyStatus(): SystemProxyStatus {
            return SystemProxyStatus().apply {
                // The status always reports the proxy as unavailable; enabled only echoes the last
                // value passed to setSystemProxyEnabled.
                available = false
                enabled = systemProxyEnabled
            }
        }

        override fun setSystemProxyEnabled(enabled: Boolean) {
            systemProxyEnabled = enabled
        }

        override fun writeDebugMessage(message: String) {
            Log.d(TAG, message)
        }
    }

    private object RuntimeCommandClientHandler : CommandClientHandler {
        override fun clearLogs() = Unit

        override fun initializeClashMode(modes: StringIterator, currentMode: String) = Unit

        /**
         * The current service can receive onRuntimeStarted both here and from startBlocking.
         */
        override fun connected() {
            service?.onRuntimeStarted()
        }

        /**
         * During shutdown the disconnect is ignored. Otherwise the runtime is marked not started,
         * and a blank message is replaced with a default text.
         */
        override fun disconnected(message: String) {
            val shouldNotify = synchronized(lock) {
                if (closing) {
                    false
                } else {
                    started = false
                    true
                }
            }
            if (shouldNotify) {
                service?.onRuntimeError(
                    if (message.isBlank()) "Android GalriTec command channel disconnected." else message,
                )
            }
        }

        override fun setDefaultLogLevel(level: Int) = Unit

        override fun updateClashMode(newMode: String) = Unit

        override fun writeConnectionEvents(connectionEvents: ConnectionEvents) = Unit

        override fun writeGroups(groups: OutboundGroupIterator) = Unit

        override fun writeLogs(logs: LogIterator) = Unit

        /**
         * Maps each status message onto a traffic snapshot in the order uplink, downlink, inbound
         * connections, outbound connections, memory and goroutines, once per status interval.
         */
        override fun writeStatus(message: StatusMessage) {
            service?.onTrafficUpdate(
                GalriTecTrafficSnapshot(
                    message.uplink,
                    message.downlink,
                    message.connectionsIn,
                    message.connectionsOut,
                    message.memory,
                    message.goroutines,
                ),
            )
        }
    }
}

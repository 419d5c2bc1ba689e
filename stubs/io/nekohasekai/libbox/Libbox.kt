// Stand-in for libbox, sing-box's Go core, which no registry here serves: the entry points and
// value types that app.runtime calls, and no more. It carries no traffic.
package io.nekohasekai.libbox

import java.io.File

object Libbox {
    /** The command that asks for status messages. */
    const val CommandStatus = 1

    @Volatile
    internal var stderr: File? = null

    /**
     * Fixed here, where libbox returns its core's version string.
     */
    fun version(): String = "stand-in"

    /** The stand-in keeps no files of its own under the given paths. */
    fun setup(options: SetupOptions) = Unit

    /** The stand-in writes no localized text. */
    fun setLocale(locale: String) = Unit

    /** The stand-in has no Go heap to limit. */
    fun setMemoryLimit(enabled: Boolean) = Unit

    /** The core's own errors are appended to this file from now on. */
    fun redirectStderr(path: String) {
        stderr = File(path).apply { parentFile?.mkdirs(); createNewFile() }
    }

    fun newCommandServer(handler: CommandServerHandler, platformInterface: PlatformInterface): CommandServer =
        CommandServer(handler, platformInterface)

    fun newCommandClient(handler: CommandClientHandler, options: CommandClientOptions): CommandClient =
        CommandClient(handler, options)
}

class SetupOptions {
    var basePath: String = ""
    var workingPath: String = ""
    var tempPath: String = ""
    var fixAndroidStack: Boolean = false
    var logMaxLines: Int = 0
    var debug: Boolean = false
}

class OverrideOptions

class CommandClientOptions {
    /** Nanoseconds between two status messages. */
    var statusInterval: Long = 0
    internal val commands = mutableSetOf<Int>()

    fun addCommand(command: Int) {
        commands += command
    }
}

class StatusMessage(
    val memory: Long,
    val goroutines: Int,
    val uplink: Long = 0,
    val downlink: Long = 0,
    val connectionsIn: Int = 0,
    val connectionsOut: Int = 0,
)

class SystemProxyStatus {
    var available: Boolean = false
    var enabled: Boolean = false
}

class TunOptions(
    val inet4Address: String,
    val inet4PrefixLength: Int,
    val mtu: Int,
    val autoRoute: Boolean,
)

interface StringIterator

interface LogIterator

interface OutboundGroupIterator

interface ConnectionEvents

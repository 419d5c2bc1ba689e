// Stand-in for libbox's callback interfaces, sing-box's Go core calling into the host: only the
// members that app.runtime implements.
package io.nekohasekai.libbox

interface PlatformInterface {
    /** Opens the tun device and returns its file descriptor. */
    fun openTun(options: TunOptions): Int
}

interface CommandServerHandler {
    fun serviceStop()
    fun serviceReload()
    fun getSystemProxyStatus(): SystemProxyStatus
    fun setSystemProxyEnabled(enabled: Boolean)
    fun writeDebugMessage(message: String)
}

interface CommandClientHandler {
    fun clearLogs()
    fun initializeClashMode(modes: StringIterator, currentMode: String)
    fun connected()
    fun disconnected(message: String)
    fun setDefaultLogLevel(level: Int)
    fun updateClashMode(newMode: String)
    fun writeConnectionEvents(connectionEvents: ConnectionEvents)
    fun writeGroups(groups: OutboundGroupIterator)
    fun writeLogs(logs: LogIterator)
    fun writeStatus(message: StatusMessage)
}

/*
 * Immutable traffic counters; the all-zero default is what the store broadcasts after a disconnect
 * or error.
 */
package app.galritec.state

data class GalriTecTrafficSnapshot(
    val uplink: Long = 0,
    val downlink: Long = 0,
    val connectionsIn: Int = 0,
    val connectionsOut: Int = 0,
    val memory: Long = 0,
    val goroutines: Int = 0,
) {
    /**
     * Every value is non-null, hence Map<String, Any>.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "uplink" to uplink,
        "downlink" to downlink,
        "connectionsIn" to connectionsIn,
        "connectionsOut" to connectionsOut,
        "memory" to memory,
        "goroutines" to goroutines,
    )
}

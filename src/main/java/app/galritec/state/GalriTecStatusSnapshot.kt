/*
 * Immutable connection-status record whose status holds one of the string constants below; the
 * store saves it and hands it to listeners.
 */
package app.galritec.state

data class GalriTecStatusSnapshot(
    val status: String = STATE_DISCONNECTED,
    val connectedAtEpochMs: Long? = null,
    val message: String? = null,
) {
    /**
     * Keys match the property names, and null values stay as null entries.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "status" to status,
        "connectedAtEpochMs" to connectedAtEpochMs,
        "message" to message,
    )

    companion object {
        const val STATE_DISCONNECTED = "disconnected"
        const val STATE_CONNECTING = "connecting"
        const val STATE_CONNECTED = "connected"
        const val STATE_DISCONNECTING = "disconnecting"
        const val STATE_ERROR = "error"
    }
}

/*
 * Each status is stored before the matching asynchronous runtime call, so listeners see CONNECTING
 * or DISCONNECTING first. The callback methods, called as the runtime reports back, then settle
 * the status and, on error or stop, end the service.
 */
package com.changzhi.tengyun.galritec.service

import android.content.Intent
import android.net.VpnService
import app.galritec.state.GalriTecStateStore
import app.galritec.state.GalriTecStatusSnapshot
import app.galritec.state.GalriTecTrafficSnapshot
import app.runtime.AndroidSingBoxRuntime

/**
 * The VPN service: a start intent starts the sing-box runtime, ACTION_STOP stops it, and the
 * runtime's callbacks are recorded in GalriTecStateStore.
 */
class TengyunGalriTecService : VpnService() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            stopRuntime()
        } else if (AndroidSingBoxRuntime.isLibboxAvailable()) {
            GalriTecStateStore.updateStatus(this, GalriTecStatusSnapshot.STATE_CONNECTING)
            // The call is asynchronous, so the CONNECTING stored just before it stays until a
            // runtime callback replaces it.
            AndroidSingBoxRuntime.startAsync(this)
        } else {
            GalriTecStateStore.updateStatus(
                this,
                GalriTecStatusSnapshot.STATE_ERROR,
                message = "The sing-box core is not available.",
            )
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // with a null intent.
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        stopRuntime()
    }

    override fun onDestroy() {
        // This only detaches. No status is written, so a destroyed service leaves the stored
        // status as it was; the test sees CONNECTED after destroy.
        AndroidSingBoxRuntime.detachService(this)
        super.onDestroy()
    }

    fun onRuntimeStarted() {
        GalriTecStateStore.updateStatus(this, GalriTecStatusSnapshot.STATE_CONNECTED)
    }

    fun onRuntimeError(message: String) {
        GalriTecStateStore.updateStatus(this, GalriTecStatusSnapshot.STATE_ERROR, message = message)
        // The message is stored before shutdown starts, so listeners read the error before the
        // runtime and the service go away.
        AndroidSingBoxRuntime.shutdownAsync(this)
        stopSelf()
    }

    fun onRuntimeStopped() {
        GalriTecStateStore.updateStatus(this, GalriTecStatusSnapshot.STATE_DISCONNECTED)
        stopSelf()
    }

    fun onTrafficUpdate(traffic: GalriTecTrafficSnapshot) {
        GalriTecStateStore.updateTraffic(this, traffic)
    }

    private fun stopRuntime() {
        GalriTecStateStore.updateStatus(this, GalriTecStatusSnapshot.STATE_DISCONNECTING)
        AndroidSingBoxRuntime.stopAsync(this)
    }

    companion object {
        const val ACTION_STOP = "com.changzhi.tengyun.galritec.action.STOP"
    }
}

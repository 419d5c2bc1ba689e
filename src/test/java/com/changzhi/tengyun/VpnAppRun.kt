/*
 * Drives the real service and runtime the way a UI would and prints what the store reports; it
 * asserts nothing. The tun comes from ShadowVpnServiceBuilder, because without it the Builder
 * yields no interface and the start ends in error, as the service test shows.
 */
package com.changzhi.tengyun

import android.content.Intent
import app.galritec.state.GalriTecStateStore
import app.galritec.state.GalriTecStatusSnapshot
import app.galritec.state.GalriTecTrafficSnapshot
import com.changzhi.tengyun.galritec.service.TengyunGalriTecService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import tun.ShadowVpnServiceBuilder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Runs the app with Robolectric as its host and does the UI's part: starts the VPN, shows each
 * status and the first traffic figures, then stops it. Run with `mvn -B test -Dtest=VpnAppRun`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class])
class VpnAppRun {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Updates arrive from the runtime's asynchronous work, so thread-safe blocking queues pass the
     * snapshots to the test thread, which waits with a timeout.
     */
    private val statuses = LinkedBlockingQueue<GalriTecStatusSnapshot>()
    private val traffic = LinkedBlockingQueue<GalriTecTrafficSnapshot>()

    private fun printStatusesUntil(status: String) {
        while (true) {
            // Prints every status up to and including the wanted one; a 10 s gap with none gives
            // up with a notice instead of failing.
            val snapshot = statuses.poll(10, TimeUnit.SECONDS) ?: return println("no status within 10 s")
            println("status: ${snapshot.toMap()}")
            if (snapshot.status == status) return
        }
    }

    @Test
    fun run() {
        // The default notify delivers the current status at once, so the first line printed is
        // whatever the store held before the start.
        GalriTecStateStore.addStatusListener(app, { statuses += it })
        GalriTecStateStore.addTrafficListener(app, { traffic += it }, notifyImmediately = false)
        val service = Robolectric.buildService(TengyunGalriTecService::class.java, Intent(app, TengyunGalriTecService::class.java))
            .create()
            .startCommand(0, 1)
            .get()
        printStatusesUntil(GalriTecStatusSnapshot.STATE_CONNECTED)
        println("traffic: ${traffic.poll(10, TimeUnit.SECONDS)?.toMap()}")

        // The stop is sent as a second start command carrying ACTION_STOP, the way the system
        // would deliver it.
        service.onStartCommand(Intent(app, TengyunGalriTecService::class.java).setAction(TengyunGalriTecService.ACTION_STOP), 0, 2)
        printStatusesUntil(GalriTecStatusSnapshot.STATE_DISCONNECTED)
    }
}

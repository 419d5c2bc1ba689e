/*
 * Starts the real runtime from the service under Robolectric and checks, through the state store,
 * how start, stop, host commands, dropped command channels, service destruction and app start end.
 * Tests that need a tun install ShadowVpnServiceBuilder. The runtime works asynchronously, so each
 * test polls with await. Statuses are recorded in a synchronized list because they arrive from
 * other threads.
 */
package com.changzhi.tengyun.galritec.service

import android.content.Intent
import app.galritec.state.GalriTecStateStore
import app.galritec.state.GalriTecStatusSnapshot.Companion.STATE_CONNECTED
import app.galritec.state.GalriTecStatusSnapshot.Companion.STATE_DISCONNECTED
import app.galritec.state.GalriTecStatusSnapshot.Companion.STATE_DISCONNECTING
import app.galritec.state.GalriTecStatusSnapshot.Companion.STATE_ERROR
import app.galritec.state.GalriTecTrafficSnapshot
import app.runtime.AndroidSingBoxRuntime
import com.changzhi.tengyun.TengyunApplication
import io.nekohasekai.libbox.CommandClient
import io.nekohasekai.libbox.CommandClientHandler
import io.nekohasekai.libbox.CommandClientOptions
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.Libbox
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import tun.ShadowVpnServiceBuilder
import java.lang.reflect.Proxy
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class TengyunGalriTecServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val heard = Collections.synchronizedList(mutableListOf<String>())
    private val listener = GalriTecStateStore.StatusListener { heard += it.status }

    @Before
    fun listen() = GalriTecStateStore.addStatusListener(app, listener, notifyImmediately = false)

    @After
    fun stopListening() = GalriTecStateStore.removeStatusListener(listener)

    private fun await(condition: () -> Boolean) {
        // Polls every 10 ms for up to 10 s. On timeout the message carries the current status and
        // every status heard, to show where the flow stopped.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out at ${status()}; heard $heard" }
            Thread.sleep(10)
        }
    }

    private fun status() = GalriTecStateStore.getStatus()

    private fun startService(): ServiceController<TengyunGalriTecService> =
        Robolectric.buildService(TengyunGalriTecService::class.java, Intent(app, TengyunGalriTecService::class.java))
            .create()
            .startCommand(0, 1)

    private fun startConnected() = startService().also {
        // Waits for both the runtime's own started flag and the stored CONNECTED status.
        await { AndroidSingBoxRuntime.isStarted() && status().status == STATE_CONNECTED }
    }

    private fun stop(service: TengyunGalriTecService) {
        service.onStartCommand(Intent(app, TengyunGalriTecService::class.java).setAction(TengyunGalriTecService.ACTION_STOP), 0, 2)
        await { status().status == STATE_DISCONNECTED }
    }

    private fun hostClient(): CommandClient {
        // A dynamic proxy in which every handler method returns null, since the client here only
        // sends commands.
        val handler = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(CommandClientHandler::class.java)) { _, _, _ -> null }
        return Libbox.newCommandClient(handler as CommandClientHandler, CommandClientOptions()).apply { connect() }
    }

    @Test
    @Config(shadows = [ShadowVpnServiceBuilder::class])
    fun startConnectsAndTrafficReachesTheStore() {
        val service = startConnected().get()
        assertNotNull(status().connectedAtEpochMs)
        // Traffic reports come after CONNECTED, so the test waits for a non-zero memory figure
        // before checking goroutines.
        await { GalriTecStateStore.getTraffic().memory > 0 }
        assertTrue(GalriTecStateStore.getTraffic().goroutines > 0)
        stop(service)
    }

    @Test
    @Config(shadows = [ShadowVpnServiceBuilder::class])
    fun stopEndsDisconnected() {
        val service = startConnected().get()
        await { GalriTecStateStore.getTraffic().memory > 0 }
        // heard is cleared just before the stop, so its first entry is the DISCONNECTING stored
        // before the asynchronous stop and its last is the final DISCONNECTED.
        heard.clear()
        stop(service)
        assertEquals(STATE_DISCONNECTING, heard.first())
        assertEquals(STATE_DISCONNECTED, heard.last())
        assertEquals(GalriTecTrafficSnapshot(), GalriTecStateStore.getTraffic())
        // The runtime's stop callback also stopped the service itself.
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun startWithoutTunEndsInError() {
        startService()
        val message = "Unable to establish the VPN interface: VPN permission not granted."
        await { status().message == message }
        assertEquals(STATE_ERROR, status().status)
        assertFalse(AndroidSingBoxRuntime.isStarted())
    }

    @Test
    @Config(shadows = [ShadowVpnServiceBuilder::class])
    fun hostRequestsReachTheRuntime() {
        startConnected()
        val host = hostClient()
        host.serviceReload()
        // A reload from the host reopens the tun with the configuration's address and MTU, which
        // the runtime logs.
        await { ShadowLog.getLogsForTag("AndroidSingBoxRuntime").any { it.msg == "service reloaded: tun 172.19.0.1/30 mtu 9000" } }

        host.setSystemProxyEnabled(true)
        val proxy = host.getSystemProxyStatus()
        // This host has no system proxy, so available stays false, yet the enabled flag the host
        // set is kept while the runtime runs.
        assertFalse(proxy.available)
        assertTrue(proxy.enabled)

        host.serviceStop()
        await { status().status == STATE_DISCONNECTED && CommandServer.running == null }

        val service = startConnected().get()
        // After a restart the flag is false again, so it does not outlive the runtime that
        // received it.
        assertFalse(hostClient().getSystemProxyStatus().enabled)
        stop(service)
    }

    @Test
    @Config(shadows = [ShadowVpnServiceBuilder::class])
    fun droppedChannelEndsInError() {
        // A non-empty drop message becomes the stored error, and an empty one is replaced by a
        // fixed text.
        val cases = listOf("connection reset" to "connection reset", "" to "Android GalriTec command channel disconnected.")
        for ((dropMessage, expected) in cases) {
            startConnected()
            CommandServer.running!!.dropConnections(dropMessage)
            // Each case waits until no command server runs, so the next case can start afresh.
            await { status().status == STATE_ERROR && CommandServer.running == null }
            assertEquals(expected, status().message)
        }
    }

    @Test
    @Config(shadows = [ShadowVpnServiceBuilder::class])
    fun destroyedServiceDetachesWithoutStopCallback() {
        val controller = startConnected()
        // Destroying the service only detaches it: the runtime still winds down, but no stop
        // callback runs, so the stored status stays CONNECTED.
        controller.destroy()
        assertFalse(AndroidSingBoxRuntime.hasService())
        await { CommandServer.running == null }
        assertEquals(STATE_CONNECTED, status().status)
    }

    @Test
    fun appStartResetsStaleConnected() {
        GalriTecStateStore.updateStatus(app, STATE_CONNECTED)
        (app as TengyunApplication).onCreate()
        assertEquals(STATE_DISCONNECTED, status().status)
    }
}

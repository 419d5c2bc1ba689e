/*
 * Lets the sing-box core open its tun device through the VPN service's Builder. It holds the
 * descriptor of the interface it last established until the next openTun or close releases it.
 */
package app.runtime

import android.os.ParcelFileDescriptor
import com.changzhi.tengyun.galritec.service.TengyunGalriTecService
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.TunOptions
import java.net.InetAddress

/**
 * Answers the core's platform requests with the VPN service: the tun device it asks for is the
 * service's VPN interface.
 */
class PlatformBridge(private val service: TengyunGalriTecService) : PlatformInterface {
    /**
     * Volatile, so a descriptor written in openTun is seen by close when that runs on another
     * thread.
     */
    @Volatile private var tunDescriptor: ParcelFileDescriptor? = null

    override fun openTun(options: TunOptions): Int {
        val builder = service.Builder()
            .setMtu(options.mtu)
            .addAddress(InetAddress.getByName(options.inet4Address), options.inet4PrefixLength)
        if (options.autoRoute) {
            builder.addRoute(InetAddress.getByName("0.0.0.0"), 0)
        }
        val descriptor = builder.establish()
            ?: throw IllegalStateException("Unable to establish the VPN interface: VPN permission not granted.")
        // A reload opens a new interface in place of the old one.
        tunDescriptor?.close()
        tunDescriptor = descriptor
        // The core gets only the raw fd while this object keeps the ParcelFileDescriptor, so the
        // fd stays open until the next openTun or close.
        return descriptor.fd
    }

    fun close() {
        tunDescriptor?.close()
        tunDescriptor = null
    }
}

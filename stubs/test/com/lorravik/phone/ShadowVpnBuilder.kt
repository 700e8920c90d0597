// Stands in for the phone's VPN interface (VpnService.Builder, which fails under Robolectric). The TUN plays
// back the game's traffic: the raw IPv4 packets, back to back, of the file named by -Dphone.capture (none when
// none is named), from a second after establish() on, one every 2 ms, until the app closes the TUN.
package com.lorravik.phone

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.FileOutputStream
import java.net.InetAddress
import kotlin.concurrent.thread

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var realBuilder: VpnService.Builder

    @Implementation
    protected fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        realBuilder.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    protected fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        realBuilder.addRoute(InetAddress.getByName(address), prefixLength)

    // Throws NameNotFoundException for a package that is not installed, as Android does.
    @Implementation
    protected fun addAllowedApplication(packageName: String): VpnService.Builder {
        ReflectionHelpers.getField<VpnService>(realBuilder, "this$0").packageManager.getPackageInfo(packageName, 0)
        return realBuilder
    }

    @Implementation
    protected fun establish(): ParcelFileDescriptor {
        val tun = File.createTempFile("tun", ".ip").apply { deleteOnExit() }
        val descriptor = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_ONLY)
        val open = descriptor.fileDescriptor
        val packets = System.getProperty("phone.capture")?.let { File(it).readBytes() } ?: return descriptor
        thread(isDaemon = true, name = "Phone-TUN") {
            Thread.sleep(1_000)
            FileOutputStream(tun).use { out ->
                var at = 0
                while (at + 4 <= packets.size && open.valid()) {
                    val length = ((packets[at + 2].toInt() and 0xFF) shl 8 or (packets[at + 3].toInt() and 0xFF)).coerceIn(20, packets.size - at)
                    out.write(packets, at, length)
                    at += length
                    Thread.sleep(2)
                }
            }
        }
        return descriptor
    }
}

// Stands in for the native tun2socks library (hev-socks5-tunnel) with its UDP mirror: reads the IPv4 packets
// of the TUN descriptor, counts them and mirrors each UDP datagram; forwards nothing.
package hev.htproxy

import android.util.Log
import java.io.File
import java.io.FileInputStream

object TProxyService {
    private const val TAG = "LorravikTProxy"
    private const val RING = 512
    private val ring = arrayOfNulls<ByteArray>(RING)
    private val stats = LongArray(4)
    private val udpStats = LongArray(4)
    private val ports = LinkedHashSet<Pair<Int, Int>>()
    private var seq = 0L
    private var thread: Thread? = null
    @Volatile private var running = false

    @Synchronized
    fun TProxyStartService(configPath: String, fd: Int): Boolean {
        if (thread != null) return false
        // Only the tunnel's ipv4 address is taken from the config; every other setting, such as
        // the SOCKS server, is ignored by this stub, whereas the real library reads the whole
        // file.
        val ip = Regex("""ipv4:\s*'?(\d+)\.(\d+)\.(\d+)\.(\d+)""").find(File(configPath).readText())?.groupValues
            ?: return false
        val tunIp = (1..4).fold(0) { acc, i -> (acc shl 8) or ip[i].toInt() }
        val input = runCatching { FileInputStream("/proc/self/fd/$fd") }.getOrNull() ?: return false
        running = true
        thread = Thread {
            runCatching { input.use { while (running) onPacket(readPacket(it) ?: break, tunIp) } }
                .onFailure { Log.e(TAG, "TPROXY_READ_FAILED", it) }
            running = false
        }.apply { name = "Lorravik-TProxy"; isDaemon = true; start() }
        return true
    }

    fun TProxyStopService() {
        val t = synchronized(this) { thread.also { thread = null } } ?: return
        running = false
        t.interrupt()
        t.join()
    }

    fun TProxyIsRunning(): Boolean = running
    @Synchronized fun TProxyGetStats(): LongArray = stats.clone()
    @Synchronized fun TProxyGetUdpStats(): LongArray = udpStats.clone()
    @Synchronized fun TProxyGetUdpPorts(): IntArray = ports.flatMap { it.toList() }.toIntArray()
    @Synchronized fun TProxyGetMirrorSeq(): Long = seq

    @Synchronized
    fun TProxyReadMirror(seq: Long): ByteArray? =
        if (seq < 0 || seq >= this.seq || seq < this.seq - RING) null else ring[(seq % RING).toInt()]?.clone()

    // Um pacote IPv4 inteiro (pelo total length), ou null quando parado; no fim do arquivo espera mais dados.
    private fun readPacket(input: FileInputStream): ByteArray? {
        val head = readFully(input, ByteArray(4)) ?: return null
        // An IPv6 packet throws here and ends the reading thread, which logs TPROXY_READ_FAILED
        // and stops; the real tunnel carries IPv6 traffic as well.
        require(head[0].toInt() shr 4 == 4) { "not IPv4" }
        val rest = readFully(input, ByteArray(u16(head, 2) - 4)) ?: return null
        return head + rest
    }

    private fun readFully(input: FileInputStream, buf: ByteArray): ByteArray? {
        var off = 0
        while (off < buf.size) {
            if (!running) return null
            val n = input.read(buf, off, buf.size - off)
            if (n > 0) off += n else try { Thread.sleep(20) } catch (_: InterruptedException) { return null }
        }
        return buf
    }

    @Synchronized
    private fun onPacket(p: ByteArray, tunIp: Int) {
        val inbound = (u16(p, 16) shl 16 or u16(p, 18)) == tunIp
        val i = if (inbound) 2 else 0
        stats[i]++
        stats[i + 1] += p.size.toLong()
        val ihl = (p[0].toInt() and 0x0F) * 4
        if (p[9].toInt() != 17 || p.size < ihl + 8) return
        val src = u16(p, ihl)
        val dst = u16(p, ihl + 2)
        val remote = if (inbound) src else dst
        val payload = p.copyOfRange(ihl + 8, minOf(p.size, ihl + u16(p, ihl + 4)))
        udpStats[if (inbound) 1 else 0]++
        udpStats[if (inbound) 3 else 2] = remote.toLong()
        ports += (if (inbound) dst else src) to remote
        ring[(seq % RING).toInt()] = byteArrayOf(if (inbound) 0 else 1, remote.toByte(), (remote shr 8).toByte(), 0) + payload
        seq++
    }

    private fun u16(b: ByteArray, at: Int) = (b[at].toInt() and 0xFF shl 8) or (b[at + 1].toInt() and 0xFF)
}

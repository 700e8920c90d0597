// Stands in for the native local SOCKS5 server (hev-socks5-server): SOCKS5 CONNECT without authentication
// (RFC 1928) on the listen-address and port of the config, relaying both ways.
package com.lorravik.android

import android.util.Log
import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

object Socks5Service {
    private const val TAG = "LorravikSocks5"
    private var server: ServerSocket? = null
    private val open = HashSet<Closeable>()
    private val threads = HashSet<Thread>()

    @Synchronized
    fun isRunning(): Boolean = server != null

    fun start(configPath: String): Boolean {
        val socket = try {
            val yaml = File(configPath).readText()
            fun value(key: String) = Regex("""(?m)^\s*$key:\s*'?([^'\s]+)""").find(yaml)!!.groupValues[1]
            ServerSocket(value("port").toInt(), 50, InetAddress.getByName(value("listen-address")))
        } catch (e: Exception) {
            Log.e(TAG, "SOCKS5_BIND_FAILED", e)
            return false
        }
        synchronized(this) {
            if (server != null) return false.also { socket.close() }
            server = socket
        }
        spawn { while (true) socket.accept().let { if (track(it)) spawn { serve(it) } } }
        return true
    }

    fun stop() {
        val all = synchronized(this) { server?.let { open += it }; server = null; open.toList().also { open.clear() } }
        all.forEach { runCatching { it.close() } }
        while (true) (synchronized(this) { threads.firstOrNull() } ?: break).join()
    }

    private fun serve(client: Socket) {
        val remote = Socket()
        try {
            val input = DataInputStream(client.getInputStream())
            val out = client.getOutputStream()
            fun bytes(n: Int) = ByteArray(n).also { input.readFully(it) }
            if (input.readUnsignedByte() != 5) return
            if (0.toByte() !in bytes(input.readUnsignedByte())) return out.write(byteArrayOf(5, -1))
            out.write(byteArrayOf(5, 0))
            val (_, cmd, _, atyp) = bytes(4).map { it.toInt() }
            val address = when (atyp) {
                1 -> InetAddress.getByAddress(bytes(4))
                3 -> String(bytes(input.readUnsignedByte())).let { runCatching { InetAddress.getByName(it) }.getOrNull() }
                4 -> InetAddress.getByAddress(bytes(16))
                else -> return reply(out, 8)
            } ?: return reply(out, 4)
            val port = input.readUnsignedShort()
            if (cmd != 1) return reply(out, 7)
            if (!track(remote)) return
            try {
                remote.connect(InetSocketAddress(address, port), 10_000)
            } catch (_: IOException) {
                return reply(out, 5)
            }
            reply(out, 0, remote.localSocketAddress as InetSocketAddress)
            val up = spawn { pipe(client, remote) }
            pipe(remote, client)
            up?.join()
        } finally {
            close(client)
            close(remote)
        }
    }

    private fun reply(out: OutputStream, rep: Int, bound: InetSocketAddress? = null) {
        val addr = bound?.address?.address ?: ByteArray(4)
        val port = bound?.port ?: 0
        val atyp: Byte = if (addr.size == 4) 1 else 4
        out.write(byteArrayOf(5, rep.toByte(), 0, atyp) + addr + byteArrayOf((port shr 8).toByte(), port.toByte()))
    }

    private fun pipe(from: Socket, to: Socket) {
        try {
            from.getInputStream().copyTo(to.getOutputStream())
        } finally {
            runCatching { to.shutdownOutput() }
        }
    }

    @Synchronized
    private fun track(c: Closeable): Boolean = (server != null).also { if (it) open += c else c.close() }

    private fun close(c: Closeable) {
        synchronized(this) { open -= c }
        runCatching { c.close() }
    }

    @Synchronized
    private fun spawn(body: () -> Unit): Thread? {
        if (server == null) return null
        return Thread {
            try {
                body()
            } catch (_: IOException) {
            } finally {
                synchronized(this) { threads -= Thread.currentThread() }
            }
        }.also {
            threads += it
            it.name = "Lorravik-Socks5"
            it.isDaemon = true
            it.start()
        }
    }
}

package com.lorravik.android

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Builds Photon protocol 18 UDP payloads, and IPv4 packets for capture files, for the tests. */
object PhotonPackets {
    private var sequence = 0

    fun event(code: Int, params: Map<Int, Any?>): ByteArray = packet(reliable(eventMessage(code, params)))

    fun eventMessage(code: Int, params: Map<Int, Any?>): ByteArray = message(4, byteArrayOf(1) + table(params + (252 to code)))

    fun request(code: Int, params: Map<Int, Any?>): ByteArray = packet(reliable(message(2, byteArrayOf(code.toByte()) + table(params))))

    fun response(code: Int, params: Map<Int, Any?>): ByteArray =
        packet(reliable(message(3, byteArrayOf(code.toByte(), 0, 0, 8) + table(params))))

    fun reliable(message: ByteArray, seq: Int = ++sequence): ByteArray = command(6, seq, message)

    fun unreliable(message: ByteArray): ByteArray = command(7, ++sequence, ByteArray(4) + message)

    /** The message cut into [parts] fragment commands of one reassembly. */
    fun fragments(message: ByteArray, parts: Int): List<ByteArray> {
        val start = sequence + 1
        sequence += parts
        val size = (message.size + parts - 1) / parts
        return (0 until parts).map { index ->
            val offset = index * size
            val data = message.copyOfRange(offset, minOf(message.size, offset + size))
            command(8, start + index, ints(start, parts, index, message.size, offset) + data)
        }
    }

    fun packet(vararg commands: ByteArray, flags: Int = 0): ByteArray =
        byteArrayOf(0, 1, flags.toByte(), commands.size.toByte()) + ints(0, 7) + commands.fold(ByteArray(0)) { all, c -> all + c }

    /** An IPv4/UDP packet as a TUN delivers it. */
    fun ipv4Udp(source: String, sourcePort: Int, destination: String, destinationPort: Int, payload: ByteArray): ByteArray {
        val buffer = ByteBuffer.allocate(28 + payload.size)
        buffer.put(0x45).put(0).putShort((28 + payload.size).toShort()).putInt(0).put(64).put(17).putShort(0)
        source.split('.').forEach { buffer.put(it.toInt().toByte()) }
        destination.split('.').forEach { buffer.put(it.toInt().toByte()) }
        buffer.putShort(sourcePort.toShort()).putShort(destinationPort.toShort()).putShort((8 + payload.size).toShort()).putShort(0)
        return buffer.put(payload).array()
    }

    private fun message(kind: Int, body: ByteArray) = byteArrayOf(0xF3.toByte(), kind.toByte()) + body

    private fun command(type: Int, seq: Int, body: ByteArray) = byteArrayOf(type.toByte(), 0, 1, 4) + ints(12 + body.size, seq) + body

    private fun ints(vararg values: Int) = ByteBuffer.allocate(4 * values.size).order(ByteOrder.BIG_ENDIAN).apply { values.forEach { putInt(it) } }.array()

    private fun table(params: Map<Int, Any?>): ByteArray {
        val out = ByteArrayOutputStream()
        varUInt(out, params.size.toLong())
        params.forEach { (key, value) ->
            out.write(key)
            value(out, value)
        }
        return out.toByteArray()
    }

    private fun value(out: ByteArrayOutputStream, value: Any?) {
        when (value) {
            null -> out.write(8)
            is Boolean -> out.write(if (value) 28 else 27)
            is Int -> { out.write(9); varUInt(out, ((value shl 1) xor (value shr 31)).toLong() and 0xFFFFFFFFL) }
            is Long -> { out.write(10); varUInt(out, (value shl 1) xor (value shr 63)) }
            is Float -> { out.write(5); out.write(le(value)) }
            is String -> { out.write(7); string(out, value) }
            is ByteArray -> { out.write(0x43); varUInt(out, value.size.toLong()); out.write(value) }
            is FloatArray -> { out.write(0x45); varUInt(out, value.size.toLong()); value.forEach { out.write(le(it)) } }
            is IntArray -> { out.write(0x49); varUInt(out, value.size.toLong()); value.forEach { varUInt(out, ((it shl 1) xor (it shr 31)).toLong() and 0xFFFFFFFFL) } }
            is Array<*> -> { out.write(0x47); varUInt(out, value.size.toLong()); value.forEach { string(out, it as String) } }
            else -> error("unsupported ${value::class}")
        }
    }

    fun le(value: Float): ByteArray = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(value).array()

    private fun string(out: ByteArrayOutputStream, value: String) {
        val bytes = value.toByteArray()
        varUInt(out, bytes.size.toLong())
        out.write(bytes)
    }

    private fun varUInt(out: ByteArrayOutputStream, value: Long) {
        var rest = value
        while (rest >= 0x80) {
            out.write(((rest and 0x7F) or 0x80).toInt())
            rest = rest ushr 7
        }
        out.write(rest.toInt())
    }
}

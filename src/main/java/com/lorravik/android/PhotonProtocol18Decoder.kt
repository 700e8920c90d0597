/*
 * Parses datagrams into commands, reassembles fragmented messages and decodes their parameter
 * tables, then hands each decoded event, request or response to its callback. receive walks the
 * commands after a 12-byte header and drops repeated type 6 and 8 commands. Type 6 and 7 payloads
 * go to reliable, and type 8 payloads go to fragment, which buffers pieces in segments and passes
 * each completed buffer back to reliable. reliable picks a decoder by message type, and Reader
 * walks the bytes with bounds checks, returning null or defaults instead of throwing on short
 * input. Both collections persist across calls and are not synchronized.
 */
package com.lorravik.android

import java.nio.ByteBuffer
import java.nio.ByteOrder

class PhotonProtocol18Decoder(
    private val onEvent: (PhotonEvent) -> Unit,
    private val onRequest: (PhotonOperation) -> Unit = {},
    private val onResponse: (PhotonOperation) -> Unit = {}
) {
    // Pending reassemblies keyed by unsigned sequence; insertion order lets fragment evict the
    // oldest entry first.
    private val segments = LinkedHashMap<Long, Segment>()
    // Keys of commands already handled; insertion order lets receive drop the oldest once more
    // than 8,192 are held, after which an old duplicate would be processed again.
    private val receivedReliable = LinkedHashSet<String>()

    // Returns false when the guard rejects the packet, the header length byte is 1, or a command
    // is truncated or malformed, but commands handled before that point have already reached the
    // callbacks. direction only enters the dedup key, so identical bytes seen in two directions
    // are both processed.
    fun receive(payload: ByteArray, direction: Int = 0): Boolean {
        if (!PhotonPacketGuard.accepts(payload)) return false
        val headerLength = u8(payload, 2)
        val commandCount = u8(payload, 3)
        if (headerLength == 1) return false
        // Each command has a 12-byte header whose big-endian length at offset 4 includes that
        // header; for example, length 30 at pos 12 gives content bytes 24 to 41 and the next
        // command at 42.
        var pos = 12
        for (index in 0 until commandCount) {
            if (pos + 12 > payload.size) return false
            val type = u8(payload, pos)
            val payloadLength = beInt(payload, pos + 4)
            val payloadStart = pos + 12
            val declaredContent = payloadLength - 12
            if (declaredContent < 0) return false
            val nextCommand = payloadStart + declaredContent
            // Compared as the bytes left, so a length near Int.MAX_VALUE can't wrap past the check.
            if (declaredContent > payload.size - payloadStart) return false
            if (type == 6 || type == 8) {
                // The key joins direction, the int at packet offset 8, the first two packet bytes,
                // the command's byte 1, the command's int at offset 8 and the type.
                val reliableKey = "$direction:${beInt(payload, 8)}:${u8(payload, 0)}:${u8(payload, 1)}:${u8(payload, pos + 1)}:${beInt(payload, pos + 8)}:$type"
                // Duplicates are skipped but still advance to the next command.
                if (!receivedReliable.add(reliableKey)) {
                    pos = nextCommand
                    continue
                }
                if (receivedReliable.size > 8_192) receivedReliable.remove(receivedReliable.first())
            }
            when (type) {
                6 -> reliable(payload, payloadStart, declaredContent)
                7 -> {
                    // At least 4 content bytes keep payloadLength - 16 from going negative.
                    if (declaredContent < 4) return false
                    // Type 7 commands carry a 16-byte header.
                    reliable(payload, pos + 16, payloadLength - 16)
                }
                8 -> fragment(payload, payloadStart, declaredContent)
            }
            pos = nextCommand
        }
        return true
    }

    // Byte 1 selects the message type and the body follows the first two bytes; unknown types are
    // ignored, and a null from a decoder means no callback.
    private fun reliable(src: ByteArray, start: Int, length: Int) {
        if (length < 2 || start + length > src.size) return
        val messageStart = start + 2
        val messageType = u8(src, start + 1)
        val contentLength = length - 2
        if (contentLength <= 0) return
        when (messageType) {
            2 -> decodeOperation(src, messageStart, contentLength, response = false)?.let(onRequest)
            3, 7 -> decodeOperation(src, messageStart, contentLength, response = true)?.let(onResponse)
            4 -> decodeEvent(src, messageStart, contentLength)?.let(onEvent)
        }
    }

    // The 20-byte fragment header holds the sequence at 0, the total length at 12 and the offset
    // at 16; fragments outside a total of 1..1,048,576, or whose data would run past the total,
    // are dropped.
    private fun fragment(src: ByteArray, start: Int, length: Int) {
        if (length < 20 || start + length > src.size) return
        // Masking to a Long keeps sequences above Int.MAX_VALUE as positive keys.
        val sequence = beInt(src, start).toLong() and 0xFFFF_FFFFL
        val totalLength = beInt(src, start + 12)
        val fragmentOffset = beInt(src, start + 16)
        val dataStart = start + 20
        val dataLength = start + length - dataStart
        if (totalLength !in 1..1_048_576 || fragmentOffset < 0 || dataLength < 0 || dataLength > totalLength - fragmentOffset) return
        // Keep at most 64 pending reassemblies, evicting the oldest.
        if (segments.size >= 64 && !segments.containsKey(sequence)) {
            segments.remove(segments.keys.first())
        }
        val segment = segments.getOrPut(sequence) {
            Segment(totalLength, ByteArray(totalLength))
        }
        // A different total for a known sequence discards the partial buffer along with this
        // fragment.
        if (segment.total != totalLength) {
            segments.remove(sequence)
            return
        }
        // Repeated offsets are ignored, so completion is judged by the summed lengths of distinct
        // offsets, not by which bytes were covered.
        if (segment.seen.add(fragmentOffset)) {
            src.copyInto(segment.data, destinationOffset = fragmentOffset, startIndex = dataStart, endIndex = dataStart + dataLength)
            segment.written += dataLength
        }
        // Example: total 100 with fragments at offsets 0 and 60 carrying 60 and 40 bytes reaches
        // written 100, and the joined buffer is parsed as one message.
        if (segment.written >= segment.total) {
            segments.remove(sequence)
            reliable(segment.data, 0, segment.data.size)
        }
    }

    // Reads the operation byte, then for responses a 16-bit return code and a debug value, then
    // the parameter table; a missing byte or a rejected table yields null.
    private fun decodeOperation(src: ByteArray, start: Int, length: Int, response: Boolean): PhotonOperation? {
        val r = Reader(src, start, start + length)
        if (!r.has(1)) return null
        val operation = r.readByte()
        val returnCode = if (response) {
            if (!r.has(2)) return null
            r.shortValue().toInt()
        } else null
        // The debug message of a response is read and dropped.
        if (response && r.has(1)) r.value(r.readByte())
        val parameters = r.parameterTable() ?: return null
        return PhotonOperation(operation, parameters, returnCode)
    }

    private fun decodeEvent(src: ByteArray, start: Int, length: Int): PhotonEvent? {
        val r = Reader(src, start, start + length)
        if (!r.has(1)) return null
        val code = r.readByte()
        val parameters = r.parameterTable() ?: return null
        return PhotonEvent(code, parameters)
    }

    // Throws if fewer than four bytes remain at o.
    private fun beInt(b: ByteArray, o: Int): Int = ByteBuffer.wrap(b, o, 4).order(ByteOrder.BIG_ENDIAN).int
    private fun u8(b: ByteArray, o: Int): Int = b[o].toInt().and(0xFF)

    // Cursor over b from p up to the exclusive end; reads past end give 0, empty or null rather
    // than throwing, and depth counts nested value calls.
    private class Reader(private val b: ByteArray, private var p: Int, private val end: Int) {
        private val maxDepth = 100
        private var depth = 0
        // Comparing end - p instead of p + n keeps a huge n from overflowing.
        fun has(n: Int) = n in 0..Int.MAX_VALUE && p >= 0 && end - p >= n
        fun readByte(): Int = if (has(1)) b[p++].toInt().and(0xFF) else 0
        private fun bytes(n: Int): ByteArray? = if (has(n)) b.copyOfRange(p, p + n).also { p += n } else null
        // Low byte first, so bytes 0x34 0x12 give 0x1234.
        private fun u16(): Int = readByte() or (readByte() shl 8)
        private fun i16(): Short = u16().toShort()
        fun shortValue(): Short = i16()
        // Floating point values are little-endian.
        private fun f32(): Float { val v = bytes(4) ?: return 0f; return ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN).float }
        private fun f64(): Double { val v = bytes(8) ?: return 0.0; return ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN).double }
        // Base-128 varint with the low group first: at most five bytes here and ten in varULong,
        // and input that ends or hits the limit without a terminating byte gives 0. Example: 0xAC
        // 0x02 gives 0x2C + (2 shl 7) = 300.
        private fun varUInt(): Long { var r = 0L; var shift = 0; while (shift < 35 && has(1)) { val v = readByte(); r = r or ((v and 0x7F).toLong() shl shift); if ((v and 0x80) == 0) return r; shift += 7 }; return 0L }
        private fun varULong(): Long { var r = 0L; var shift = 0; while (shift < 70 && has(1)) { val v = readByte(); r = r or ((v and 0x7F).toLong() shl shift); if ((v and 0x80) == 0) return r; shift += 7 }; return 0L }
        // Zigzag mapping: 0 gives 0, 1 gives -1, 2 gives 1, 3 gives -2.
        private fun zigInt(): Int { val v = varUInt().toInt(); return (v ushr 1).xor(-(v and 1)) }
        private fun zigLong(): Long { val v = varULong(); return (v ushr 1) xor -(v and 1L) }
        // A negative or too-long length returns an empty string without moving past the text.
        private fun string(): String { val n = varUInt().toInt(); if (n < 0 || !has(n)) return ""; return String(bytes(n)!!, Charsets.UTF_8) }

        // Each entry needs at least two bytes, so a count above the remaining bytes is rejected
        // before allocating; a repeated code keeps the last value.
        fun parameterTable(): Map<Int, Any?>? {
            val count = varUInt().toInt()
            if (count < 0 || count > 65_536 || count > end - p) return null
            val values = HashMap<Int, Any?>(count)
            repeat(count) {
                if (!has(2)) return null
                val code = readByte()
                val type = readByte()
                values[code] = value(type)
            }
            return values
        }

        private fun dictionary(): Map<Any, Any?>? {
            if (!has(2)) return null
            val keyType = readByte()
            val valueType = readByte()
            val count = varUInt().toInt()
            if (count < 0 || count > 65_536) return null
            val result = HashMap<Any, Any?>()
            repeat(count) {
                // A type of 0 means each entry carries its own type byte.
                val entryKeyType = if (keyType == 0) readByte() else keyType
                val entryValueType = if (valueType == 0) readByte() else valueType
                val key = value(entryKeyType)
                val mapped = value(entryValueType)
                // Keys of other types, including null and arrays, are still read so the cursor
                // advances, but they are dropped; arrays would compare by identity.
                if (key is Number || key is String || key is Boolean) result[key] = mapped
            }
            return result
        }

        // Types below 128 (only 19 reaches here) have an extra type byte before the length, while
        // types from 128 carry only the length.
        private fun custom(type: Int): ByteArray? {
            if (type < 128 && !has(1)) return null
            if (type < 128) readByte()
            val length = varUInt().toInt()
            if (length < 0 || length > 65_536 || !has(length)) return null
            return bytes(length)
        }

        private fun objectArray(): Array<Any?>? {
            val count = varUInt().toInt()
            if (count !in 0..65_536) return null
            // Elements past the end of input become null.
            return Array(count) { if (has(1)) value(readByte()) else null }
        }

        private fun nestedArray(): Array<Any?>? {
            val count = varUInt().toInt()
            // The type byte and at least a byte per element must remain, so a count above the
            // remaining bytes is rejected before allocating.
            if (count !in 0..65_536 || !has(count + 1)) return null
            val t = readByte()
            return Array(count) { value(t) }
        }

        private fun typedArray(t: Int): Any? {
            val n = varUInt().toInt()
            if (n !in 0..65_536) return null
            return when (t) {
                // Booleans are packed eight per byte, lowest bit first; n = 10 reads 2 bytes.
                2 -> { val src = bytes((n + 7) / 8) ?: return null; BooleanArray(n) { (src[it / 8].toInt() and (1 shl (it % 8))) != 0 } }
                3 -> bytes(n)
                4 -> ShortArray(n) { i16() }
                5 -> FloatArray(n) { f32() }
                6 -> DoubleArray(n) { f64() }
                7 -> Array(n) { string() }
                9 -> IntArray(n) { zigInt() }
                10 -> LongArray(n) { zigLong() }
                20, 21 -> Array(n) { dictionary() }
                // Each element takes at least a byte, as for nested arrays.
                else -> if (!has(n)) null else Array(n) { value(t) }
            }
        }

        fun value(t: Int): Any? {
            // Values nested deeper than maxDepth end decoding of the rest of the message.
            if (depth >= maxDepth) {
                // With p at end every later has() fails, so the remaining reads give defaults.
                p = end
                return null
            }
            depth++
            try {
                return decodeValue(t)
            } finally {
                depth--
            }
        }

        // Types 27 to 34 read no bytes and give fixed values; 11 to 18 read one or two unsigned
        // bytes, with even codes negated and 15 to 18 widened to Long.
        private fun decodeValue(t: Int): Any? = when {
            t >= 128 -> custom(t)
            else -> when (t) {
                0 -> null
                2 -> readByte() != 0
                3 -> readByte()
                4 -> i16()
                5 -> f32()
                6 -> f64()
                7 -> string()
                8 -> null
                9 -> zigInt()
                10 -> zigLong()
                11 -> readByte()
                12 -> -readByte()
                13 -> u16()
                14 -> -u16()
                15 -> readByte().toLong()
                16 -> -readByte().toLong()
                17 -> u16().toLong()
                18 -> -u16().toLong()
                19 -> custom(t)
                20, 21 -> dictionary()
                23 -> objectArray()
                24 -> mapOf("operationCode" to readByte(), "parameters" to parameterTable())
                25 -> mapOf("operationCode" to readByte(), "returnCode" to i16(), "debug" to if (has(1)) value(readByte()) else null, "parameters" to parameterTable())
                26 -> mapOf("code" to readByte(), "parameters" to parameterTable())
                27 -> false
                28 -> true
                29 -> 0.toShort()
                30 -> 0
                31 -> 0L
                32 -> 0f
                33 -> 0.0
                34 -> 0
                // Exactly 64 is an array of arrays sharing one element type; any other code with
                // bit 0x40 set is a typed array of the code without that bit, so 0x49 gives an
                // IntArray.
                64 -> nestedArray()
                else -> if ((t and 0x40) == 0x40) typedArray(t and 0x40.inv()) else null
            }
        }
    }

    // total and data are fixed by the first fragment; written sums the lengths copied at the
    // offsets in seen.
    private data class Segment(val total: Int, val data: ByteArray, var written: Int = 0, val seen: MutableSet<Int> = HashSet())
}

/*
 * Rejects null payloads, those under 12 bytes, and those whose third byte is 1.
 */
package com.lorravik.android

object PhotonPacketGuard {
    const val MIN_PACKET_SIZE = 12

    fun accepts(payload: ByteArray?): Boolean = payload != null &&
        payload.size >= MIN_PACKET_SIZE &&
        payload[2].toInt() != 1
}

package com.lorravik.android

/** Hands the running radar's state from LorravikVpnService to the overlay. */
object RadarOverlayBridge {
    @Volatile
    var state: RadarState? = null
        private set

    fun setState(value: RadarState?) {
        state = value
    }
}

package com.lorravik.android

import java.util.concurrent.ConcurrentHashMap

/**
 * Current map id, and every map id that was set before.
 */
object PlayerZoneThreat {
    private val knownMaps = ConcurrentHashMap.newKeySet<String>()

    @Volatile
    var mapId: String? = null
        private set

    fun setMapId(value: String?) {
        mapId = value
        if (!value.isNullOrBlank()) knownMaps += value
    }

    fun isKnown(value: String): Boolean = value in knownMaps
}

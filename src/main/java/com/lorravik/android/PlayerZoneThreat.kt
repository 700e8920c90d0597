package com.lorravik.android

import java.util.concurrent.ConcurrentHashMap

/**
 * Every map id that was set, so a known map is recognised again.
 */
object PlayerZoneThreat {
    private val knownMaps = ConcurrentHashMap.newKeySet<String>()

    fun setMapId(value: String?) {
        if (!value.isNullOrBlank()) knownMaps += value
    }

    fun isKnown(value: String): Boolean = value in knownMaps
}

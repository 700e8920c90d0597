/*
 * Tracks a current and a pending map id from map-join, join-finished and cluster-change events,
 * and passes each accepted id to PlayerZoneThreat.setMapId. Both fields are @Volatile with private
 * setters, so only these handlers change them and other threads see the latest write.
 */
package com.lorravik.android

class MapState {
    @Volatile
    var currentMapId: String? = null
        private set

    @Volatile
    var pendingMapId: String? = null
        private set

    /**
     * Returns null for unconfirmed or unlikely ids. Otherwise it sets both fields to the id and
     * returns it.
     */
    fun onMistsJoined(map: String?, confirmed: Boolean): String? {
        if (!confirmed) return null
        if (!isLikely(map)) return null
        pendingMapId = map
        currentMapId = map
        PlayerZoneThreat.setMapId(map)
        return map
    }

    /**
     * Promotes the pending id only if it passes isLikely and differs from the current one. A
     * repeat returns null and skips setMapId.
     */
    fun onJoinFinished(): String? {
        val candidate = pendingMapId
        if (!isLikely(candidate)) return null
        if (candidate == currentMapId) return null
        currentMapId = candidate
        PlayerZoneThreat.setMapId(candidate)
        return candidate
    }

    fun onJoiningMap(values: Collection<Any?>): String? {
        val candidates = mutableListOf<String>()
        for (value in values) {
            if (value is String) {
                candidates += value
            }
        }
        // A String that PlayerZoneThreat.isKnown accepts wins over one that only passes isLikely.
        // With no String match, both fields and the zone map id are cleared.
        val candidate = candidates.firstOrNull { PlayerZoneThreat.isKnown(it) } ?: candidates.firstOrNull { isLikely(it) }
        if (candidate == null) {
            pendingMapId = null
            currentMapId = null
            PlayerZoneThreat.setMapId(null)
            return null
        }

        pendingMapId = candidate
        currentMapId = candidate
        PlayerZoneThreat.setMapId(candidate)
        return candidate
    }

    fun onChangeCluster(value: Any?): String? {
        // The value is stringified first, so a number such as 4201 passes the four-digit rule.
        val candidate = value?.toString()?.takeIf { isLikely(it) } ?: return null
        pendingMapId = candidate
        currentMapId = candidate
        PlayerZoneThreat.setMapId(candidate)
        return candidate
    }

    private fun isLikely(value: String?): Boolean {
        if (value.isNullOrBlank()) return false
        if (PlayerZoneThreat.isKnown(value)) return true
        // Ids starting with four digits count as likely, for example "4000X". Any other id must
        // contain one of the markers below once uppercased.
        if (value.length >= 4 && value.take(4).all { it.isDigit() }) return true
        val upper = value.uppercase()
        return listOf(
            "DNG", "TNL", "PSG", "HIDEOUT", "ISLAND", "ARENA", "CORRUPT", "OPENPVP", "ROAD", "ROADS",
            "AVALON", "MIST", "MISTS", "ABBEY",
        ).any { upper.contains(it) }
    }
}

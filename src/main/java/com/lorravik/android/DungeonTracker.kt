/*
 * Keeps detected dungeons in a concurrent map keyed by transport id: upsert overwrites and logs,
 * remove logs only when an entry existed, and snapshot returns the entries sorted by id.
 */
package com.lorravik.android

import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/**
 * Registro de dungeons detectadas, indexado por id.
 */
class DungeonTracker {

    companion object { private const val TAG = "LorravikDungeons" }

    private val entries = ConcurrentHashMap<Long, DetectedDungeon>()

    fun upsert(d: DetectedDungeon) {
        entries[d.transportId] = d
        // Emite todo update, não só o primeiro
        Log.i(TAG, "DUNGEON id=${d.transportId} type=${d.category} name=${d.name} tier=${d.tier} enchant=${d.enchantment} x=${d.x} y=${d.y}")
    }

    fun remove(id: Long) {
        if (entries.remove(id) != null) Log.d(TAG, "DUNGEON_LEAVE id=$id")
    }

    fun clear() = entries.clear()

    /**
     * Sorting gives callers a stable order, since the map's own iteration order is unspecified.
     */
    fun snapshot(): List<DetectedDungeon> = entries.values.sortedBy { it.transportId }
}

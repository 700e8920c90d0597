package com.lorravik.android

import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/**
 * The local player, kept apart from the other players, which are indexed by id. Events for an
 * unknown id change nothing.
 */
class PlayerTracker {
    private val players = ConcurrentHashMap<Int, DetectedPlayer>()

    @Volatile
    private var local: DetectedPlayer? = null

    // A null argument leaves that field as it was.
    @Synchronized
    fun updateLocal(
        id: Int? = null,
        name: String? = null,
        faction: Int? = null,
        x: Float? = null,
        y: Float? = null,
        hpMax: Float? = null,
        hpCurrent: Float? = null,
    ) {
        val current = local ?: DetectedPlayer(id ?: 0)
        val updated = current.copy(id = id ?: current.id, lastSeenMs = System.currentTimeMillis())
        name?.let { updated.name = it }
        faction?.let { updated.faction = it }
        if (x != null && y != null) {
            updated.x = x
            updated.y = y
            updated.hasPosition = true
        }
        hpMax?.let { updated.maxHealth = it }
        hpCurrent?.let { updated.currentHealth = it }
        local = updated
    }

    fun localPlayer(): DetectedPlayer? = local?.copy()

    fun onNewCharacter(
        id: Int,
        name: String,
        guild: String,
        alliance: String,
        faction: Int,
        x: Float,
        y: Float,
        currentHealth: Float,
        maxHealth: Float,
        mounted: Boolean,
        equipment: IntArray,
    ) {
        if (id == local?.id) return
        players[id] = DetectedPlayer(id, name, guild, alliance, faction, x, y, false, currentHealth, maxHealth, mounted, equipment)
        Log.i(TAG, "PLAYER_NEW id=$id name=$name guild=$guild alliance=$alliance faction=$faction total=${players.size}")
    }

    fun onHealth(id: Int, current: Float?, max: Float?) {
        players[id]?.let { player ->
            current?.let { player.currentHealth = it }
            max?.let { player.maxHealth = it }
            player.lastSeenMs = System.currentTimeMillis()
        }
    }

    fun onEquipment(id: Int, equipment: IntArray) {
        players[id]?.let {
            it.equipment = equipment
            it.lastSeenMs = System.currentTimeMillis()
        }
    }

    fun onMounted(id: Int, mounted: Boolean) {
        players[id]?.let {
            it.mounted = mounted
            it.lastSeenMs = System.currentTimeMillis()
        }
    }

    fun onFaction(id: Int, faction: Int) {
        players[id]?.let {
            it.faction = faction
            it.lastSeenMs = System.currentTimeMillis()
        }
    }

    fun onMove(id: Int, x: Float, y: Float) {
        players[id]?.let {
            it.x = x
            it.y = y
            it.hasPosition = true
            it.lastSeenMs = System.currentTimeMillis()
        }
    }

    fun onLeave(id: Int) {
        if (players.remove(id) != null) Log.i(TAG, "PLAYER_LEAVE id=$id total=${players.size}")
    }

    fun clearOthers() = players.clear()

    fun snapshot(): List<DetectedPlayer> = players.values.map { it.copy() }.sortedBy { it.id }

    companion object {
        private const val TAG = "LorravikPlayers"
    }
}

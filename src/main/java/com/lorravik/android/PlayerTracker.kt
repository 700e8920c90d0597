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

    fun onHealth(id: Int, current: Float?, max: Float?) = update(id) {
        current?.let { currentHealth = it }
        max?.let { maxHealth = it }
    }

    fun onEquipment(id: Int, equipment: IntArray) = update(id) { this.equipment = equipment }

    fun onMounted(id: Int, mounted: Boolean) = update(id) { this.mounted = mounted }

    fun onFaction(id: Int, faction: Int) = update(id) { this.faction = faction }

    fun onMove(id: Int, x: Float, y: Float) = update(id) {
        this.x = x
        this.y = y
        hasPosition = true
    }

    fun onLeave(id: Int) {
        if (players.remove(id) != null) Log.i(TAG, "PLAYER_LEAVE id=$id total=${players.size}")
    }

    fun clearOthers() = players.clear()

    fun snapshot(): List<DetectedPlayer> = players.values.map { it.copy() }.sortedBy { it.id }

    private fun update(id: Int, change: DetectedPlayer.() -> Unit) {
        players[id]?.apply {
            change()
            lastSeenMs = System.currentTimeMillis()
        }
    }

    companion object {
        private const val TAG = "LorravikPlayers"
    }
}

/*
 * Holds one player entry: fixed id, mutable name, affiliations, position, health and equipment.
 */
package com.lorravik.android

/**
 * hasPosition tells a real position from the 0f defaults; equals compares equipment by array
 * reference.
 */
data class DetectedPlayer(
    val id: Int,
    var name: String = "Unknown",
    var guild: String = "",
    var alliance: String = "",
    var faction: Int = 0,
    var x: Float = 0f,
    var y: Float = 0f,
    var hasPosition: Boolean = false,
    var currentHealth: Float = 0f,
    var maxHealth: Float = 0f,
    var mounted: Boolean = false,
    var equipment: IntArray = intArrayOf(),
    var lastSeenMs: Long = System.currentTimeMillis()
)

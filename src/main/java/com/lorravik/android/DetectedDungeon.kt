/*
 * Holds one dungeon entry: a fixed transportId plus mutable position, labels and levels.
 */
package com.lorravik.android

/**
 * lastSeenMs starts at construction time in epoch milliseconds.
 */
data class DetectedDungeon(
    val transportId: Long,
    var x: Float,
    var y: Float,
    var category: String,
    var prefab: String = "",
    var tier: Int = 0,
    var name: String = "Dungeon",
    var enchantment: Int = 0,
    var baseName: String = "",
    var powerLevel: Int = 0,
    var lastSeenMs: Long = System.currentTimeMillis()
)

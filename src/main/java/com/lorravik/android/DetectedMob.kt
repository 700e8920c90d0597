/*
 * Holds one mob entry: fixed id and typeId, mutable position, stats and tiers.
 */
package com.lorravik.android

/**
 * Equality and hashCode cover every field, mutable ones included.
 */
data class DetectedMob(
    val id: Int,
    val typeId: Int,
    var x: Float,
    var y: Float,
    var experience: Float = 0f,
    var name: String = "",
    var rarity: Int = 0,
    var enchantment: Int = 0,
    var networkTier: Int = 0,
    var huntTier: Int = 0,
    var lastSeenMs: Long = System.currentTimeMillis()
)

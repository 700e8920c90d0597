/*
 * Records one mob sighting with its ids, resource category, tiers, enchant and position,
 * timestamped at creation by default.
 */
package com.lorravik.android

data class PendingLivingMob(
    val id: Int,
    val typeId: Int,
    val category: ResourceCategory,
    val tier: Int,
    val networkTier: Int,
    val enchant: Int,
    val x: Float,
    val y: Float,
    val seen: Long = System.currentTimeMillis()
)

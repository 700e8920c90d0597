/*
 * A mob's resource data and position, timestamped at creation for pruning.
 */
package com.lorravik.android

data class LivingResourceObservation(
    val id: Int,
    val category: ResourceCategory,
    val tier: Int,
    val x: Float,
    val y: Float,
    val seenMs: Long = System.currentTimeMillis()
)

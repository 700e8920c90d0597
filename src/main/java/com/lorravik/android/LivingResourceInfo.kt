/*
 * Holds the category, tier and enchantment resolved for a living resource.
 */
package com.lorravik.android

data class LivingResourceInfo(
    val category: ResourceCategory,
    val tier: Int,
    val enchantment: Int,
    val isLiving: Boolean
)

/*
 * Value holder for a mob's kind, tier and enchantment plus display extras; chestGroup defaults to
 * null.
 */
package com.lorravik.android

data class MobPresentation(
    val kind: SpecialMobKind,
    val tier: Int,
    val enchantment: Int,
    val asset: String?,
    val living: LivingResourceInfo?,
    val chestGroup: String? = null,
)

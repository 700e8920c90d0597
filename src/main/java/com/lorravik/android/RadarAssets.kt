package com.lorravik.android

/** Per-rarity images of chests and mist objects, or null when none is indexed. */
object RadarAssets {
    fun chest(rarity: Int): String? = indexed("radar/resources/chest_$rarity.png")

    fun mist(rarity: Int): String? = indexed("radar/resources/mist_$rarity.png")

    private fun indexed(path: String): String? = path.takeIf { RadarAssetIndex.contains(it) }
}

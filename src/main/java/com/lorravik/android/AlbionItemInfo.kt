package com.lorravik.android

/**
 * Immutable record of one item's id, names and power.
 */
data class AlbionItemInfo(val id: Int, val internalName: String, val displayName: String, val power: Int)

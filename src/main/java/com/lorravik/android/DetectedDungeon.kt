package com.lorravik.android

data class DetectedDungeon(
    val id: Long,
    var x: Float,
    var y: Float,
    var type: String,
    var prefab: String = "",
    var tier: Int = 0,
    var name: String = "Dungeon",
    var enchantment: Int = 0,
    var lastSeenMs: Long = System.currentTimeMillis()
)

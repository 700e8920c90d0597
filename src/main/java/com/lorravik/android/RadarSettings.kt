package com.lorravik.android

import android.content.SharedPreferences

/** The settings file the main screen writes and the overlay reads, and each setting's default. */
object RadarSettings {
    const val PREFS_NAME = "lorravik_settings"
    const val LANGUAGE_EN = "language_en"

    val DEFAULTS = mapOf(
        "resource_max_distance" to 100,
        "resource_icon_size_percent" to 100,
        "resource_opacity_percent" to 80,
        "resource_circle_size" to 300,
        "chest_max_distance" to 100,
        "chest_icon_size_percent" to 100,
        "mist_max_distance" to 100,
        "mist_icon_size_percent" to 100,
        "dungeon_max_distance" to 100,
        "dungeon_icon_size_percent" to 100,
        "dungeon_opacity_percent" to 80,
        "player_card_max" to 3,
        "player_card_memory_seconds" to 10,
        "player_card_size_percent" to 100,
        "player_card_opacity_percent" to 80,
        "player_alert_volume" to 50,
    )

    fun get(prefs: SharedPreferences, key: String): Int = prefs.getInt(key, DEFAULTS.getValue(key))
}

package com.lorravik.android

/**
 * Photon event identifiers and event groups used by the radar runtime.
 */
object AlbionProtocolDefinitions {
    /**
     * Photon protocol version.
     */
    const val PHOTON_PROTOCOL_VERSION = 18

    object Event {
        const val LEAVE = 1
        const val JOIN_FINISHED = 2
        const val MOVE = 3
        const val HEALTH_UPDATE = 6
        const val HEALTH_UPDATES = 7
        const val NEW_CHARACTER = 29
        const val CHARACTER_EQUIPMENT_CHANGED = 90
        const val REGENERATION_HEALTH_CHANGED = 91
        const val UPDATE_ROOM = 399
        const val MISTS_PLAYER_JOINED_INFO = 522
        const val CHANGE_FLAGGING_FINISHED = 365
        const val MOUNTED = 211
        const val HUNT_MISSION_STEP_STATE_UPDATE = 558
        const val NEW_HUNT_TRACK = 559
        const val MINIMAP_HUNT_TRACK_MARKERS = 564
        const val NEW_SIMPLE_HARVESTABLE_OBJECT = 38
        const val NEW_SIMPLE_HARVESTABLE_OBJECT_LIST = 39
        const val NEW_HARVESTABLE_OBJECT = 40
        const val HARVESTABLE_CHANGE_STATE = 46
        const val MOB_CHANGE_STATE = 47
        const val NEW_MOB = 123
        const val NEW_TREASURE_CHEST = 117
        const val NEW_MATCH_LOOT_CHEST_OBJECT = 136
        const val NEW_MISTS_IMMEDIATE_RETURN_EXIT = 521
        const val RANDOM_DUNGEON_POSITION_INFO = 392
        const val NEW_RANDOM_DUNGEON_EXIT = 325
        const val NEW_CAGED_OBJECT = 533
        const val NEW_MISTS_DUNGEON_EXIT = 539
        const val NEW_LOOT_CHEST = 393
        const val UPDATE_LOOT_CHEST = 394
        const val LOOT_CHEST_OPENED = 395
    }

    val playerEvents = setOf(
        Event.LEAVE,
        Event.MOVE,
        Event.HEALTH_UPDATE,
        Event.HEALTH_UPDATES,
        Event.NEW_CHARACTER,
        Event.CHARACTER_EQUIPMENT_CHANGED,
    )

    val resourceEvents = setOf(
        Event.NEW_SIMPLE_HARVESTABLE_OBJECT,
        Event.NEW_SIMPLE_HARVESTABLE_OBJECT_LIST,
        Event.NEW_HARVESTABLE_OBJECT,
        Event.HARVESTABLE_CHANGE_STATE,
    )
}

package com.lorravik.android

/** The trackers the overlay draws. */
class RadarState(
    val players: PlayerTracker,
    val resources: ResourceTracker,
    val mobs: MobTracker,
    val dungeons: DungeonTracker,
)

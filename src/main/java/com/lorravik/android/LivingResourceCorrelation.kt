/*
 * Remembers the category, tier and position of living mobs by id so that detected resources can
 * borrow that data, matching first by shared id and otherwise by the nearest recent observation.
 * Both observe and resolve prune entries older than five minutes, so stale observations never
 * match; the store is a ConcurrentHashMap.
 */
package com.lorravik.android

import java.util.concurrent.ConcurrentHashMap

class LivingResourceCorrelation {
    private val observations = ConcurrentHashMap<Int, LivingResourceObservation>()

    fun observe(mob: DetectedMob, info: LivingResourceInfo) {
        // Observing the same id again replaces the earlier entry and refreshes its timestamp.
        observations[mob.id] = LivingResourceObservation(
            id = mob.id,
            category = info.category,
            tier = info.tier,
            x = mob.x,
            y = mob.y
        )
        prune()
    }

    fun resolve(resource: DetectedResource, allowProximity: Boolean = true): LivingResourceInfo? {
        // Non-living resource types get null before any lookup.
        if (!LivingResourceRules.isLivingMobileType(resource.mobileTypeId)) return null
        prune()
        // On an exact id match, a resource tier outside 1..8 falls back to the observed tier, and
        // enchantment is clamped to 0..4.
        observations[resource.id]?.let { exact ->
            return LivingResourceInfo(
                category = exact.category,
                tier = resource.tier.takeIf { it in 1..8 } ?: exact.tier,
                enchantment = resource.enchantment.coerceIn(0, 4),
                isLiving = true
            )
        }
        if (!allowProximity) return null
        // Closest observation within a squared distance of 25; on ties the later one wins
        var maximumSquaredDistance = 25f
        var nearest: LivingResourceObservation? = null
        for (candidate in observations.values) {
            // An offset of (3,4) gives 25 and is accepted, while (4,4) gives 32 and is rejected.
            val deltaX = candidate.x - resource.x
            val deltaY = candidate.y - resource.y
            val squaredDistance = deltaX * deltaX + deltaY * deltaY
            if (squaredDistance <= maximumSquaredDistance) {
                nearest = candidate
                maximumSquaredDistance = squaredDistance
            }
        }
        // Null when no observation lies within that radius.
        return nearest?.let { observation ->
            LivingResourceInfo(
                category = observation.category,
                tier = resource.tier.takeIf { it in 1..8 } ?: observation.tier,
                enchantment = resource.enchantment.coerceIn(0, 4),
                isLiving = true
            )
        }
    }

    fun remove(id: Int) {
        observations.remove(id)
    }

    fun clear() {
        observations.clear()
    }

    // Drops observations older than five minutes
    private fun prune(now: Long = System.currentTimeMillis()) {
        val oldest = now - 300_000L
        observations.entries.removeIf { (_, observation) -> observation.seenMs < oldest }
    }
}

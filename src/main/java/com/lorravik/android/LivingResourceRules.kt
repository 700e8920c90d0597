/*
 * Works out how a harvestable resource or a detected mob maps to a resource category, a tier and
 * an enchantment level. It uses fixed per-kind tables of type ids, a range table of harvestable
 * types and text parsing of names. classifyMob is the main path: it checks the name for a category
 * and for a marker of a living resource, then calls resolveTier, which calls parseTier, and then
 * parseEnchant. The object keeps no mutable state, since all tables are read-only maps, so any
 * call order is fine.
 */
package com.lorravik.android

object LivingResourceRules {
    /**
     * Maps a type id to a tier; every value in this table and in the four tables below lies in
     * 3..8, and ids not listed are answered with 0 by the matching accessor.
     */
    private val fiberLivingTierByType = mapOf(
        551 to 3,
        552 to 5,
        553 to 7,
        554 to 3,
        555 to 3,
        556 to 4,
        557 to 4,
        558 to 5,
        559 to 5,
        560 to 6,
        561 to 6,
        562 to 7,
        563 to 8,
        660 to 4,
        661 to 5,
        662 to 6,
        663 to 7,
        664 to 8,
        665 to 4,
        666 to 5,
        667 to 6,
        668 to 7,
        669 to 8,
        670 to 4,
        671 to 5,
        672 to 6,
        673 to 7,
        674 to 8,
        693 to 3,
        694 to 4,
        695 to 5,
        696 to 6,
        697 to 7,
        698 to 8,
        717 to 3,
        718 to 4,
        719 to 5,
        720 to 6,
        721 to 7,
        722 to 8,
        741 to 3,
        742 to 4,
        743 to 5,
        744 to 6,
        745 to 7,
        746 to 8
    )
    /**
     * Same shape as the fiber table, for wood type ids.
     */
    private val woodLivingTierByType = mapOf(
        580 to 3,
        581 to 3,
        582 to 4,
        583 to 4,
        584 to 5,
        585 to 5,
        586 to 6,
        587 to 6,
        588 to 7,
        589 to 8,
        615 to 4,
        616 to 5,
        617 to 6,
        618 to 7,
        619 to 8,
        620 to 4,
        621 to 5,
        622 to 6,
        623 to 7,
        624 to 8,
        625 to 4,
        626 to 5,
        627 to 6,
        628 to 7,
        629 to 8,
        675 to 3,
        676 to 4,
        677 to 5,
        678 to 6,
        679 to 7,
        680 to 8,
        699 to 3,
        700 to 4,
        701 to 5,
        702 to 6,
        703 to 7,
        704 to 8,
        723 to 3,
        724 to 4,
        725 to 5,
        726 to 6,
        727 to 7,
        728 to 8
    )
    private val hideLivingTierByType = mapOf(
        398 to 3,
        399 to 4,
        400 to 5,
        401 to 6,
        402 to 7,
        403 to 8,
        404 to 4,
        405 to 5,
        406 to 6,
        407 to 7,
        408 to 8,
        427 to 3,
        428 to 3,
        429 to 4,
        430 to 4,
        431 to 5,
        432 to 5,
        433 to 6,
        434 to 6,
        435 to 6,
        436 to 6,
        437 to 7,
        438 to 7,
        439 to 7,
        440 to 8,
        441 to 8,
        442 to 8,
        443 to 4,
        444 to 5,
        445 to 6,
        446 to 7,
        447 to 8,
        450 to 3,
        451 to 3,
        452 to 4,
        453 to 4,
        454 to 5,
        455 to 5,
        456 to 6,
        457 to 6,
        458 to 4,
        459 to 5,
        460 to 6,
        463 to 3,
        464 to 3,
        465 to 4,
        466 to 4,
        467 to 5,
        468 to 5,
        469 to 6,
        470 to 6,
        471 to 7,
        472 to 7,
        473 to 7,
        474 to 8,
        475 to 8,
        476 to 8,
        477 to 4,
        478 to 5,
        479 to 6,
        480 to 7,
        481 to 8,
        538 to 4,
        539 to 5,
        540 to 6,
        541 to 7,
        542 to 8,
        543 to 4,
        544 to 5,
        545 to 6,
        546 to 7,
        547 to 8,
        548 to 4,
        549 to 5,
        550 to 6,
        564 to 3,
        565 to 4,
        566 to 5,
        567 to 6,
        568 to 7,
        569 to 8,
        600 to 4,
        601 to 5,
        602 to 6,
        603 to 7,
        604 to 8,
        605 to 4,
        606 to 5,
        607 to 6,
        608 to 7,
        609 to 8,
        610 to 4,
        611 to 5,
        612 to 6,
        613 to 7,
        614 to 8,
        766 to 6,
        782 to 6,
        783 to 7,
        784 to 8,
        793 to 6,
        809 to 6,
        810 to 7,
        811 to 8
    )
    /**
     * Besides the contiguous 590..811 block, this table also holds a few ids far outside it, such
     * as 2470 and 5451.
     */
    private val rockLivingTierByType = mapOf(
        590 to 3,
        591 to 3,
        592 to 4,
        593 to 4,
        594 to 5,
        595 to 5,
        596 to 6,
        597 to 6,
        598 to 7,
        599 to 8,
        630 to 4,
        631 to 5,
        632 to 6,
        633 to 7,
        634 to 8,
        635 to 4,
        636 to 5,
        637 to 6,
        638 to 7,
        639 to 8,
        640 to 4,
        641 to 5,
        642 to 6,
        643 to 7,
        644 to 8,
        681 to 3,
        682 to 4,
        683 to 5,
        684 to 6,
        685 to 7,
        686 to 8,
        705 to 3,
        706 to 4,
        707 to 5,
        708 to 6,
        709 to 7,
        710 to 8,
        729 to 3,
        730 to 4,
        731 to 5,
        732 to 6,
        733 to 7,
        734 to 8,
        754 to 6,
        755 to 6,
        756 to 6,
        757 to 6,
        758 to 6,
        759 to 6,
        776 to 6,
        777 to 7,
        778 to 8,
        798 to 6,
        799 to 6,
        803 to 6,
        804 to 7,
        805 to 8,
        2470 to 5,
        4329 to 3,
        4330 to 5,
        4331 to 7,
        5451 to 5
    )
    private val oreLivingTierByType = mapOf(
        570 to 3,
        571 to 3,
        572 to 4,
        573 to 4,
        574 to 5,
        575 to 5,
        576 to 6,
        577 to 6,
        578 to 7,
        579 to 8,
        645 to 4,
        646 to 5,
        647 to 6,
        648 to 7,
        649 to 8,
        650 to 4,
        651 to 5,
        652 to 6,
        653 to 7,
        654 to 8,
        655 to 4,
        656 to 5,
        657 to 6,
        658 to 7,
        659 to 8,
        687 to 3,
        688 to 4,
        689 to 5,
        690 to 6,
        691 to 7,
        692 to 8,
        711 to 3,
        712 to 4,
        713 to 5,
        714 to 6,
        715 to 7,
        716 to 8,
        735 to 3,
        736 to 4,
        737 to 5,
        738 to 6,
        739 to 7,
        740 to 8,
        760 to 6,
        761 to 6,
        762 to 6,
        763 to 6,
        764 to 6,
        765 to 6,
        779 to 6,
        780 to 7,
        781 to 8,
        794 to 6,
        795 to 6,
        806 to 6,
        807 to 7,
        808 to 8
    )

    /**
     * Each accessor returns 0 for an unlisted id; resolveTier drops 0 as a source because it keeps
     * only tiers in 1..8.
     */
    fun fiberLivingTierFromType(typeId: Int): Int = fiberLivingTierByType[typeId] ?: 0

    fun woodLivingTierFromType(typeId: Int): Int = woodLivingTierByType[typeId] ?: 0

    fun hideLivingTierFromType(typeId: Int): Int = hideLivingTierByType[typeId] ?: 0

    fun rockLivingTierFromType(typeId: Int): Int = rockLivingTierByType[typeId] ?: 0

    fun oreLivingTierFromType(typeId: Int): Int = oreLivingTierByType[typeId] ?: 0

    /**
     * The ranges are inclusive and together cover 0..27 with no gaps; for example, 12 gives FIBER
     * and 22 gives HIDE, while negative values or values above 27 give NONE.
     */
    fun categoryFromHarvestableType(type: Int): ResourceCategory =
        when (type) {
            in 0..5 -> ResourceCategory.LOG
            in 6..10 -> ResourceCategory.ROCK
            in 11..15 -> ResourceCategory.FIBER
            in 16..22 -> ResourceCategory.HIDE
            in 23..27 -> ResourceCategory.ORE
            else -> ResourceCategory.NONE
        }

    fun categoryFromText(value: String?): ResourceCategory {
        if (value.isNullOrBlank()) return ResourceCategory.NONE
        // Splitting on runs of anything other than letters and digits means only whole tokens
        // match, so "T4_FIBER" yields {T4, FIBER}, but "FIBERS" would not count as FIBER.
        val tokens = value.uppercase().split(Regex("[^A-Z0-9]+")).filter { it.isNotBlank() }.toSet()
        // The branches are tested in order and the first hit wins, so a name holding both HIDE and
        // ORE tokens is classed as HIDE.
        return when {
            "FIBER" in tokens || "COTTON" in tokens -> ResourceCategory.FIBER
            "HIDE" in tokens || "SKIN" in tokens -> ResourceCategory.HIDE
            "LOG" in tokens || "WOOD" in tokens -> ResourceCategory.LOG
            "ROCK" in tokens || "STONE" in tokens -> ResourceCategory.ROCK
            "ORE" in tokens -> ResourceCategory.ORE
            else -> ResourceCategory.NONE
        }
    }

    /**
     * Scans the values in argument order and returns the tier from the first non-blank value that
     * matches, or 0 if none does.
     */
    fun parseTier(vararg values: String?): Int {
        values.firstNotNullOfOrNull { value ->
            if (value.isNullOrBlank()) return@firstNotNullOfOrNull null
            // The T must start the string or follow a non-alphanumeric, and the digit must not be
            // followed by another digit; for example, "T4_ORE" and "ORE_T4" both give 4, while
            // "T45" and "ST4" give no match.
            val match = Regex("(?:^|[^A-Z0-9])T([1-8])(?:_|[^0-9]|$)", RegexOption.IGNORE_CASE).find(value)
            match?.groupValues?.getOrNull(1)?.toIntOrNull()
        }?.let { return it }
        return 0
    }

    fun parseEnchant(value: String?): Int {
        if (value.isNullOrBlank()) return 0
        // Only the first occurrence counts and only digits 1..4 are accepted; for example, "@5" or
        // "LEVEL0" give 0.
        val match = Regex("LEVEL([1-4])|@([1-4])", RegexOption.IGNORE_CASE).find(value) ?: return 0
        // Exactly one of the two groups takes part in a match, and the other yields an empty
        // string that toIntOrNull turns into null; for example, "T5_ORE@3" gives groups "" and
        // "3", so the result is 3.
        return match.groupValues.drop(1).firstNotNullOfOrNull { it.toIntOrNull() } ?: 0
    }

    fun resolveTier(
        networkTier: Int,
        mapperTier: Int = 0,
        lootTier: Int = 0,
        databaseTier: Int = 0,
        uniqueName: String? = null,
        name: String? = null,
        displayName: String? = null
    ): Int {
        val fromUnique = parseTier(uniqueName)
        // Out-of-range values, including the default 0 of unused parameters, are dropped before
        // votes are counted.
        val candidates = listOf(mapperTier, lootTier, databaseTier, fromUnique).filter { it in 1..8 }
        // A tier reported by at least two sources overrides the network tier
        val consensus = candidates.groupingBy { it }.eachCount().maxByOrNull { it.value }
        // For example, with network 4, mapper 5 and a unique name "T5_X", the candidates are [5,
        // 5] and the result is 5. With network 0 and only loot 6, the result is 6. The mapper tier
        // affects the result only through consensus.
        val chosen = when {
            consensus != null && consensus.value >= 2 && networkTier != consensus.key -> consensus.key
            networkTier in 1..8 -> networkTier
            lootTier in 1..8 -> lootTier
            databaseTier in 1..8 -> databaseTier
            else -> parseTier(displayName, name, uniqueName)
        }
        // The result is never 0 or above 8: anything outside 1..8 becomes 1.
        return chosen.takeIf { it in 1..8 } ?: 1
    }

    /**
     * Returns null unless the name both names a category and carries one of the living-resource
     * markers.
     */
    fun classifyMob(mob: DetectedMob): LivingResourceInfo? {
        val name = mob.name
        // The check ignores case and runs before categorisation, so any name containing GATHERER
        // is rejected even if it also says FIBER or ORE.
        if (name.contains("GATHERER", true)) return null
        val category = categoryFromText(name)
        if (category == ResourceCategory.NONE) return null
        val isLivingResource = name.contains("LIVING", true) ||
            name.contains("ELEMENTAL", true) ||
            name.contains("HARVEST", true) ||
            name.contains("SKINNABLE", true)
        if (!isLivingResource) return null
        // Only the name can be a candidate here, so consensus never reaches two. The network tier
        // is used if it is in 1..8; otherwise the tier is parsed from the name, and failing that
        // it is 1.
        val tier = resolveTier(
            networkTier = mob.networkTier,
            uniqueName = name,
            name = name,
            displayName = name
        )
        // An enchantment written in the name wins; otherwise the mob's own value is clamped, so 7
        // becomes 4 and -1 becomes 0.
        val enchant = parseEnchant(name).takeIf { it > 0 } ?: mob.enchantment.coerceIn(0, 4)
        return LivingResourceInfo(category, tier, enchant, true)
    }

    /**
     * Only the two listed values are rejected, so any other id, including 0, returns true.
     */
    fun isLivingMobileType(mobileTypeId: Int): Boolean = mobileTypeId != -1 && mobileTypeId != 65535
}

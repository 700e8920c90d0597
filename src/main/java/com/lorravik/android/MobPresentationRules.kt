/*
 * Turns a detected mob into a MobPresentation holding a special kind, tier, enchantment, icon
 * path, living-resource info and chest subtype. resolve uppercases the catalog-resolved name and
 * tests it for keyword markers, plus a few type ids, before a priority-ordered when picks one
 * kind. The icon and the subtype both follow from that kind. Tier and enchantment come from
 * fallbacks over the mob's own fields and the parsed name.
 */
package com.lorravik.android

object MobPresentationRules {
    fun resolve(mob: DetectedMob): MobPresentation {
        val upper = AlbionMobCatalog.resolvedName(mob.typeId, mob.name).uppercase()
        val living = LivingResourceRules.classifyMob(mob)
        // mist is also passed to isMistObject, so a mist boss is never classed as a mist object.
        val mist = upper.contains("FAIRYDRAGON") || upper.contains("GRIFFIN") || upper.contains("VEILWEAVER") || upper.contains("MISTS_SPIDER")
        val unitChest = mob.typeId in UNIT_CHEST_IDS
        val roaming = Regex("ROAMING_(FOREST|SWAMP|HIGHLAND|MOUNTAIN|STEPPE)_CHEST").containsMatchIn(upper)
        val avalonChest = upper.contains("AVALON") && (upper.contains("TREASURE_CHEST") || upper.contains("TREASURECHEST") || upper.contains("TREASURE_DRONE") || upper.contains("TREASURE DRONE")) && !upper.contains("MINION")
        // passive is true only when no chest marker matched. Its negation sends the mob to
        // HIDDEN_CHEST.
        val passive = !unitChest && !roaming && !avalonChest && !upper.contains("HIDDEN_CHEST") && !upper.contains("MIST_CHEST") && !upper.contains("TREASURE_CHEST") && !upper.contains("TREASURECHEST") && !upper.contains("FOREST_CHEST")
        // TITANIUM is excluded so that names holding the metal word are not taken as bosses.
        val aspect = upper.contains("ASPECT") || upper.contains("WORLD_BOSS") || upper.contains("WORLD BOSS") || (upper.contains("TITAN") && !upper.contains("TITANIUM")) || upper.contains("GUARDIAN")
        val mistObject = isMistObject(mob, upper, living != null, mist)
        // The first match wins, so branch order sets priority. A name holding both GRIFFIN and
        // ASPECT becomes GRIFFIN, and type id 51900 is always HIDDEN_CHEST whatever its name.
        val kind = when {
            mob.typeId == 51900 || !passive -> SpecialMobKind.HIDDEN_CHEST
            upper.contains("FAIRYDRAGON") || upper.contains("FAIRY") || (upper.contains("FEY") && upper.contains("DRAGON")) -> SpecialMobKind.FAIRY_DRAGON
            upper.contains("GRIFFIN") -> SpecialMobKind.GRIFFIN
            upper.contains("VEILWEAVER") || (upper.contains("VEIL") && upper.contains("WEAVER")) -> SpecialMobKind.VEILWEAVER
            mist -> SpecialMobKind.MIST_BOSS
            aspect -> SpecialMobKind.ASPECT
            upper.contains("CRYSTAL") -> SpecialMobKind.CRYSTAL
            mistObject -> SpecialMobKind.MIST_OBJECT
            else -> SpecialMobKind.NORMAL
        }
        // huntTier wins only inside 1..8. For example, huntTier 0 with a living tier of 5 gives 5;
        // with no living info the tier comes from networkTier and the name.
        val resolvedTier = mob.huntTier.takeIf { it in 1..8 } ?: living?.tier ?: LivingResourceRules.resolveTier(mob.networkTier, name = mob.name, displayName = mob.name)
        // A positive enchant parsed from the name overrides mob.enchantment, then the result is
        // clamped. For example, parsed 0 with an enchantment of 6 gives 4.
        val ench = (LivingResourceRules.parseEnchant(mob.name).takeIf { it > 0 } ?: mob.enchantment).coerceIn(0, 4)
        val icon = when (kind) {
            SpecialMobKind.HIDDEN_CHEST -> RadarAssets.chest(mob.rarity)
            SpecialMobKind.FAIRY_DRAGON -> "radar/resources/FAIRYDRAGON.png"
            SpecialMobKind.GRIFFIN -> "radar/resources/GRIFFIN.png"
            SpecialMobKind.VEILWEAVER -> "radar/resources/VEILWEAVER.png"
            SpecialMobKind.MIST_BOSS, SpecialMobKind.CRYSTAL -> "radar/resources/CRYSTALSPIDER.png"
            SpecialMobKind.ASPECT -> "radar/resources/aspect.png"
            SpecialMobKind.MIST_OBJECT -> RadarAssets.mist(mob.rarity)
            else -> null
        }
        val subtype = if (kind == SpecialMobKind.HIDDEN_CHEST) when {
            avalonChest -> "avalon"
            // This repeats passive without the Avalon test, so it holds only for a mob made a
            // chest by type id 51900 alone. Any other matched chest marker gives "hidden".
            !unitChest && !roaming && !upper.contains("HIDDEN_CHEST") && !upper.contains("MIST_CHEST") && !upper.contains("TREASURE_CHEST") && !upper.contains("TREASURECHEST") && !upper.contains("FOREST_CHEST") -> "loot"
            else -> "hidden"
        } else null
        return MobPresentation(kind, resolvedTier, ench, icon, living, subtype)
    }

    /**
     * Living animals and mist bosses are excluded first. Type ids 120..134 and 51800 then qualify
     * outright, while other mobs need a mists name pattern and must be neither type 53000 nor a
     * cage.
     */
    private fun isMistObject(m: DetectedMob, upper: String, livingAnimal: Boolean, mist: Boolean): Boolean =
        !livingAnimal && !mist && (m.typeId in 120..134 || m.typeId == 51800 || (m.typeId != 53000 && !upper.contains("CAGE") &&
            (upper.startsWith("MISTS_SOLO_") || upper.contains("MISTS_PORTAL") || upper.contains("SHARED_MIST_WISP_PORTAL_MOB") || (upper.contains("MISTS") && upper.contains("WISP")))))

    /**
     * 36 ids in all: 30 from the first range and 6 from the second.
     */
    private val UNIT_CHEST_IDS = (795..824).toSet() + (2637..2642).toSet()
}

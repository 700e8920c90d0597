package com.lorravik.android

/**
 * Regras puras de classificação de dungeons a partir de nomes/tags textuais.
 *
 * Códigos de `classify`:
 *   "1" SOLO    "2" GROUP/DUO    "3" CORRUPTED    "4" HELLGATE
 *   "5" SOLO_BOSSLAIR            "6" BOSSLAIR (outros)
 *   "7" MISTS                    "8" ELITE/AVALON     "Unknown" fallback.
 */
object DungeonRules {

    /**
     * Extrai tier + tipo legível do nome raw (`source`).
     *
     * O tier vem do prefixo "T<d>" (0 se ausente); o tipo vem de palavras-chave:
     *   "SOLO"             → "Solo Dungeon"
     *   "GROUP"            → "Group Dungeon"
     *   "CORRUPT"          → "Corrupted Dungeon"
     *   "HELLGATE"         → "Hellgate"
     *   "ELITE"/"AVALON"   → "Avalonian Dungeon"
     *   "MIST"/"ABBEY"     → "Mist Portal"
     * Se contiver "BOSS", recebe o sufixo " (Boss Lair)".
     */
    fun parseTierAndName(source: String): Pair<Int, String> {
        val s = source.uppercase()

        fun tryPrefix(): Int? {
            // Anchored at the start and reading a single digit: "T8_SOLO" gives 8, "T10_X" gives
            // 1, and a name without a leading T gives null, so the tier falls back to 0.
            val regex = Regex("^T(\\d)")   // captura o tier do prefixo
            val m = regex.find(s) ?: return null
            return m.groupValues.getOrNull(1)?.toIntOrNull()
        }

        val tier = tryPrefix() ?: 0

        // The first match wins, so "T6_CORRUPTED_SOLO" yields (6, "Solo Dungeon"), not "Corrupted
        // Dungeon".
        val name = when {
            s.contains("SOLO")  -> "Solo Dungeon"
            s.contains("GROUP") -> "Group Dungeon"
            s.contains("CORRUPT") -> "Corrupted Dungeon"
            s.contains("HELLGATE") -> "Hellgate"
            s.contains("ELITE") || s.contains("AVALON") -> "Avalonian Dungeon"

            s.contains("MIST") ||
                s.contains("ABBEY") -> "Mist Portal"

            else -> "Dungeon"
        }

        // Boss lair detection
        val isBossLair = s.contains("BOSS")
        // The suffix applies to any type, including the fallback, so "BOSS" alone becomes "Dungeon
        // (Boss Lair)".
        val displayName = if (isBossLair) "$name (Boss Lair)" else name

        return Pair(tier, displayName)
    }

    // subtype numérico extra; default 0 = não informado. Só decide quando
    // nenhuma regra de string resolveu: 1 → "1", 2 → "2".
    fun classify(rawType: String, prefab: String, mistTag: String, subtype: Int = 0): String {
        // Uppercasing all three inputs makes every rule below case-insensitive.
        val u  = rawType.uppercase()
        val up = prefab.uppercase()
        val mt = mistTag.uppercase()

        // A ordem das regras importa: as mais específicas vêm primeiro.
        return when {
            // This must come before the next rule, because "BOSSROOM_SOLO" also contains
            // "BOSSROOM" and would otherwise give "6".
            u.contains("BOSSROOM_SOLO") || u.contains("BOSSLAIR_SOLO") -> "5"  // boss lair solo
            u.contains("BOSSROOM") || u.contains("BOSSLAIR")           -> "6"  // boss lair outro

            mt.startsWith("MISTS_DUNGEON") || u.contains("MIST_DUNGEON_ENTRANCE") || u.contains("ABBEY") -> "7"
            u.contains("CORRUPT") -> "3"  // corrupted
            u.contains("HELLGATE") -> "4"  // hellgate
            // Elite and Avalon are checked only on the prefab, never on rawType.
            up.contains("ELITE") || up.contains("AVALON") -> "8"  // elite+avalonian
            // Gates de string: identificam por type/prefab/tag.
            mt.contains("_SOLO_") || u.contains("SOLO") || up.contains("SOLO")   -> "1"
            u.contains("GROUP") || up.contains("GROUP") || mt.contains("_DUO_") -> "2"
            // The subtype is used only after every string rule misses. Any other value gives
            // "Unknown".
            subtype == 1 -> "1"
            subtype == 2 -> "2"
            else -> "Unknown"
        }
    }
}

/*
 * Loads an item table from a colon-separated asset into an id-keyed map once per process, using a
 * volatile flag checked before and inside a lock, then serves lookups and an average power over an
 * equipment array; get and averageIp find nothing until load has run.
 */
package com.lorravik.android

import android.content.Context

object AlbionItemDatabase {
    @Volatile private var loaded = false
    private val items = HashMap<Int, AlbionItemInfo>()
    fun load(context: Context) {
        if (loaded) return
        synchronized(this) { if (loaded) return
            // Read errors are swallowed, and loaded still becomes true afterwards, so a failed
            // read is not retried.
            runCatching { context.assets.open("items_EN.txt").bufferedReader().useLines { lines -> lines.forEach { line ->
                if (line.isBlank()) return@forEach
                val p = line.split(":"); val id = p.firstOrNull()?.trim()?.toIntOrNull() ?: return@forEach
                if (p.size >= 3) { val name = p[1].trim(); var ip = p.last().trim().toIntOrNull() ?: 0
                    // With four or more fields the middle ones are rejoined, so "5:T4_BAG:Bag:
                    // Large:0" keeps the display name "Bag: Large".
                    var display = if (p.size >= 4) p.subList(2, p.size - 1).joinToString(":") else p[2]; display = display.trim()
                    // Sem IP no arquivo: estima pelo tier e pelo encantamento do nome interno
                    if (ip == 0) { val tier = Regex("T([1-8])_").find(name)?.groupValues?.getOrNull(1)?.toIntOrNull() ?: 0
                        val enchant = name.substringAfter("@", "0").takeWhile { it.isDigit() }.toIntOrNull() ?: 0
                        // Example: "T6_X@2" gives (6-4)*100+700 plus 2*100, so 1100.
                        ip = (if (tier < 4) tier * 100 else (tier - 4) * 100 + 700) + enchant * 100 }
                    items[id] = AlbionItemInfo(id, name, display.ifBlank { name }, ip)
                } } } }; loaded = true }
    }
    fun get(id: Int): AlbionItemInfo? = items[id]
    fun averageIp(eq: IntArray): Int { fun p(i: Int) = get(eq.getOrElse(i) { 0 })?.power ?: 0
        // Averages slots 0-4 and 6 over six with integer division; unknown ids count 0, and an
        // empty slot 1 reuses slot 0's power.
        return (p(0)+p(1).let { if (it==0&&p(0)>0) p(0) else it }+p(2)+p(3)+p(4)+p(6))/6 }
}

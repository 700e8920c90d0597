/*
 * Keeps a map from mob type id to name, filled from a JSON asset or a test hook, and builds
 * display names from it.
 */
package com.lorravik.android

import android.content.Context
import android.util.Log
import org.json.JSONArray

object AlbionMobCatalog {
    @Volatile private var names: Map<Int, String> = emptyMap()

    @Synchronized
    fun load(context: Context) {
        // An empty map means not loaded, so a failed or empty file lets the next call retry.
        if (names.isNotEmpty()) return
        runCatching {
            val mapped = context.assets.open("radar/helper/mobs_EN_min.json")
                .bufferedReader().use { it.readText() }
                .let(::JSONArray)
                .let { array ->
                    buildMap(array.length()) {
                        for (index in 0 until array.length()) {
                            val entry = array.optJSONObject(index) ?: continue
                            val name = entry.optString("u")
                            // Entries without "id" take their array index plus 16; blank names are
                            // skipped.
                            if (name.isNotBlank()) put(entry.optInt("id", index + 16), name)
                        }
                    }
                }
            // The whole map replaces the volatile field in one write, so readers see either the
            // old map or the complete new one.
            names = mapped
        }.onFailure { Log.e("LorravikMobs", "MOB_CATALOG_LOAD_FAILED", it) }
    }

    fun uniqueName(typeId: Int): String = names[typeId].orEmpty()

    internal fun installForTest(entries: Map<Int, String>) {
        names = entries.toMap()
    }

    fun resolvedName(typeId: Int, wireName: String): String {
        // Nome enviado pelo servidor + nome do catálogo, sem vazios nem repetidos
        val parts = listOf(wireName, uniqueName(typeId)).filter { it.isNotBlank() }.distinct()
        return parts.joinToString(" ")
    }
}

package com.lorravik.android

import java.nio.ByteBuffer
import java.nio.ByteOrder

internal fun Any?.containsMarker(marker: String): Boolean {
    return when (this) {
        is String -> contains(marker, true)
        is Array<*> -> any { it.containsMarker(marker) }
        is Iterable<*> -> any { it.containsMarker(marker) }
        else -> false
    }
}

/**
 * Order matters: "uncommon" and "incomum" contain "common" and "comum", so they are checked first.
 */
private fun chestRarityText(value: String?): Int? {
    val text = value?.lowercase() ?: return null
    return when {
        "legendary" in text || "lendario" in text || "lendário" in text -> 4
        "epic" in text || "epico" in text || "épico" in text -> 3
        "uncommon" in text || "incomum" in text -> 1
        "rare" in text || "raro" in text || "rara" in text -> 2
        "standard" in text || "common" in text || "comum" in text -> 0
        else -> null
    }
}

internal fun resolveChestRarity(p: Map<Int, Any?>, name: String?): Int {
    // Any string with MISTS plus LOOTCHEST or a _LC suffix yields -1 before any rarity lookup.
    if (p.values.filterIsInstance<String>().any {
            it.contains("MISTS", true) && (it.contains("LOOTCHEST", true) || it.endsWith("_LC", true))
        }) return -1
    chestRarityText(name)?.let { return it }
    p.values.filterIsInstance<String>().firstNotNullOfOrNull { chestRarityText(it) }?.let { return it }
    // Fallback tries keys 19, 34, 31 in order and takes the first value in 1..4; otherwise 0.
    return listOf(19, 34, 31).firstNotNullOfOrNull { (p[it] as? Number)?.toInt()?.takeIf { v -> v in 1..4 } } ?: 0
}

internal fun Any?.isNumericScalar(): Boolean = this is Number

/**
 * Numbers convert directly; other values parse their text, so "7" gives 7 and "x" gives null.
 */
internal fun Map<Int, Any?>.intValue(k: Int): Int? = (get(k) as? Number)?.toInt() ?: get(k)?.toString()?.toIntOrNull()
internal fun Map<Int, Any?>.longValue(k: Int): Long? = (get(k) as? Number)?.toLong() ?: get(k)?.toString()?.toLongOrNull()
internal fun Map<Int, Any?>.floatValue(k: Int): Float? = (get(k) as? Number)?.toFloat() ?: get(k)?.toString()?.toFloatOrNull()
internal fun Map<Int, Any?>.stringValue(k: Int): String? = (get(k) as? String)?.takeIf { it.isNotBlank() }
internal fun Map<Int, Any?>.floatArray(k: Int): FloatArray? = when (val v = get(k)) {
    is FloatArray -> v
    is DoubleArray -> v.map { it.toFloat() }.toFloatArray()
    is Array<*> -> v.mapNotNull { (it as? Number)?.toFloat() }.toFloatArray()
    is List<*> -> v.mapNotNull { (it as? Number)?.toFloat() }.toFloatArray()
    else -> null
}
/**
 * Bytes are read unsigned, so -1 becomes 255.
 */
internal fun Map<Int, Any?>.intArray(k: Int): IntArray? = when (val v = get(k)) {
    is ByteArray -> v.map { it.toInt() and 255 }.toIntArray()
    is ShortArray -> v.map { it.toInt() }.toIntArray()
    is IntArray -> v
    is LongArray -> v.map { it.toInt() }.toIntArray()
    is Array<*> -> v.mapNotNull { (it as? Number)?.toInt() }.toIntArray()
    is List<*> -> v.mapNotNull { (it as? Number)?.toInt() }.toIntArray()
    else -> null
}

/**
 * Rejects non-finite values, coordinates at or beyond ±4000, and points within 0.1 of the origin
 * on both axes.
 */
internal fun validPosition(x: Float, y: Float): Boolean {
    return x.isFinite() && y.isFinite() && kotlin.math.abs(x) < 4000f && kotlin.math.abs(y) < 4000f && (kotlin.math.abs(x) > .1f || kotlin.math.abs(y) > .1f)
}

internal fun ByteArray.leFloat(offset: Int): Float {
    return ByteBuffer.wrap(this, offset, 4).order(ByteOrder.LITTLE_ENDIAN).float
}

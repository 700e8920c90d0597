/*
 * Reads typed values out of parameter maps, detects text markers, classifies chest rarity,
 * bounds-checks coordinates and decodes little-endian floats. The scalar getters accept numbers or
 * numeric strings and return null otherwise. Chest rarity tries text matching first, then falls
 * back to numeric keys.
 */
package com.lorravik.android

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Matches strings case-insensitively and recurses into arrays and iterables; maps and other types
 * give false.
 */
internal fun containsMarker(value: Any?, marker: String): Boolean {
    return when (value) {
        is String -> value.contains(marker, true)
        is Array<*> -> value.any { containsMarker(it, marker) }
        is Iterable<*> -> value.any { containsMarker(it, marker) }
        else -> false
    }
}

/**
 * Uncommon is tested before common because "uncommon" contains "common"; e.g. "UNCOMMON" gives 1,
 * not 0.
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

/**
 * A string pairing MISTS with LOOTCHEST or an _LC suffix gives -1. Otherwise the name, then each
 * string value, is matched as text. Keys 19, 34 and 31 are tried last, and the result defaults to
 * 0.
 */
internal fun resolveChestRarity(p: Map<Int, Any?>, name: String?): Int {
    if (p.values.filterIsInstance<String>().any {
            it.contains("MISTS", true) && (it.contains("LOOTCHEST", true) || it.endsWith("_LC", true))
        }) return -1
    chestRarityText(name)?.let { return it }
    p.values.filterIsInstance<String>().firstNotNullOfOrNull { chestRarityText(it) }?.let { return it }
    // Only values in 1..4 count, so p[19]=7 is skipped and p[34]=3 gives 3.
    return listOf(19, 34, 31).firstNotNullOfOrNull { (p[it] as? Number)?.toInt()?.takeIf { v -> v in 1..4 } } ?: 0
}

internal fun isNumericScalar(value: Any?): Boolean = value is Number

/**
 * Numbers truncate, but strings must parse exactly, so "3.5" gives null here.
 */
internal fun intValue(p: Map<Int, Any?>, k: Int): Int? = (p[k] as? Number)?.toInt() ?: p[k]?.toString()?.toIntOrNull()
internal fun longValue(p: Map<Int, Any?>, k: Int): Long? = (p[k] as? Number)?.toLong() ?: p[k]?.toString()?.toLongOrNull()
internal fun floatValue(p: Map<Int, Any?>, k: Int): Float? = (p[k] as? Number)?.toFloat() ?: p[k]?.toString()?.toFloatOrNull()
/**
 * Blank strings count as absent, and non-strings are not converted.
 */
internal fun stringValue(p: Map<Int, Any?>, k: Int): String? = (p[k] as? String)?.takeIf { it.isNotBlank() }
/**
 * Non-numeric elements are dropped, so the result can be shorter than the source.
 */
internal fun floatArray(p: Map<Int, Any?>, k: Int): FloatArray? = when (val v = p[k]) {
    is FloatArray -> v
    is DoubleArray -> v.map { it.toFloat() }.toFloatArray()
    is Array<*> -> v.mapNotNull { (it as? Number)?.toFloat() }.toFloatArray()
    is List<*> -> v.mapNotNull { (it as? Number)?.toFloat() }.toFloatArray()
    else -> null
}
internal fun intArray(p: Map<Int, Any?>, k: Int): IntArray? = when (val v = p[k]) {
    is ByteArray -> v.map { it.toInt() and 255 }.toIntArray()
    is ShortArray -> v.map { it.toInt() }.toIntArray()
    is IntArray -> v
    is LongArray -> v.map { it.toInt() }.toIntArray()
    is Array<*> -> v.mapNotNull { (it as? Number)?.toInt() }.toIntArray()
    is List<*> -> v.mapNotNull { (it as? Number)?.toInt() }.toIntArray()
    else -> null
}

/**
 * Rejects non-finite values and magnitudes of 4000 or more. Points within 0.1 of zero on both axes
 * also fail, e.g. (0.05, 0).
 */
internal fun validPosition(x: Float, y: Float): Boolean {
    return x.isFinite() && y.isFinite() && kotlin.math.abs(x) < 4000f && kotlin.math.abs(y) < 4000f && (kotlin.math.abs(x) > .1f || kotlin.math.abs(y) > .1f)
}

/**
 * Needs offset+4 within the array, or ByteBuffer.wrap throws.
 */
internal fun leFloat(bytes: ByteArray, offset: Int): Float {
    return ByteBuffer.wrap(bytes, offset, 4).order(ByteOrder.LITTLE_ENDIAN).float
}

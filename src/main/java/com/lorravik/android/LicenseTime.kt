/*
 * Converts a strict timestamp string, read in the Sao Paulo zone, to epoch milliseconds, and
 * renders a millisecond span as HH:MM:SS with a day prefix once it reaches a full day.
 */
package com.lorravik.android

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object LicenseTime {
    private val zone = TimeZone.getTimeZone("America/Sao_Paulo")
    private val pattern = "\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}".toRegex()

    fun parseExpiration(value: String): Long? = runCatching {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
            isLenient = false
            timeZone = zone
        }
        // A full regex match rejects trailing text and short fields that parse alone would accept.
        if (!pattern.matches(value)) return null
        format.parse(value)?.time
    }.getOrNull()

    fun duration(milliseconds: Long, english: Boolean): String {
        // Negative spans clamp to zero; 90061000 ms gives 1 day and 01:01:01.
        val seconds = milliseconds.coerceAtLeast(0L) / 1000L
        val days = seconds / 86_400L
        val hours = (seconds % 86_400L) / 3_600L
        val minutes = (seconds % 3_600L) / 60L
        val remainingSeconds = seconds % 60L
        val clock = String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, remainingSeconds)
        return if (days > 0L) "$days ${if (english) "d" else "dias"} $clock" else clock
    }
}

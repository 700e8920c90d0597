/*
 * Converts slider progress into a mist distance in metres and shows it in the label. It persists
 * the value under mist_max_distance only for user-initiated changes.
 */
package com.lorravik.android

import android.content.SharedPreferences
import android.widget.SeekBar
import android.widget.TextView

class MistRangeSeekListener(
    private val mistRangeValue: TextView,
    private val prefs: SharedPreferences
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Progress 0 is 50 m and progress 100 is 150 m.
        val value = progress + 50
        mistRangeValue.text = "$value m"
        if (fromUser) prefs.edit().putInt("mist_max_distance", value).apply()
    }
    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
    override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
}

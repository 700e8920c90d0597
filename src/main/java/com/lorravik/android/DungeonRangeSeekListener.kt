/*
 * Translates slider progress into a dungeon distance in metres and refreshes the label on every
 * change. It stores the value under dungeon_max_distance only for user drags.
 */
package com.lorravik.android

import android.content.SharedPreferences
import android.widget.SeekBar
import android.widget.TextView

class DungeonRangeSeekListener(
    private val rangeValue: TextView,
    private val prefs: SharedPreferences
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Progress 0 maps to 50 m and progress 150 maps to 200 m.
        val v = progress + 50
        rangeValue.text = "$v m"
        if (fromUser) prefs.edit().putInt("dungeon_max_distance", v).apply()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
    override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
}

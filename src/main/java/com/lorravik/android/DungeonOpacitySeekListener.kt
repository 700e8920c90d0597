/*
 * Converts slider progress into a dungeon opacity percentage and shows it in the label. It writes
 * the value to preferences only on user-driven changes, so programmatic updates stay unsaved.
 */
package com.lorravik.android

import android.content.SharedPreferences
import android.widget.SeekBar
import android.widget.TextView

class DungeonOpacitySeekListener(
    private val opacityValue: TextView,
    private val prefs: SharedPreferences
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // The 20 offset sets a 20% floor: progress 0 shows 20% and progress 80 shows 100%.
        val v = progress + 20
        opacityValue.text = "$v%"
        if (fromUser) prefs.edit().putInt("dungeon_opacity_percent", v).apply()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
    override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
}

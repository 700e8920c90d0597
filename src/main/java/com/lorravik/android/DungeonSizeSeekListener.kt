/*
 * Turns slider progress into a dungeon icon size percentage and writes the label on every change.
 * It persists the value only when fromUser is true.
 */
package com.lorravik.android

import android.content.SharedPreferences
import android.widget.SeekBar
import android.widget.TextView

class DungeonSizeSeekListener(
    private val sizeValue: TextView,
    private val prefs: SharedPreferences
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // The steps are ten points above a 50% base, so progress 3 yields 80%.
        val v = 50 + progress * 10
        sizeValue.text = "$v%"
        if (fromUser) prefs.edit().putInt("dungeon_icon_size_percent", v).apply()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
    override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
}

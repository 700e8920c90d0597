/*
 * Maps slider progress to a chest range in metres and shows it in the label. It saves the value to
 * preferences only for user drags, so programmatic setProgress calls don't rewrite it.
 */
package com.lorravik.android

import android.content.SharedPreferences
import android.widget.SeekBar
import android.widget.TextView

class ChestRangeSeekListener(
    private val rangeValue: TextView,
    private val prefs: SharedPreferences
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // The offset is 50: progress 0 gives 50 m and progress 30 gives 80 m.
        val v = progress + 50
        rangeValue.text = "$v m"
        if (fromUser) prefs.edit().putInt("chest_max_distance", v).apply()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
    override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
}

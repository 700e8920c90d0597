/*
 * Translates slider progress into a resource distance in metres and shows it in the label. It
 * persists resource_max_distance only when fromUser is true.
 */
package com.lorravik.android

import android.content.SharedPreferences
import android.widget.SeekBar
import android.widget.TextView

class ResourceRangeSeekListener(
    private val rangeValue: TextView,
    private val prefs: SharedPreferences
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Progress 0 is 50 m, so the range never drops below that; progress 25 gives 75 m.
        val value = progress + 50
        rangeValue.text = "$value m"
        if (fromUser) prefs.edit().putInt("resource_max_distance", value).apply()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
    override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
}

/*
 * Maps slider progress to a mist icon size percentage and updates the label. It saves the value
 * under mist_icon_size_percent when the user moved the slider, but not on programmatic changes.
 */
package com.lorravik.android

import android.content.SharedPreferences
import android.widget.SeekBar
import android.widget.TextView

class MistIconSizeSeekListener(
    private val iconSizeValue: TextView,
    private val prefs: SharedPreferences
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // The steps are 10 points from a 50% base: progress 7 shows 120%.
        val value = 50 + progress * 10
        iconSizeValue.text = "$value%"
        if (fromUser) prefs.edit().putInt("mist_icon_size_percent", value).apply()
    }
    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
    override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
}

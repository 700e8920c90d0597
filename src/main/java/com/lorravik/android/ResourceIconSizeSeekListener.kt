/*
 * Converts slider progress into a resource icon size percentage and updates the label. It saves
 * the value under resource_icon_size_percent for user drags only.
 */
package com.lorravik.android

import android.content.SharedPreferences
import android.widget.SeekBar
import android.widget.TextView

class ResourceIconSizeSeekListener(
    private val iconSizeValue: TextView,
    private val prefs: SharedPreferences
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Unlike the chest and mist sizes, this steps by 1 point: progress 0 is 50% and progress
        // 50 is 100%.
        val value = progress + 50
        iconSizeValue.text = "$value%"
        if (fromUser) prefs.edit().putInt("resource_icon_size_percent", value).apply()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
    override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
}

/*
 * Maps slider progress to a resource circle size in pixels and shows it with a px suffix. It
 * persists the value under resource_circle_size only when the user changed the slider.
 */
package com.lorravik.android

import android.content.SharedPreferences
import android.widget.SeekBar
import android.widget.TextView

class ResourceCircleSizeSeekListener(
    private val circleSizeValue: TextView,
    private val prefs: SharedPreferences
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // The 240 offset makes 240 px the smallest size, so progress 60 gives 300 px.
        val value = progress + 240
        circleSizeValue.text = "${value}px"
        if (fromUser) prefs.edit().putInt("resource_circle_size", value).apply()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
    override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
}

/*
 * Turns slider progress into a resource opacity percentage and shows it. It stores the value only
 * on user-driven changes, so programmatic updates leave preferences untouched.
 */
package com.lorravik.android

import android.content.SharedPreferences
import android.widget.SeekBar
import android.widget.TextView

class ResourceOpacitySeekListener(
    private val opacityValue: TextView,
    private val prefs: SharedPreferences
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // The floor is 20%, so progress 30 displays 50%.
        val v = progress + 20
        opacityValue.text = "$v%"
        if (fromUser) prefs.edit().putInt("resource_opacity_percent", v).apply()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
    override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
}

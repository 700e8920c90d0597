/*
 * Turns slider progress into a card memory time in seconds and updates the label. It stores
 * player_card_memory_seconds only when the user moved the slider.
 */
package com.lorravik.android

import android.content.SharedPreferences
import android.widget.SeekBar
import android.widget.TextView

class PlayerMemorySeekListener(
    private val memoryValue: TextView,
    private val prefs: SharedPreferences
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // The shift by one makes 1 s the lowest setting, so progress 9 shows 10 s.
        val value = progress + 1
        memoryValue.text = "$value s"
        if (fromUser) prefs.edit().putInt("player_card_memory_seconds", value).apply()
    }
    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
    override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
}

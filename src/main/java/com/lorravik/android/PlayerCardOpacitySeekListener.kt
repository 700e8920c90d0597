/*
 * Maps slider progress to a player card opacity percentage and refreshes the label. It stores the
 * value under player_card_opacity_percent only when fromUser is true, so restoring the slider
 * doesn't write the value back.
 */
package com.lorravik.android

import android.content.SharedPreferences
import android.widget.SeekBar
import android.widget.TextView

class PlayerCardOpacitySeekListener(
    private val cardOpacityValue: TextView,
    private val prefs: SharedPreferences
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // The floor is 20%: progress 0 shows 20% and progress 50 shows 70%.
        val value = progress + 20
        cardOpacityValue.text = "$value%"
        if (fromUser) prefs.edit().putInt("player_card_opacity_percent", value).apply()
    }
    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
    override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
}

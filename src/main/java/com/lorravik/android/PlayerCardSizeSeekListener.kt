/*
 * Turns slider progress into a player card size percentage and shows it. It persists the value
 * under player_card_size_percent only on user drags.
 */
package com.lorravik.android

import android.content.SharedPreferences
import android.widget.SeekBar
import android.widget.TextView

class PlayerCardSizeSeekListener(
    private val cardSizeValue: TextView,
    private val prefs: SharedPreferences
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // The base is 60% rather than 50%, with 10-point steps, so progress 4 gives 100%.
        val value = 60 + progress * 10
        cardSizeValue.text = "$value%"
        if (fromUser) prefs.edit().putInt("player_card_size_percent", value).apply()
    }
    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
    override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
}

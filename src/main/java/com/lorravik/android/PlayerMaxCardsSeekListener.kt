/*
 * Converts slider progress into a maximum card count and shows it as a bare number. It saves the
 * value under player_card_max only for user changes.
 */
package com.lorravik.android

import android.content.SharedPreferences
import android.widget.SeekBar
import android.widget.TextView

class PlayerMaxCardsSeekListener(
    private val maxCardsValue: TextView,
    private val prefs: SharedPreferences
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // The +1 offset keeps the count at least 1, so progress 0 means one card.
        val value = progress + 1
        maxCardsValue.text = value.toString()
        if (fromUser) prefs.edit().putInt("player_card_max", value).apply()
    }
    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
    override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
}

/*
 * Stores slider progress unchanged as the alert volume percentage and labels it. It writes
 * player_alert_volume only for user-initiated moves.
 */
package com.lorravik.android

import android.content.SharedPreferences
import android.widget.SeekBar
import android.widget.TextView

class PlayerVolumeSeekListener(
    private val volumeValue: TextView,
    private val prefs: SharedPreferences
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // There is no offset, so progress 0 is 0% and the alert volume can reach zero.
        val value = progress
        volumeValue.text = "$value%"
        if (fromUser) prefs.edit().putInt("player_alert_volume", value).apply()
    }
    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
    override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
}

/*
 * Maps slider progress to a chest icon size percentage and updates the label. It persists the
 * value under chest_icon_size_percent only when the change came from the user.
 */
package com.lorravik.android

import android.content.SharedPreferences
import android.widget.SeekBar
import android.widget.TextView

class ChestSizeSeekListener(
    private val sizeValue: TextView,
    private val prefs: SharedPreferences
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Each step adds 10 points to a 50% base: progress 0 gives 50% and progress 5 gives 100%.
        val v = 50 + progress * 10
        sizeValue.text = "$v%"
        if (fromUser) prefs.edit().putInt("chest_icon_size_percent", v).apply()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
    override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
}

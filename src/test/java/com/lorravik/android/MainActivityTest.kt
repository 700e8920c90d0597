package com.lorravik.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun open(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()

    private fun touch(view: SeekBar, action: Int, x: Float) {
        val now = SystemClock.uptimeMillis()
        view.onTouchEvent(MotionEvent.obtain(now, now, action, x, view.height / 2f, 0))
    }

    @Test
    fun userDragStoresTheValueAndCodeOnlyRelabels() {
        val activity = open()
        shadowOf(Looper.getMainLooper()).idle()
        val prefs = activity.getSharedPreferences(RadarSettings.PREFS_NAME, Context.MODE_PRIVATE)
        val range = activity.findViewById<SeekBar>(R.id.resource_range_seek)
        touch(range, MotionEvent.ACTION_DOWN, 1f)
        touch(range, MotionEvent.ACTION_MOVE, range.width.toFloat())
        touch(range, MotionEvent.ACTION_UP, range.width.toFloat())
        assertEquals(200, prefs.getInt("resource_max_distance", 0))

        activity.findViewById<SeekBar>(R.id.player_volume_seek).progress = 7
        assertEquals("7%", activity.findViewById<TextView>(R.id.player_volume_value).text.toString())
        assertFalse(prefs.contains("player_alert_volume"))

        val reopened = open()
        assertEquals(150, reopened.findViewById<SeekBar>(R.id.resource_range_seek).progress)
        assertEquals("200 m", reopened.findViewById<TextView>(R.id.resource_range_value).text.toString())
    }

    @Test
    fun startWaitsForOverlayPermissionThenAsksVpnConsentThenStartsTheRadar() {
        ShadowVpnService.setPrepareResult(Intent("com.lorravik.test.VPN_CONSENT"))
        ShadowSettings.setCanDrawOverlays(false)
        val activity = open()
        val shadow = shadowOf(activity)
        activity.findViewById<Button>(R.id.start_button).performClick()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadow.nextStartedActivityForResult.intent.action)
        assertNull(shadow.nextStartedActivityForResult)
        assertNull(shadow.nextStartedService)

        ShadowSettings.setCanDrawOverlays(true)
        activity.findViewById<Button>(R.id.start_button).performClick()
        val asked = shadow.nextStartedActivityForResult
        assertEquals("com.lorravik.test.VPN_CONSENT", asked.intent.action)
        assertNull(shadow.nextStartedService)

        shadow.receiveResult(asked.intent, Activity.RESULT_OK, null)
        assertEquals(LorravikVpnService.ACTION_START, shadow.nextStartedService.action)
    }
}

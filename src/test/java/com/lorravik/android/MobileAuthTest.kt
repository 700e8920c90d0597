package com.lorravik.android

import android.os.Looper
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.lorravik.phone.LicenseServerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MobileAuthTest {
    private val server = LicenseServerStandIn(RuntimeEnvironment.getApplication().getString(R.string.license_server_url))

    @Before
    fun startServer() = server.start()

    @After
    fun stopServer() {
        server.stop()
        AppLang.en = false
    }

    private fun awaitText(view: TextView, expected: String) {
        val deadline = System.currentTimeMillis() + 10_000
        while (view.text.toString() != expected && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(expected, view.text.toString())
    }

    @Test
    fun refusalsReachTheStatusLineTranslated() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val status = activity.findViewById<TextView>(R.id.login_status)
        activity.findViewById<Button>(R.id.login_button).performClick()
        awaitText(status, "Credenciais incompletas")
        activity.findViewById<CompoundButton>(R.id.language_switch).performClick()
        assertEquals("Enter username and password.", status.text.toString())

        activity.findViewById<EditText>(R.id.login_user).setText("ana")
        activity.findViewById<EditText>(R.id.login_password).setText("segredo")
        activity.findViewById<Button>(R.id.login_button).performClick()
        awaitText(status, "Account not found.")
    }

    @Test
    fun heartbeatIsRefusedByTheServer() = assertFalse(MobileAuth.heartbeat(RuntimeEnvironment.getApplication()))
}

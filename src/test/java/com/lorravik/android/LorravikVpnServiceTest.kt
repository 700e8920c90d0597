package com.lorravik.android

import android.content.Intent
import android.content.pm.PackageInfo
import com.lorravik.phone.ShadowVpnBuilder
import hev.htproxy.TProxyService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class LorravikVpnServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        System.clearProperty("phone.capture")
    }

    @Test
    fun capturedDatagramReachesRadarStateAndStopLeavesNothing() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = LorravikVpnService.ALBION_PACKAGE })
        val mob = PhotonPackets.event(AlbionProtocolDefinitions.Event.NEW_MOB, mapOf(0 to 321, 1 to 45, 7 to floatArrayOf(10f, -20f)))
        val capture = File.createTempFile("capture", ".ip").apply { deleteOnExit() }
        capture.writeBytes(PhotonPackets.ipv4Udp("10.0.0.5", 5056, "198.18.0.1", 40000, mob))
        System.setProperty("phone.capture", capture.path)

        val service = send(LorravikVpnService.ACTION_START)
        waitFor { RadarOverlayBridge.state?.mobs?.get(321) != null }
        assertTrue(LorravikVpnService.isRunning())
        assertEquals(45, RadarOverlayBridge.state?.mobs?.get(321)?.typeId)

        service.withIntent(intent(LorravikVpnService.ACTION_STOP)).startCommand(0, 2)
        assertCleanStop(service, "VPN_STOPPED")
    }

    @Test
    fun gameNotInstalledFailsAndLeavesNothing() {
        assertCleanStop(send(LorravikVpnService.ACTION_START), "VPN_FAILED")
    }

    private fun intent(action: String) = Intent(app, LorravikVpnService::class.java).setAction(action)

    private fun send(action: String) =
        Robolectric.buildService(LorravikVpnService::class.java, intent(action)).create().startCommand(0, 1)

    private fun assertCleanStop(service: ServiceController<LorravikVpnService>, outcome: String) {
        val logs = ShadowLog.getLogsForTag("LorravikVPN").map { it.msg }
        assertTrue(logs.toString(), outcome in logs && "VPN_STOPPED" in logs)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertFalse(LorravikVpnService.isRunning())
        assertNull(RadarOverlayBridge.state)
        assertFalse(TProxyService.TProxyIsRunning())
        assertFalse(Socks5Service.isRunning())
        fun threads() = Thread.getAllStackTraces().keys.map { it.name }.filter { it.startsWith("Lorravik-") }
        waitFor { threads().isEmpty() }
        assertEquals(emptyList<String>(), threads())
    }

    private fun waitFor(condition: () -> Boolean) {
        for (i in 0 until 250) {
            if (condition()) return
            Thread.sleep(20)
        }
    }
}

package com.lorravik.android

import com.lorravik.android.PhotonPackets.event
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AlbionPacketIngressTest {
    private val ingress = AlbionPacketIngress(PlayerTracker())
    private val state = ingress.radarState

    private fun receive(payload: ByteArray) = ingress.acceptUdpPayload(5056, 40000, payload)

    private fun send(code: Int, vararg params: Pair<Int, Any?>) = receive(event(code, mapOf(*params)))

    private fun mob(id: Int) = state.mobs.get(id)

    private fun pos(x: Float, y: Float) = floatArrayOf(x, y)

    @Test
    fun decodesReliableUnreliableAndFragmentedCommandsOnce() {
        receive(event(123, mapOf(0 to 1, 1 to 10, 7 to pos(5f, 5f))))
        receive(PhotonPackets.packet(PhotonPackets.unreliable(PhotonPackets.eventMessage(123, mapOf(0 to 2, 1 to 10, 7 to pos(6f, 6f))))))
        val big = PhotonPackets.eventMessage(123, mapOf(0 to 3, 1 to 10, 7 to pos(7f, 7f), 33 to "X".repeat(300)))
        PhotonPackets.fragments(big, 2).forEach { receive(PhotonPackets.packet(it)) }
        assertEquals(listOf(1, 2, 3), state.mobs.snapshot().map { it.id })
        assertEquals("X".repeat(300), mob(3)?.name)

        val repeated = PhotonPackets.packet(PhotonPackets.reliable(PhotonPackets.eventMessage(1, mapOf(0 to 1))))
        receive(repeated)
        send(123, 0 to 1, 1 to 10, 7 to pos(5f, 5f))
        receive(repeated)
        assertEquals(5f, mob(1)?.x)
    }

    @Test
    fun ignoresEncryptedShortAndForeignPackets() {
        val payload = event(123, mapOf(0 to 1, 1 to 10, 7 to pos(5f, 5f)))
        receive(payload.copyOf().also { it[2] = 1 })
        receive(payload.copyOf(11))
        ingress.acceptUdpPayload(40000, 40001, payload)
        receive(payload.copyOf(payload.size - 3))
        assertTrue(state.mobs.snapshot().isEmpty())
    }

    @Test
    fun tracksOtherPlayers() {
        send(29, 0 to 7, 1 to "Rival", 8 to "Guild", 51 to "Alliance", 53 to 2, 22 to 800f, 23 to 1000f, 40 to intArrayOf(1001, 0, 1003))
        val moved = ByteArray(17).also { PhotonPackets.le(12f).copyInto(it, 9); PhotonPackets.le(-4f).copyInto(it, 13) }
        send(3, 0 to 7, 1 to moved)
        send(6, 0 to 7, 2 to 500f)
        send(6, 0 to 99, 2 to 1f)
        val player = state.players.snapshot().single()
        assertEquals(listOf("Rival", "Guild", "Alliance"), listOf(player.name, player.guild, player.alliance))
        assertTrue(player.hasPosition)
        assertEquals(listOf(12f, -4f, 500f, 1000f), listOf(player.x, player.y, player.currentHealth, player.maxHealth))
        assertEquals(1003, player.equipment[2])
        send(1, 0 to 7)
        assertTrue(state.players.snapshot().isEmpty())
    }

    @Test
    fun localPlayerFromJoinResponseAndMoveRequest() {
        receive(PhotonPackets.response(2, mapOf(0 to 42, 1 to GUID, 2 to "Me", 8 to "3004", 9 to pos(10f, 20f), 11 to 1200f, 12 to 900f, 49 to 1)))
        send(29, 0 to 42, 1 to "Me")
        var local = state.players.localPlayer()!!
        assertEquals(listOf(42, 1), listOf(local.id, local.faction))
        assertEquals(listOf(10f, 20f, 1200f, 900f), listOf(local.x, local.y, local.maxHealth, local.currentHealth))
        assertTrue(state.players.snapshot().isEmpty())
        receive(PhotonPackets.request(1, mapOf(253 to 21, 1 to pos(30f, 40f))))
        local = state.players.localPlayer()!!
        assertEquals(listOf(30f, 40f), listOf(local.x, local.y))
        assertEquals("Me", local.name)
    }

    @Test
    fun tracksResources() {
        send(38, 0 to 1, 1 to 3, 2 to 4, 3 to pos(1f, 2f), 4 to 5)
        send(39, 0 to intArrayOf(2, 3), 1 to intArrayOf(12, 24), 2 to intArrayOf(5, 6), 3 to floatArrayOf(3f, 4f, 5f, 6f), 4 to intArrayOf(1, 2))
        send(46, 0 to 1, 2 to 3)
        send(46, 0 to 2, 1 to 0)
        val resources = state.resources.snapshot()
        assertEquals(listOf(1, 2, 3), resources.map { it.id })
        assertEquals(listOf(5, 3), resources[0].let { listOf(it.charges, it.enchantment) })
        assertEquals(listOf(0, 0), resources[1].let { listOf(it.charges, it.enchantment) })
        assertEquals(listOf(24, 6, 5f, 6f), resources[2].let { listOf(it.type, it.tier, it.x, it.y) })
    }

    @Test
    fun livingResourceTakesCategoryOfTheMobBesideIt() {
        ShadowLog.clear()
        send(123, 0 to 50, 1 to 400, 7 to pos(100f, 100f), 33 to "T5_MOB_HIDE_SKINNABLE_WOLF")
        send(40, 0 to 51, 5 to 16, 6 to 3, 7 to 5, 8 to pos(101f, 101f))
        val line = ShadowLog.getLogsForTag("LorravikDispatcher").single { it.msg.startsWith("LIVING_RESOURCE") }.msg
        assertTrue(line, line.contains("id=51 category=HIDE tier=5"))
        assertEquals(16, state.resources.snapshot().single().type)
    }

    @Test
    fun tracksMobsAndSpecials() {
        send(123, 0 to 10, 1 to 300, 7 to pos(50f, 60f), 19 to 2, 33 to "T4_MOB_WOLF")
        send(47, 0 to 10, 1 to 3)
        assertEquals(listOf(2, 3), mob(10)!!.let { listOf(it.rarity, it.enchantment) })

        send(393, 0 to 11, 1 to pos(70f, 80f), 3 to "LOOTCHEST_EPIC")
        assertEquals(listOf(51900, 3), mob(11)!!.let { listOf(it.typeId, it.rarity) })
        send(395, 0 to 11)
        assertNull(mob(11))

        send(559, 0 to 12, 1 to pos(5f, 6f), 3 to "HUNT_TRACK_T6_BEAR", 7 to 1)
        assertEquals(listOf(55600, 6), mob(12)!!.let { listOf(it.typeId, it.huntTier) })
        send(558, 0 to 6531, 1 to pos(75f, -70f), 3 to "HUNT_TRACK_STAG", 6 to 7)
        assertEquals(7, MobPresentationRules.resolve(mob(6531)!!).tier)

        send(123, 0 to 13, 1 to 120, 7 to pos(9f, 9f), 33 to "MISTS_WISP", 34 to 3)
        send(325, 0 to 14, 1 to pos(9f, 9f), 6 to "SHARED_MIST_WISP_PORTAL_MOB", 17 to 13)
        assertNull(mob(13))
        assertEquals(listOf(51800, 3), mob(14)!!.let { listOf(it.typeId, it.rarity) })

        send(533, 0 to 15, 2 to pos(3f, 4f), 4 to "CAGED_OBJECT")
        assertEquals(53000, mob(15)?.typeId)
    }

    @Test
    fun tracksDungeonsAndExitPortal() {
        send(392, 0 to 20L, 1 to pos(15f, 25f), 3 to "T6_DUNGEON_SOLO", 6 to "T6_SOLO_DUNGEON", 9 to 700)
        send(392, 0 to 21L, 1 to pos(16f, 26f), 3 to "PLAIN", 6 to "PLAIN")
        send(521, 0 to 22L, 1 to pos(-30f, 40f))
        val dungeons = state.dungeons.snapshot()
        assertEquals(listOf(20L, 22L), dungeons.map { it.transportId })
        assertEquals(listOf("1", "T6_SOLO_DUNGEON", 6, "Solo Dungeon", 700), dungeons[0].let { listOf(it.category, it.name, it.tier, it.baseName, it.powerLevel) })
        assertEquals(listOf("Exit", -30f), dungeons[1].let { listOf(it.baseName, it.x) })
    }

    @Test
    fun joinResponseClearsRadarAndSetsMapOncePerInstance() {
        val join = mapOf(0 to 42, 1 to GUID, 2 to "Me", 8 to "3004")
        receive(PhotonPackets.response(2, join))
        assertEquals("3004", ingress.currentMapId())
        send(123, 0 to 10, 1 to 300, 7 to pos(50f, 60f))
        send(29, 0 to 7, 1 to "Rival")
        receive(PhotonPackets.response(2, join))
        assertEquals(1, state.mobs.snapshot().size)
        receive(PhotonPackets.response(2, join + (1 to GUID.replace('a', 'b')) + (8 to "4100")))
        assertTrue(state.mobs.snapshot().isEmpty() && state.players.snapshot().isEmpty())
        assertEquals("4100", ingress.currentMapId())
        assertFalse(state.players.localPlayer() == null)
    }

    @Test
    fun mistsJoinSetsTheMapOnlyWhenConfirmed() {
        send(522, 2 to "@MISTS@solo_1", 3 to false)
        assertNull(ingress.currentMapId())
        send(522, 2 to "@MISTS@solo_1", 3 to true)
        assertEquals("@MISTS@solo_1", ingress.currentMapId())
    }

    private companion object {
        const val GUID = "aaaaaaaa-aaaa-cccc-dddd-eeeeeeeeeeee"
    }
}

package com.lorravik.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun decoderReassemblesFragmentsOutOfOrderAndDropsAChangedTotal() {
        val events = mutableListOf<PhotonEvent>()
        val decoder = PhotonProtocol18Decoder(onEvent = { events += it })
        val message = PhotonPackets.eventMessage(123, mapOf(0 to 9, 33 to "Y".repeat(200)))
        val (first, second) = PhotonPackets.fragments(message, 2)
        fun resent(fragment: ByteArray, seq: Int, totalChange: Int = 0) =
            PhotonPackets.packet(fragment.copyOf().also { it[11] = (it[11] + seq).toByte(); it[26] = (it[26] + totalChange).toByte() })
        decoder.receive(PhotonPackets.packet(second))
        decoder.receive(resent(second, 100, totalChange = 1))
        decoder.receive(PhotonPackets.packet(first))
        assertEquals(emptyList<PhotonEvent>(), events)
        decoder.receive(resent(second, 101))
        assertEquals(listOf(123 to "Y".repeat(200)), events.map { it.eventCode to it.parameters[33] })
    }

    @Test
    fun decoderDropsLengthsPastTheirBytesAndKeepsGoing() {
        val events = mutableListOf<PhotonEvent>()
        val decoder = PhotonProtocol18Decoder(onEvent = { events += it })
        val event = PhotonPackets.reliable(PhotonPackets.eventMessage(1, mapOf(0 to 1)))
        // A command whose length field reads Int.MAX_VALUE ends the packet.
        assertFalse(decoder.receive(PhotonPackets.packet(event.copyOf().also { it[4] = 0x7F; it.fill(0xFF.toByte(), 5, 8) }, event)))
        // A fragment whose offset field reads Int.MAX_VALUE is skipped.
        val (first, second) = PhotonPackets.fragments(PhotonPackets.eventMessage(2, mapOf(33 to "Z".repeat(100))), 2)
        decoder.receive(PhotonPackets.packet(second.copyOf().also { it[11] = 100; it[28] = 0x7F; it.fill(0xFF.toByte(), 29, 32) }))
        decoder.receive(PhotonPackets.packet(first))
        decoder.receive(PhotonPackets.packet(second))
        // A nested array of two int arrays, then a typed and a nested array declaring 65,536
        // elements with no bytes left for them.
        val large = byteArrayOf(0x80.toByte(), 0x80.toByte(), 4)
        val nested = byteArrayOf(0xF3.toByte(), 4, 3, 3, 0, 64, 2, 0x49, 1, 2, 1, 4, 2, (0x40 or 27).toByte()) + large + byteArrayOf(1, 64) + large + byteArrayOf(27)
        decoder.receive(PhotonPackets.packet(PhotonPackets.reliable(nested)))
        assertEquals(listOf(2, 3), events.map { it.eventCode })
        assertEquals("Z".repeat(100), events[0].parameters[33])
        assertEquals(listOf(listOf(1), listOf(2)), (events[1].parameters[0] as Array<*>).map { (it as IntArray).toList() })
        assertNull(events[1].parameters[1])
        assertNull(events[1].parameters[2])
    }

    @Test
    fun tierLearningConfirmsOnTheThirdAgreeingHarvestAndMarksAConflict() {
        val learning = MobTierLearning()
        val info = LivingResourceInfo(ResourceCategory.HIDE, 5, 0, true)
        fun harvest(id: Int, tier: Int): TierConfidence? {
            learning.observeMob(DetectedMob(id, 400, 10f, 10f, networkTier = 5), info)
            return learning.observeHarvestable(DetectedResource(id, 16, tier, 11f, 11f, mobileTypeId = 400), ResourceCategory.HIDE)?.confidence
        }
        assertEquals(listOf(TierConfidence.CANDIDATE, TierConfidence.PROBABLE), listOf(harvest(1, 5), harvest(2, 5)))
        assertNull(learning.confirmedTier(400, ResourceCategory.HIDE))
        assertEquals(TierConfidence.CONFIRMED, harvest(3, 5))
        assertEquals(5, learning.confirmedTier(400, ResourceCategory.HIDE))
        assertEquals(TierConfidence.CONFLICT, harvest(4, 6))
        assertNull(learning.confirmedTier(400, ResourceCategory.HIDE))
    }

    @Test
    fun dungeonRulesCheckTheSpecificNamesFirst() {
        assertEquals(listOf("5", "6", "8", "Unknown", "2"), listOf(
            DungeonRules.classify("BOSSROOM_SOLO", "", ""), DungeonRules.classify("BOSSROOM", "", ""),
            DungeonRules.classify("X", "T8_AVALON", ""), DungeonRules.classify("AVALON", "", ""), DungeonRules.classify("X", "", "", 2),
        ))
        assertEquals(6 to "Solo Dungeon", DungeonRules.parseTierAndName("T6_CORRUPTED_SOLO"))
        assertEquals(0 to "Dungeon (Boss Lair)", DungeonRules.parseTierAndName("BOSS"))
    }

    @Test
    fun livingTierFollowsTwoAgreeingSourcesOverTheNetwork() {
        assertEquals(6, LivingResourceRules.resolveTier(4, mapperTier = 6, lootTier = 6))
        assertEquals(4, LivingResourceRules.resolveTier(4, mapperTier = 6))
        assertEquals(7, LivingResourceRules.resolveTier(0, displayName = "MOB_T7_ROCK"))
        assertEquals(1, LivingResourceRules.resolveTier(0))
        assertNull(LivingResourceRules.classifyMob(DetectedMob(1, 2, 0f, 0f, name = "T5_HIDE_SKINNABLE_GATHERER")))
    }

    @Test
    fun chestRarityReadsUncommonBeforeCommonAndMistChestsFirst() {
        assertEquals(1, resolveChestRarity(emptyMap(), "CHEST_UNCOMMON"))
        assertEquals(-1, resolveChestRarity(mapOf(3 to "MISTS_CHEST_LC"), "LEGENDARY"))
        assertEquals(3, resolveChestRarity(mapOf(19 to 7, 34 to 3), "CHEST"))
    }

    @Test
    fun presentationSortsMobsIntoKindsWithTheirArt() {
        RadarAssetIndex.install(RuntimeEnvironment.getApplication().assets.list("radar/resources")!!.map { "radar/resources/$it" })
        fun resolve(typeId: Int, name: String, rarity: Int = 0) = MobPresentationRules.resolve(DetectedMob(1, typeId, 0f, 0f, name = name, rarity = rarity))
        assertEquals(SpecialMobKind.HIDDEN_CHEST to "radar/resources/chest_2.png", resolve(51900, "LOOTCHEST", 2).let { it.kind to it.asset })
        assertNull(resolve(51900, "ROAMING_FOREST_CHEST", -1).asset)
        assertEquals(SpecialMobKind.FAIRY_DRAGON to "radar/resources/FAIRYDRAGON.png", resolve(5, "MISTS_FAIRYDRAGON").let { it.kind to it.asset })
        assertEquals(SpecialMobKind.MIST_OBJECT to "radar/resources/mist_1.png", resolve(51800, "PORTAL", 1).let { it.kind to it.asset })
        val living = resolve(5, "T5_MOB_HIDE_SKINNABLE_FOX")
        assertEquals(listOf(SpecialMobKind.NORMAL, ResourceCategory.HIDE, 5), listOf(living.kind, living.living?.category, living.tier))
    }

    @Test
    fun averageItemPowerRepeatsTheMainHandAndSkipsTheBag() {
        AlbionItemDatabase.load(RuntimeEnvironment.getApplication())
        assertEquals("Longbow", AlbionItemDatabase.get(1009)?.displayName)
        // (1000 + 1000 + 800 * 4) / 6: slot 1 empty repeats slot 0, the bag in slot 5 is left out.
        assertEquals(866, AlbionItemDatabase.averageIp(intArrayOf(1009, 0, 1003, 1004, 1005, 1006, 1007)))
    }

    @Test
    fun licenceTimeAndServerAnswersReadForTheUser() {
        assertEquals(1_797_598_800_000L, LicenseTime.parseExpiration("2026-12-18 10:00:00"))
        assertNull(LicenseTime.parseExpiration("2026-12-18 10:00:00x"))
        assertEquals(listOf("1 d 01:01:01", "1 dias 01:01:01", "00:00:00"),
            listOf(LicenseTime.duration(90_061_000, true), LicenseTime.duration(90_061_000, false), LicenseTime.duration(-5, true)))
        AppLang.en = true
        try {
            assertEquals("Account not found.", AppLang.serverMessage("Usuário não encontrado"))
            assertEquals("Your license has expired. Renew it through official support.", AppLang.serverMessage("Licença expirada"))
        } finally {
            AppLang.en = false
        }
        assertEquals("Usuário não encontrado", AppLang.serverMessage("Usuário não encontrado"))
    }
}

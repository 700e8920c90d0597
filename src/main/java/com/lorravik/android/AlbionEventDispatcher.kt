package com.lorravik.android

import android.util.Log
import com.lorravik.android.AlbionProtocolDefinitions.Event

class AlbionEventDispatcher(
    private val playerTracker: PlayerTracker,
    private val resourceTracker: ResourceTracker = ResourceTracker(),
    private val mobTracker: MobTracker = MobTracker(),
    private val dungeonTracker: DungeonTracker = DungeonTracker()
) {
    private val livingCorrelation = LivingResourceCorrelation()
    private val tierLearning = MobTierLearning()

    fun dispatch(event: PhotonEvent) {
        if (event.eventCode < 0) {
            Log.w(TAG, "PHOTON_EVENT_INCOMPLETE wire=${event.wireCode} params=${event.parameters.size}")
            return
        }
        val p = event.parameters
        // Códigos reaproveitados pelo servidor: marcadores no payload desviam o evento antes do despacho normal.
        if (event.eventCode == Event.RANDOM_DUNGEON_POSITION_INFO &&
            listOf(3, 4).any { slot -> stringValue(p, slot)?.let { it.contains("LOOTCHEST", ignoreCase = true) || it.endsWith("_LC", ignoreCase = true) } == true } &&
            floatArray(p, 1)?.size == 2
        ) {
            lootChest(event)
            return
        }
        if (event.eventCode == 324 && stringValue(p, 6)?.contains("RANDOM_EXIT", ignoreCase = true) == true && floatArray(p, 1)?.size == 2) {
            wispPortalOrDungeon(event)
            return
        }
        if (event.eventCode == 532 && stringValue(p, 4)?.contains("CAGE", ignoreCase = true) == true && floatArray(p, 2)?.size == 2) {
            wispCage(event)
            return
        }
        when (event.eventCode) {
            Event.NEW_CHARACTER -> newCharacter(event)
            Event.REGENERATION_HEALTH_CHANGED, Event.HEALTH_UPDATE -> healthUpdate(event)
            Event.HEALTH_UPDATES -> healthUpdates(event)
            Event.CHARACTER_EQUIPMENT_CHANGED -> equipmentChanged(event)
            Event.MOUNTED -> mounted(event)
            Event.CHANGE_FLAGGING_FINISHED -> flagging(event)
            Event.MOVE -> move(event)
            Event.LEAVE -> leave(event)
            Event.NEW_SIMPLE_HARVESTABLE_OBJECT -> newSimpleResource(event)
            Event.NEW_HARVESTABLE_OBJECT -> newResource(event)
            Event.NEW_SIMPLE_HARVESTABLE_OBJECT_LIST -> resourceList(event)
            Event.HARVESTABLE_CHANGE_STATE -> resourceState(event)
            Event.NEW_MOB -> newMob(event)
            Event.NEW_RANDOM_DUNGEON_EXIT -> wispPortalOrDungeon(event)
            Event.RANDOM_DUNGEON_POSITION_INFO, Event.NEW_MISTS_DUNGEON_EXIT -> dungeon(event)
            Event.NEW_MISTS_IMMEDIATE_RETURN_EXIT -> exitPortal(event)
            Event.NEW_LOOT_CHEST, Event.UPDATE_LOOT_CHEST, Event.NEW_MATCH_LOOT_CHEST_OBJECT, Event.NEW_TREASURE_CHEST -> lootChest(event)
            Event.LOOT_CHEST_OPENED -> removeSpecial(event)
            Event.NEW_CAGED_OBJECT -> wispCage(event)
            Event.HUNT_MISSION_STEP_STATE_UPDATE, Event.NEW_HUNT_TRACK, Event.MINIMAP_HUNT_TRACK_MARKERS -> huntTrack(event)
            Event.MOB_CHANGE_STATE -> mobState(event)
        }
    }

    private fun newCharacter(e: PhotonEvent) {
        val characterId = intValue(e.parameters, 0) ?: return
        val name = stringValue(e.parameters, 1) ?: "Unknown"
        val enchantedItems = intArray(e.parameters, 40) ?: intArray(e.parameters, 38) ?: intArrayOf()
        playerTracker.onNewCharacter(characterId, name, stringValue(e.parameters, 8).orEmpty(), stringValue(e.parameters, 51).orEmpty(), intValue(e.parameters, 53) ?: 0, 0f, 0f, floatValue(e.parameters, 22) ?: 0f, floatValue(e.parameters, 23) ?: 0f, false, enchantedItems)
    }

    private fun healthUpdate(e: PhotonEvent) {
        val characterId = intValue(e.parameters, 0) ?: return
        playerTracker.onHealth(characterId, floatValue(e.parameters, 2) ?: floatValue(e.parameters, 3), floatValue(e.parameters, 3))
    }

    private fun healthUpdates(e: PhotonEvent) {
        val ids = intArray(e.parameters, 0) ?: return
        val current = floatArray(e.parameters, 2)
        val maximum = floatArray(e.parameters, 3)
        ids.forEachIndexed { index, characterId -> playerTracker.onHealth(characterId, current?.getOrNull(index), maximum?.getOrNull(index)) }
    }

    private fun equipmentChanged(e: PhotonEvent) {
        val characterId = intValue(e.parameters, 0) ?: return
        val modern = intArray(e.parameters, 2) ?: intArray(e.parameters, 40) ?: intArray(e.parameters, 38) ?: intArray(e.parameters, 1) ?: return
        playerTracker.onEquipment(characterId, modern)
    }

    private fun mounted(e: PhotonEvent) {
        val characterId = intValue(e.parameters, 0) ?: return
        val mounted = (e.parameters[1] as? Boolean) ?: ((intValue(e.parameters, 1) ?: 0) != 0)
        playerTracker.onMounted(characterId, mounted)
    }

    private fun flagging(e: PhotonEvent) {
        val characterId = intValue(e.parameters, 0) ?: return
        val faction = intValue(e.parameters, 1) ?: return
        playerTracker.onFaction(characterId, faction)
    }

    private fun move(e: PhotonEvent) {
        val characterId = intValue(e.parameters, 0) ?: return
        val compressed = e.parameters[1] as? ByteArray
        val x = if (compressed != null && compressed.size >= 17) leFloat(compressed, 9) else floatValue(e.parameters, 4)
        val y = if (compressed != null && compressed.size >= 17) leFloat(compressed, 13) else floatValue(e.parameters, 5)
        if (x != null && y != null && validPosition(x, y)) {
            playerTracker.onMove(characterId, x, y)
            mobTracker.onMove(characterId, x, y)
        }
    }

    private fun leave(e: PhotonEvent) {
        val id = intValue(e.parameters, 0) ?: return
        playerTracker.onLeave(id)
        resourceTracker.remove(id)
        mobTracker.remove(id)
    }

    private fun newSimpleResource(e: PhotonEvent) {
        val id = intValue(e.parameters, 0) ?: return
        val type = intValue(e.parameters, 1) ?: return
        val tier = intValue(e.parameters, 2) ?: return
        val position = floatArray(e.parameters, 3) ?: return
        if (position.size < 2 || !position[0].isFinite() || !position[1].isFinite()) return
        resourceTracker.upsert(DetectedResource(id, type, tier, position[0], position[1], intValue(e.parameters, 4) ?: 0, 0))
    }

    private fun newResource(e: PhotonEvent) {
        val id = intValue(e.parameters, 0) ?: return
        val mobileId = intValue(e.parameters, 5) ?: return
        val type = intValue(e.parameters, 7) ?: return
        val position = floatArray(e.parameters, 8) ?: floatArray(e.parameters, 4) ?: return
        if (position.size < 2 || !position[0].isFinite() || !position[1].isFinite()) return
        val resource = DetectedResource(id, mobileId, type, position[0], position[1], intValue(e.parameters, 10) ?: 0, intValue(e.parameters, 11) ?: 0, intValue(e.parameters, 6) ?: -1)
        resourceTracker.upsert(resource)
        livingCorrelation.resolve(resource)?.let { semantic ->
            tierLearning.observeHarvestable(resource, semantic.category)
            val confirmedTier = tierLearning.confirmedTier(resource.mobileTypeId, semantic.category) ?: semantic.tier
            Log.d(TAG, "LIVING_RESOURCE id=$id category=${semantic.category} tier=$confirmedTier enchant=${semantic.enchantment} mobile=${resource.mobileTypeId}")
        }
    }

    private fun resourceList(e: PhotonEvent) {
        val ids = intArray(e.parameters, 0) ?: return
        val mobileTypes = intArray(e.parameters, 1) ?: return
        val tiers = intArray(e.parameters, 2) ?: return
        val positions = floatArray(e.parameters, 3) ?: return
        val enchantments = intArray(e.parameters, 4)
        val count = minOf(ids.size, mobileTypes.size, tiers.size, positions.size / 2)
        repeat(count) { index ->
            val x = positions[index * 2]; val y = positions[index * 2 + 1]
            if (x.isFinite() && y.isFinite()) resourceTracker.upsert(DetectedResource(ids[index], mobileTypes[index], tiers[index], x, y, enchantments?.getOrNull(index) ?: 0, 0))
        }
        Log.i(TAG, "RESOURCE_LIST decoded=$count ids=${ids.size} positions=${positions.size / 2}")
    }

    private fun resourceState(e: PhotonEvent) {
        val id = intValue(e.parameters, 0) ?: return
        resourceTracker.changeState(id,
            if (e.parameters.containsKey(1)) intValue(e.parameters, 1) else null,
            if (e.parameters.containsKey(2)) intValue(e.parameters, 2) else null)
    }

    private fun newMob(e: PhotonEvent) {
        val id = intValue(e.parameters, 0)?.takeIf { it != 0 } ?: return
        val typeId = intValue(e.parameters, 1) ?: return
        val health = (intValue(e.parameters, 21) ?: 0).takeIf { it > 0 } ?: intValue(e.parameters, 2) ?: 0
        val position = floatArray(e.parameters, 7) ?: floatArray(e.parameters, 8) ?: floatArrayOf(floatValue(e.parameters, 4) ?: return, floatValue(e.parameters, 5) ?: return)
        if (position.size < 2 || !position[0].isFinite() || !position[1].isFinite()) return
        val fullHealth = floatValue(e.parameters, 13) ?: 0f
        val rawName = stringValue(e.parameters, 33) ?: stringValue(e.parameters, 32) ?: stringValue(e.parameters, 31).orEmpty()
        val name = AlbionMobCatalog.resolvedName(typeId, rawName)
        val observedRarity = when {
            isNumericScalar(e.parameters[34]) -> intValue(e.parameters, 34) ?: 0
            isNumericScalar(e.parameters[33]) -> intValue(e.parameters, 33) ?: 0
            else -> 0
        }
        // Mists/wisp/cage usam a raridade lida da wire; baús ROAMING ficam com -1; o resto usa o param 19.
        val rarity = if (e.parameters.values.any { containsMarker(it, "MISTS") || containsMarker(it, "WISP") || containsMarker(it, "CAGE") }) observedRarity else when {
            name.contains("MISTS", true) || name.contains("WISP", true) || name.contains("CAGE", true) -> observedRarity
            name.contains("ROAMING_", true) && name.contains("_CHEST", true) -> -1
            else -> intValue(e.parameters, 19) ?: 0
        }
        val mob = DetectedMob(id, typeId, position[0], position[1], fullHealth, name, rarity, observedRarity, health)
        mobTracker.upsert(mob)
        LivingResourceRules.classifyMob(mob)?.let { semantic ->
            livingCorrelation.observe(mob, semantic)
            tierLearning.observeMob(mob, semantic)
        }
    }

    private fun wispPortalOrDungeon(e: PhotonEvent) {
        val name = stringValue(e.parameters, 6).orEmpty()
        if (!name.contains("SHARED_MIST_WISP_PORTAL_MOB", ignoreCase = true)) return dungeon(e)
        val portalId = intValue(e.parameters, 0) ?: return
        val position = floatArray(e.parameters, 1) ?: return
        if (position.size < 2 || !validPosition(position[0], position[1])) return
        val ownerId = intValue(e.parameters, 17) ?: 0
        val owner = ownerId.takeIf { it != 0 && it != portalId }?.let { mobTracker.get(it) }
        val displayRarity = (owner?.rarity ?: 0).coerceIn(0, 4)
        owner?.let { mobTracker.remove(ownerId) }
        mobTracker.upsert(DetectedMob(portalId, 51800, position[0], position[1], 0f, name.ifBlank { "Mists Portal" }, displayRarity))
    }

    private fun dungeon(e: PhotonEvent) {
        val id = longValue(e.parameters, 0) ?: return
        val position = floatArray(e.parameters, 1) ?: return
        if (position.size < 2 || !validPosition(position[0], position[1])) return
        val type = stringValue(e.parameters, 3).orEmpty()
        val uniqueName = stringValue(e.parameters, 6) ?: stringValue(e.parameters, 5).orEmpty()
        val instanceName = stringValue(e.parameters, 16) ?: stringValue(e.parameters, 15).orEmpty()
        val eventName = instanceName.ifBlank { type.ifBlank { uniqueName } }
        if (DungeonRules.classify(type, uniqueName, instanceName, intValue(e.parameters, 18) ?: 0) == "Unknown") return
        val (tier, baseName) = DungeonRules.parseTierAndName(eventName)
        dungeonTracker.upsert(DetectedDungeon(
            transportId = id,
            x = position[0],
            y = position[1],
            category = DungeonRules.classify(type, uniqueName, instanceName, intValue(e.parameters, 18) ?: 0),
            name = uniqueName,
            tier = tier,
            baseName = baseName,
            powerLevel = intValue(e.parameters, 9) ?: intValue(e.parameters, 8) ?: 0
        ))
    }

    private fun exitPortal(e: PhotonEvent) {
        val id = longValue(e.parameters, 0) ?: return
        val position = floatArray(e.parameters, 1) ?: return
        if (position.size < 2 || !validPosition(position[0], position[1])) return
        dungeonTracker.upsert(DetectedDungeon(id, position[0], position[1], "Exit", "Exit", baseName = "Exit"))
    }

    private fun wispCage(e: PhotonEvent) {
        val id = intValue(e.parameters, 0) ?: return
        val position = floatArray(e.parameters, 2) ?: return
        if (position.size < 2 || !validPosition(position[0], position[1])) return
        mobTracker.upsert(DetectedMob(id, 53000, position[0], position[1], 0f, stringValue(e.parameters, 4) ?: "Caged Object"))
    }

    private fun huntTrack(e: PhotonEvent) {
        val id = intValue(e.parameters, 0) ?: return
        val position = floatArray(e.parameters, 1) ?: return
        if (position.size < 2 || !validPosition(position[0], position[1])) return
        // Tier vem do nome ("..._T5_...") ou, na falta, do param 6 quando está entre 1 e 8.
        val huntTier = Regex("(?:^|_)T([1-8])(?:_|\$)").find(stringValue(e.parameters, 3).orEmpty())
            ?.groupValues?.getOrNull(1)?.toIntOrNull()
            ?: intValue(e.parameters, 6)?.takeIf { it in 1..8 }
            ?: 0
        mobTracker.upsert(DetectedMob(id, 55600, position[0], position[1], 0f, stringValue(e.parameters, 3) ?: "Track", intValue(e.parameters, 7) ?: 0, huntTier = huntTier))
    }

    private fun lootChest(e: PhotonEvent) {
        val id = intValue(e.parameters, 0) ?: return
        val position = listOf(1, 2, 7, 8, 11, 14, 16, 19).asSequence()
            .mapNotNull { slot -> floatArray(e.parameters, slot) }
            .firstOrNull { it.size >= 2 && validPosition(it[0], it[1]) }
            ?: e.parameters.keys.asSequence()
                .mapNotNull { slot -> floatArray(e.parameters, slot) }
                .firstOrNull { it.size >= 2 && validPosition(it[0], it[1]) }
            ?: return
        val name = listOf(3, 4, 5, 6, 10, 12, 19).asSequence()
            .mapNotNull { slot -> stringValue(e.parameters, slot) }
            .firstOrNull()
            ?: e.parameters.values.filterIsInstance<String>().firstOrNull { it.contains("chest", true) || it.contains("treasure", true) || it.contains("loot", true) }
            ?: "Loot Chest"
        mobTracker.upsert(DetectedMob(id, 51900, position[0], position[1], 0f, name, resolveChestRarity(e.parameters, name)))
    }

    private fun removeSpecial(e: PhotonEvent) {
        intValue(e.parameters, 0)?.let(mobTracker::remove)
    }

    private fun mobState(e: PhotonEvent) {
        val id = intValue(e.parameters, 0) ?: return
        mobTracker.changeState(id, intValue(e.parameters, 1) ?: 0)
    }

    companion object {
        private const val TAG = "LorravikDispatcher"
    }
}

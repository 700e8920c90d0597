package com.lorravik.android

import android.util.Log
import java.util.concurrent.ConcurrentHashMap

class ResourceTracker {
    private val resources = ConcurrentHashMap<Int, DetectedResource>()

    fun upsert(resource: DetectedResource) {
        resources[resource.id] = resource
        Log.d(TAG, "RESOURCE id=${resource.id} type=${resource.type} tier=${resource.tier} enchant=${resource.enchantment} x=${resource.x} y=${resource.y} total=${resources.size}")
    }

    fun remove(id: Int) {
        if (resources.remove(id) != null) Log.d(TAG, "RESOURCE_LEAVE id=$id total=${resources.size}")
    }

    // A null leaves the field as it was.
    fun changeState(id: Int, charges: Int?, enchantment: Int?) {
        resources[id]?.let { resource ->
            charges?.let { resource.charges = it }
            enchantment?.let { resource.enchantment = it }
            resource.lastSeenMs = System.currentTimeMillis()
            Log.d(TAG, "RESOURCE_STATE id=$id charges=${resource.charges} enchant=${resource.enchantment}")
        }
    }

    fun clear() = resources.clear()

    fun snapshot(): List<DetectedResource> = resources.values.map { it.copy() }.sortedBy { it.id }

    companion object {
        private const val TAG = "LorravikResources"
    }
}

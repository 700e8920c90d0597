/*
 * Wraps raw per-slot item ids, giving 0 for any slot index outside the array.
 */
package com.lorravik.android

data class PlayerEquipment(val raw: IntArray) {
    fun item(slot: EquipmentSlot): Int = raw.getOrElse(slot.index) { 0 }
}

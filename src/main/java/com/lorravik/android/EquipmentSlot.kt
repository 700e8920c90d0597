package com.lorravik.android

/** Índice de slot de equipamento. */
enum class EquipmentSlot(val index: Int) {
    /**
     * Each index is set explicitly, so it stays the same if the constants are reordered.
     */
    MAIN_HAND(0), OFF_HAND(1), SHOES(2), HEAD(3), ARMOR(4),
    BAG(5), CAPE(6), MOUNT(7), POTION(8), FOOD(9)
}

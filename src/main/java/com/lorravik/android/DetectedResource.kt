package com.lorravik.android

/** Um node de recurso detectado. */
data class DetectedResource(
    val id: Int,
    val type: Int,
    val tier: Int,
    var x: Float,
    var y: Float,
    var charges: Int = 0,
    var enchantment: Int = 0,
    var mobileTypeId: Int = -1,
    var capacity: Int = charges,  // por padrão, igual às cargas iniciais
    var lastSeenMs: Long = System.currentTimeMillis()
)

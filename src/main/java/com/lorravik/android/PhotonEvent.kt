/*
 * Pairs an event's wire code with its parameter map and derives the effective event code.
 */
package com.lorravik.android

data class PhotonEvent(val wireCode: Int, val parameters: Map<Int, Any?>) {
    /**
     * Wire code 1 defers to parameter 252, read as a number or numeric string; e.g. 252 = "45"
     * gives 45, and absent gives -1.
     */
    val eventCode: Int
        get() {
            if (wireCode != 1) return wireCode
            val value = parameters[252]
            if (value is Number) return value.toInt()
            return parameters[252]?.toString()?.toIntOrNull() ?: -1
        }
}

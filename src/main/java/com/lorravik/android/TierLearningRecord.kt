package com.lorravik.android

/**
 * A new record counts as its own first confirmation.
 */
data class TierLearningRecord(
    val typeId: Int,
    val category: ResourceCategory,
    val tier: Int,
    var confirmations: Int = 1,
    var confidence: TierConfidence = TierConfidence.CANDIDATE,
    var revalidations: Int = 0,
)

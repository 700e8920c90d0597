package com.lorravik.android

enum class TierConfidence { CANDIDATE, PROBABLE, CONFIRMED, CONFLICT, REVALIDATION_REQUIRED }

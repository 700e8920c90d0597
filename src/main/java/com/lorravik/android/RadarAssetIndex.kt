package com.lorravik.android

/** Asset paths found under assets/radar/resources, indexed once per process. */
object RadarAssetIndex {
    @Volatile
    private var paths: Set<String>? = null

    fun isInstalled(): Boolean = paths != null

    fun install(assetPaths: List<String>) {
        paths = assetPaths.toSet()
    }

    fun contains(path: String): Boolean = paths?.contains(path) == true
}

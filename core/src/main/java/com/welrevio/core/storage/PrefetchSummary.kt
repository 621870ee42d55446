package com.welrevio.core.storage

/** Resultado agregado de un ciclo completo de prefetch. */
data class PrefetchSummary(
    val catalogsUpdated: Int,
    val catalogsFailed: Int,
    val imagesDownloaded: Int,
    val imagesAlreadyCached: Int,
    val imagesFailed: Int,
) {
    /**
     * Counts every image now available locally; failures are excluded.
     */
    val totalCachedOrDownloaded: Int get() = imagesAlreadyCached + imagesDownloaded
}

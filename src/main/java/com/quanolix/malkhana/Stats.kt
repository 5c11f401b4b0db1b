/*
 * Holds two counts, total entries and total photos.
 */
package com.quanolix.malkhana

data class Stats(
    val totalEntries: Int,
    val totalPhotos: Int
)

/*
 * Turns a per-photo key function into an index-based key lookup.
 */
package com.quanolix.malkhana.ui

import com.quanolix.malkhana.Photo

class PhotoItemKey(private val key: (Photo) -> Any, private val items: List<Photo>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}

/*
 * Adapts a per-photo content-type function into an index-based lookup over one list.
 */
package com.quanolix.malkhana.ui

import com.quanolix.malkhana.Photo

class PhotoItemContentType(private val contentType: (Photo) -> Any?, private val items: List<Photo>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}

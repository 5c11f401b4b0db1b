/*
 * A function object that gives null as every lazy-list item's content type.
 */
package com.quanolix.malkhana.ui

object NullContentType : (Any?) -> Any? {
    /**
     * Every item gets the same null content type.
     */
    override fun invoke(item: Any?) = null
}

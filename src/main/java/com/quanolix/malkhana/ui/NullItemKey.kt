package com.quanolix.malkhana.ui

object NullItemKey : (Any?) -> Any? {
    /**
     * Every item gets the same null key, so no stable identity is given.
     */
    override fun invoke(item: Any?) = null
}

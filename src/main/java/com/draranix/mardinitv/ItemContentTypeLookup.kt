package com.draranix.mardinitv

/** Lookup the content type for a LazyList slot index. */
internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Maps a slot index to its item's content type; index must be within items.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}

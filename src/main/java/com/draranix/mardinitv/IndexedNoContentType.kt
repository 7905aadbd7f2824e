package com.draranix.mardinitv

/** Content type of an indexed LazyList item; always null. */
internal class IndexedNoContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        // Reads the item only so an index outside items throws, as the other lookups do.
        items[index]
        return null
    }
}

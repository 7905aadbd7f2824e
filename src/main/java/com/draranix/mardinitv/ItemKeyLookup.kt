package com.draranix.mardinitv

/** Lookup the item key for a LazyList slot index. */
internal class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when index is outside items.
     */
    override operator fun invoke(index: Int): Any = key(items[index])
}

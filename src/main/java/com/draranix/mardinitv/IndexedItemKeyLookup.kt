package com.draranix.mardinitv

/** Lookup the key of an indexed LazyList item. */
internal class IndexedItemKeyLookup(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Passes both the index and the item to key; index must be within items.
     */
    override operator fun invoke(index: Int): Any = key(index, items[index])
}

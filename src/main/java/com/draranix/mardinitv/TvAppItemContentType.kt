package com.draranix.mardinitv

internal class TvAppItemContentType(
    private val items: List<String>,
) : (Int) -> Any? {
    // Rows have no content type; the item is still looked up so the index is checked.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}

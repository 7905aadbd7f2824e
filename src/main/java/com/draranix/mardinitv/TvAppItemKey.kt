/*
 * Maps an index to a key built from both the index and its string.
 */
package com.draranix.mardinitv

internal class TvAppItemKey(
    private val key: (Int, String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}

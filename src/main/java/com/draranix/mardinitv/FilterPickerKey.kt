/*
 * Maps a row index to the list key computed from that row's string.
 */
package com.draranix.mardinitv

internal class FilterPickerKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}

/*
 * Maps a row index to the content type computed from that row's string.
 */
package com.draranix.mardinitv

internal class FilterPickerContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}

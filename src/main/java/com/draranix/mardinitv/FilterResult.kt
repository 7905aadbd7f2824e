/*
 * Bundles a base channel list, a Filters value and a resulting channel list.
 */
package com.draranix.mardinitv

internal data class FilterResult(
    val base: List<Channel>,
    val filters: Filters,
    val channels: List<Channel>,
)

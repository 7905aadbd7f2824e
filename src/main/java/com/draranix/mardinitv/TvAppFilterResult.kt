package com.draranix.mardinitv

import kotlinx.coroutines.CoroutineScope

/** Filters the channels and keeps the base list and filters the result was computed from. */
internal suspend fun CoroutineScope.tvAppFilterResult(
    base: List<Channel>,
    filters: Filters,
): FilterResult = FilterResult(base, filters, filterChannels(base, filters))

package com.draranix.mardinitv

/**
 * bannerFocus stays within 0 to 1 when built by parseAppearance.
 */
data class Appearance(
    val revision: Long,
    val banner: String,
    val bannerFocus: Float,
    val cards: List<HomeCard>,
)

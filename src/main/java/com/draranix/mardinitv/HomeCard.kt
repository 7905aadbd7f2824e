/*
 * Describes one home card with text fields and an enabled flag, compared by value.
 */
package com.draranix.mardinitv

data class HomeCard(
    val id: String,
    val title: String,
    val subtitle: String,
    val image: String,
    val category: String,
    val language: String,
    val enabled: Boolean,
)

/*
 * Holds query, country, category and language strings as one value-compared, immutable filter set.
 */
package com.draranix.mardinitv

data class Filters(
    val query: String = "",
    val country: String = "",
    val category: String = "",
    val language: String = "",
)

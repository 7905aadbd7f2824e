/*
 * Holds a catalog's revision and update time under a default id of 1.
 */
package com.draranix.mardinitv

data class CatalogMetadata(
    val id: Int = 1,
    val revision: Long,
    val updatedAt: String,
)

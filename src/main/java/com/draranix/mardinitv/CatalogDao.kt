package com.draranix.mardinitv

abstract class CatalogDao {
    abstract suspend fun metadata(meta: CatalogMetadata)

    abstract suspend fun insert(channels: List<Channel>)

    abstract suspend fun watched(entry: WatchEntry)

    abstract suspend fun channels(): List<Channel>

    abstract suspend fun metadata(): CatalogMetadata?

    abstract suspend fun history(): List<WatchEntry>

    abstract suspend fun clear()

    abstract suspend fun clearHistory()

    /**
     * Replaces the stored channels and saves the catalogue's revision and date as metadata row 1.
     */
    open suspend fun replace(catalog: Catalog) {
        clear()
        insert(catalog.channels)
        metadata(CatalogMetadata(revision = catalog.revision, updatedAt = catalog.updatedAt))
    }
}

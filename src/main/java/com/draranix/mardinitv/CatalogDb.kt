package com.draranix.mardinitv

import androidx.room.RoomDatabase

/**
 * Room finds the hand-written CatalogDb_Impl by name when the database is built.
 */
abstract class CatalogDb : RoomDatabase() {
    abstract fun catalog(): CatalogDao
}

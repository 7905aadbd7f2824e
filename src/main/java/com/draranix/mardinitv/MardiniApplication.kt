/*
 * Application class that lazily creates a shared appearance store and the Room catalog database on
 * first access, and supplies Coil's app-wide image loader.
 */
package com.draranix.mardinitv

import android.app.Application
import androidx.room.Room
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.SvgDecoder
import coil.memory.MemoryCache

class MardiniApplication : Application(), ImageLoaderFactory {
    val appearanceStore: AppearanceStore by lazy { AppearanceStore(this) }
    val database by lazy {
        Room.databaseBuilder(this, CatalogDb::class.java, "catalog.db")
            .build()
    }

    override fun newImageLoader() = ImageLoader.Builder(this)
        .components {
            add(SvgDecoder.Factory())
        }
        .memoryCache {
            // The image memory cache is capped at 6% of the app's available memory, SVG decoding
            // is added, and crossfade is turned off.
            MemoryCache.Builder(this)
                .maxSizePercent(0.06)
                .build()
        }
        .crossfade(false)
        .build()
}

package com.draranix.mardinitv

import okhttp3.Request

/** Origen de actualizaciones con un token de acceso opcional. */
data class UpdateEndpoint(val base: String, val token: String? = null) {
    /**
     * The path is appended after a slash, so a base ending in a slash yields a double slash.
     */
    fun request(path: String): Request =
        Request.Builder()
            .url("$base/$path")
            .apply { token?.let { header("Authorization", "Bearer $it") } }
            .build()
}

/*
 * Drives one pairing attempt through the shared parts of TvModel: its http client for blocking
 * calls to the service, its mutable state for what the screen shows, and its prefs store and vault
 * for the result. Calls run in order: one request creates the pairing, then status requests
 * repeat. Each request is checked against the caller's scope for cancellation before state is
 * touched.
 */
package com.draranix.mardinitv

import android.os.Build
import androidx.datastore.preferences.core.edit
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal class StartPairingBlock(private val input: String, private val tvModel: TvModel) :
    suspend (CoroutineScope) -> Unit {

    /**
     * Runs pairing end to end: request a code, publish it, poll until approved, then store server
     * and sealed token. Any failure except cancellation ends up as a state error message, with the
     * published code cleared.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val base = input.trim().trimEnd('/')
            // This exception goes to the generic catch, so its message becomes the state error.
            if (!validHttps(base)) {
                throw IllegalArgumentException("Introduce la dirección HTTPS del servicio")
            }

            val body = JSONObject().put("name", Build.MANUFACTURER + " " + Build.MODEL)
            val mediaType = "application/json".toMediaType()

            val pairing: Pairing = tvModel.http
                .newCall(
                    Request.Builder().url("$base/tv/pair")
                        .post(body.toString().toRequestBody(mediaType)).build()
                ).execute()
                .use { response ->
                    if (!response.isSuccessful) {
                        throw IllegalArgumentException("No se pudo iniciar la vinculación (${response.code})")
                    }
                    // The response must carry id, code, secret and expiresAt; if a field is
                    // missing, JSONObject throws, and that also ends as the state error.
                    val json = JSONObject(response.body!!.string())
                    Pairing(
                        json.getString("id"),
                        json.getString("code"),
                        json.getString("secret"),
                        json.getLong("expiresAt")
                    )
                }
            // Stops here if the scope was cancelled during the blocking call, so a stale code is
            // never published.
            scope.ensureActive()
            tvModel.mutable.update { current -> current.copy(error = null, pairing = pairing) }
            // expiresAt is compared with the device clock in milliseconds, so a code that has
            // already expired fails before any polling.
            if (System.currentTimeMillis() >= pairing.expiresAt) {
                throw IllegalStateException("El código ha caducado; genera otro")
            }

            delay(3000L)
            // Poll until the pairing is approved (200), still pending (202) or rejected
            while (true) {
                val token: String? = tvModel.http.newCall(
                    Request.Builder()
                        .url("$base/tv/pair/${pairing.id}")
                        .header("Authorization", "Bearer ${pairing.secret}")
                        .build()
                ).execute().use { response ->
                    when (response.code) {
                        200 -> JSONObject(response.body!!.string()).getString("token")
                        202 -> null
                        else -> throw IllegalStateException("La vinculación terminó; genera otro código")
                    }
                }
                scope.ensureActive()
                if (token != null) {
                    // Server and sealed token are written in one edit, so the store never holds
                    // one without the other.
                    tvModel.prefs.edit { preferences ->
                        preferences[tvModel.serverKey] = base
                        preferences[tvModel.tokenKey] = tvModel.vault.seal(token)
                    }
                    break
                } else if (System.currentTimeMillis() >= pairing.expiresAt) {
                    throw IllegalStateException("El código ha caducado; genera otro")
                } else {
                    delay(3000L)
                }
            }

            tvModel.mutable.update { current ->
                current.copy(notice = "TV vinculada", server = base, linked = true, pairing = null)
            }
            tvModel.sync()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it doesn't become an error message and the coroutine
            // still stops.
            throw e
        } catch (failure: Exception) {
            tvModel.mutable.update { current ->
                current.copy(error = failure.message ?: "No se pudo vincular", pairing = null)
            }
        }
    }
}

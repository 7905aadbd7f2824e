package com.draranix.mardinitv

import android.os.Build
import androidx.datastore.preferences.core.edit
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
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
            if (!validHttps(base)) {
                throw IllegalArgumentException("Introduce la dirección HTTPS del servicio")
            }
            
            var body =
                JSONObject().put(
                    "name",
                    Build.MANUFACTURER + " " + Build.MODEL
                )
            val mediaType = "application/json".toMediaType()
            
            var execute =
                tvModel.http
                    .newCall(
                        Request.Builder().url("$base/tv/pair")
                            .post(body.toString().toRequestBody(mediaType)).build()
                    ).execute()
            // use closes the response even when a status or parse error is thrown.
            val pairing: Pairing = execute.use { response ->
                if (!response.isSuccessful) {
                    throw IllegalArgumentException("No se pudo iniciar la vinculación (${response.code})")
                }
                body = response.body!!.let { responseBody ->
                    JSONObject(responseBody.string())
                }
                execute.run {
                    Pairing(
                        body.getString("id"),
                        body.getString("code"),
                        body.getString("secret"),
                        body.getLong("expiresAt")
                    )
                }
            }
            // Stops before publishing the code if the scope was cancelled during the blocking
            // request.
            scope.ensureActive()
            val mutableStateFlow = tvModel.mutable
            while (true) {
                val value = tvModel.mutable
                    .value
                val appState = value as AppState
                val pairing1 = pairing
                if (mutableStateFlow.compareAndSet(
                        value,
                        appState.copy(
                            error = null,
                            pairing = pairing1
                        )
                    )
                ) {
                    break
                }
            }
            // A code already past expiry is reported rather than polled.
            if (System.currentTimeMillis() >= pairing.expiresAt) {
                throw IllegalStateException("El código ha caducado; genera otro")
            }
            
            // First poll waits three seconds so the user has time to enter the code.
            delay(3000L)
            // Poll until the pairing is approved (200), still pending (202) or rejected
            while (true) {
                execute = tvModel.http.newCall(
                    Request.Builder()
                        .url("$base/tv/pair/${pairing.id}")
                        .header("Authorization", "Bearer ${pairing.secret}")
                        .build()
                ).execute()
                val value: String? = execute.use { httpResponse ->
                    when (httpResponse.code) {
                        200 -> {
                            body = httpResponse.body!!.let { responseBody ->
                                JSONObject(responseBody.string())
                            }
                            execute.run {
                                body.getString("token")
                            }
                        }
                        
                        202 -> {
                            null
                        }
                        
                        else -> {
                            throw IllegalStateException("La vinculación terminó; genera otro código")
                        }
                    }
                }
                // Cancellation is checked after each blocking call so a cancelled scope never
                // writes prefs.
                scope.ensureActive()
                if (value != null) {
                    // Server and token are written in one edit so storage never holds one without
                    // the other.
                    tvModel.prefs.edit { preferences ->
                        preferences[tvModel.serverKey] = base
                        // Only the sealed form of the token is persisted.
                        preferences[tvModel.tokenKey] = tvModel.vault.seal(value)
                    }
                    break
                } else if (System.currentTimeMillis() >= pairing.expiresAt) {
                    throw IllegalStateException("El código ha caducado; genera otro")
                } else {
                    delay(3000L)
                }
                
            }
            
            while (true) {
                val value1 = mutableStateFlow.value
                val appState2 = value1 as AppState
                if (mutableStateFlow.compareAndSet(
                        value1,
                        appState2.copy(
                            notice = "TV vinculada",
                            server = base,
                            linked = true,
                            pairing = null,
                        )
                    )
                ) {
                    break
                }
            }
            // Sync runs only after the link state is published.
            tvModel.sync()
        } catch (e: CancellationException) {
            throw e
        } catch (e2: Exception) {
            val mutableStateFlow2 = tvModel.mutable
            while (true) {
                val value2 = mutableStateFlow2.value
                val appState = value2 as AppState
                if (mutableStateFlow2.compareAndSet(
                        value2,
                        appState.copy(
                            error = e2.message ?: "No se pudo vincular",
                            pairing = null
                        )
                    )
                ) {
                    return
                }
            }
        }
    }
}

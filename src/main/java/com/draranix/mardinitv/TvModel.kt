/*
 * Holds the TV screen's state in one StateFlow and keeps it in step with a local catalogue
 * database, DataStore preferences and a remote update endpoint. On creation it shows the cached
 * appearance, seeds an empty database from the bundled catalog.json, then loads channels and
 * history into state. startUpdates and stopUpdates control a one-minute loop that calls
 * refreshIfDue and refreshAppearance. sync and refreshAppearance share syncMutex, so only one
 * network fetch runs at a time. User actions write to the database or preferences first, then
 * patch the state.
 */
package com.draranix.mardinitv

import android.app.Application
import android.os.SystemClock
import android.util.Log
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

class TvModel @JvmOverloads constructor(
    app: Application,
    internal val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .followRedirects(false)
        .build(),
    private val dao: CatalogDao = (app as MardiniApplication).database.catalog()
) : AndroidViewModel(app) {

    private val application = app as MardiniApplication
    internal val prefs = application.preferences
    internal val vault = CredentialVault()
    internal val favoriteKey = stringSetPreferencesKey("favorites")
    internal val serverKey = stringPreferencesKey("server")
    internal val lastCheckedKey = longPreferencesKey("last_checked_at")
    internal val tokenKey = stringPreferencesKey("device_token")
    /**
     * Every write goes through update, which retries its lambda on contention, so coroutines on
     * the main and IO dispatchers do not overwrite each other's fields.
     */
    internal val mutable = MutableStateFlow(AppState())
    val state = mutable.asStateFlow()
    private var pairingJob: Job? = null
    private var updatesJob: Job? = null
    private var foreground = false
    /**
     * Elapsed-realtime time of the last sync start; 0 means none yet, which makes refreshIfDue
     * sync at once.
     */
    private var lastAttempt = 0L
    private var lastAppearanceAttempt = 0L
    /**
     * Only ever taken with tryLock, so a busy mutex makes a caller return at once instead of
     * queueing a second fetch.
     */
    private val syncMutex = Mutex()

    init {
        viewModelScope.launch {
            // Rebuilt on every preference change.
            prefs.data.collect(PreferencesCollector(this@TvModel))
        }
        viewModelScope.launch(Dispatchers.IO) {
            val started = SystemClock.elapsedRealtime()
            try {
                val cachedAppearance = application.appearanceStore.load()
                // Show the stored appearance before the catalogue is loaded.
                mutable.update { current ->
                    current.copy(appearance = cachedAppearance)
                }
                // Seeding happens only when no metadata exists, so a catalogue stored by an
                // earlier sync is kept.
                if (dao.metadata() == null) {
                    dao.replace(application.assets.open("catalog.json").bufferedReader().use {
                        parseCatalog(it.readText())
                    })
                }
                reload()
                // refreshIfDue does nothing while loading is set; now that reload has cleared it,
                // a screen already in the foreground gets its first check here.
                if (foreground) refreshIfDue()
                Log.i(
                    "LumenCatalog",
                    "loaded_ms=${SystemClock.elapsedRealtime() - started}"
                )
            } catch (failure: Exception) {
                // Clearing loading also lets later sync and refresh calls pass their loading
                // check.
                mutable.update { current -> current.copy(
                    loading = false,
                    error = "No se pudo abrir el catálogo. ${failure.message}"
                ) }
            }
        }
    }

    /**
     * Only enabled channels reach state; with no metadata, revision becomes 0, so the next sync
     * requests from revision 0.
     */
    private suspend fun reload() {
        val metadata = dao.metadata()
        val channels = dao.channels().filter { channel -> channel.enabled }
        val history = dao.history()
        mutable.update { current -> current.copy(
            loading = false,
            channels = channels,
            recent = history.map { item -> item.channelId },
            revision = metadata?.revision ?: 0L,
            updatedAt = metadata?.updatedAt.orEmpty()
        ) }
    }

    fun favorite(id: String) {
        viewModelScope.launch {
            // Toggles: an id that is already a favourite is removed.
            prefs.edit(ToggleFavoriteEdit(this@TvModel, id))
        }
    }

    fun watched(id: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // recent is read back from the DAO rather than prepended locally, so its order and
            // length come from dao.history.
            dao.watched(WatchEntry(id, System.currentTimeMillis()))
            mutable.update { current -> current.copy(
                recent = dao.history().map { item -> item.channelId }
            ) }
        }
    }

    fun clearNotice() = mutable.update { current -> current.copy(error = null, notice = null) }

    fun clearHistory() {
        viewModelScope.launch(Dispatchers.IO) {
            dao.clearHistory()
            mutable.update { current -> current.copy(recent = emptyList(), notice = "Historial borrado") }
        }
    }

    fun clearFavorites() {
        viewModelScope.launch {
            prefs.edit(ClearFavoritesEdit(this@TvModel))
            mutable.update { current -> current.copy(favorites = emptySet(), notice = "Favoritos borrados") }
        }
    }

    /**
     * foreground is set before the check so refreshIfDue and the init block agree; a repeated call
     * still checks but never starts a second loop.
     */
    fun startUpdates() {
        foreground = true
        refreshIfDue()
        if (updatesJob?.isActive == true) return
        updatesJob = viewModelScope.launch {
            while (isActive) {
                // The delay comes first, so the loop's first tick is one minute after the
                // immediate check; with the 15-minute interval, roughly every fifteenth tick
                // syncs.
                delay(APPEARANCE_INTERVAL)
                refreshIfDue()
                refreshAppearance()
            }
        }
    }

    /**
     * Only the loop is cancelled; a sync already launched runs to its end.
     */
    fun stopUpdates() {
        foreground = false
        updatesJob?.cancel()
        updatesJob = null
    }

    fun refreshIfDue() {
        if (state.value.loading || !canUpdate()) return
        val elapsed = SystemClock.elapsedRealtime() - lastAttempt
        // Example: lastAttempt 120,000 and now 900,000 gives 780,000 ms elapsed, under 900,000, so
        // no sync yet.
        if (lastAttempt == 0L || elapsed >= UPDATE_INTERVAL) sync(userInitiated = false)
    }

    private suspend fun endpoint() = UpdateEndpoint(FAMILY_ENDPOINT)

    fun startPairing(input: String) {
        // Cancelling first means only the latest input's pairing can finish.
        pairingJob?.cancel()
        pairingJob = viewModelScope.launch(Dispatchers.IO) { StartPairingBlock(input, this@TvModel)(this) }
    }

    fun cancelPairing() {
        pairingJob?.cancel()
        mutable.update { current -> current.copy(pairing = null) }
    }

    fun unlink() {
        // Clears pairing state before the stored link data is removed.
        cancelPairing()
        viewModelScope.launch {
            prefs.edit { store -> UnlinkPreferencesEdit(this@TvModel)(store) }
            mutable.update { current -> current.copy(notice = "TV desvinculada") }
        }
    }

    fun sync(userInitiated: Boolean = true) {
        // tryLock comes last so the lock is taken only when the coroutine that unlocks it will
        // actually launch.
        if (!canUpdate() || state.value.loading || !syncMutex.tryLock()) return
        // Stamped before the fetch, so a failed background sync also waits a full interval before
        // retrying.
        lastAttempt = SystemClock.elapsedRealtime()
        viewModelScope.launch(Dispatchers.IO) {
            // Background syncs keep any message the user has not dismissed; user-started ones
            // clear it.
            mutable.update { current -> current.copy(
                syncing = true,
                error = if (userInitiated) null else current.error,
                notice = if (userInitiated) null else current.notice,
                updateError = false
            ) }
            try {
                val endpoint = endpoint()
                // A null catalogue skips replacement and reload, but the appearance is still
                // fetched below.
                UpdateClient(http).catalog(endpoint, state.value.revision)?.let { catalog ->
                    // Catalogues that still carry demo, experimental or pending channels are rejected.
                    require(
                        catalog.channels.none {
                            it.demo ||
                                it.experimental ||
                                it.provenance.contains("YouTube pendiente")
                        }
                    ) { "Selección de canales inválida" }
                    // The whole catalogue is replaced only after the check passes; a rejected
                    // catalogue throws into the catch below, which sets updateError.
                    dao.replace(catalog)
                    reload()
                }
                fetchAppearance(endpoint)
                val now = System.currentTimeMillis()
                // The check time is saved only after both fetches succeed.
                prefs.edit(SaveLastCheckedEdit(this@TvModel, now))
                mutable.update { current -> current.copy(
                    lastCheckedAt = now,
                    notice = if (userInitiated) "Canales y diseño actualizados" else current.notice,
                    updateError = false
                ) }
            } catch (cancelled: CancellationException) {
                // Rethrown so cancellation is not reported as an update error; finally still runs.
                throw cancelled
            } catch (_: Exception) {
                mutable.update { current -> current.copy(
                    error = if (userInitiated) {
                        "No se pudo actualizar. Se conserva la última copia disponible."
                    } else current.error,
                    updateError = true
                ) }
            } finally {
                mutable.update { current -> current.copy(syncing = false) }
                // Runs on every path after a successful tryLock, so the lock is never left held.
                syncMutex.unlock()
            }
        }
    }

    /**
     * Blocking and not suspending, so both callers run it on Dispatchers.IO; it sends the current
     * appearance revision, or 0 when none is stored.
     */
    private fun fetchAppearance(endpoint: UpdateEndpoint) {
        // Stamping here also means a sync postpones the next periodic refreshAppearance by a full
        // minute.
        lastAppearanceAttempt = SystemClock.elapsedRealtime()
        val client = UpdateClient(http)
        val current = state.value.appearance
        client.appearance(endpoint, current?.revision ?: 0L)?.let { raw ->
            val appearance = application.appearanceStore.installFromEndpoint(raw, endpoint, http)
            mutable.update { existing -> existing.copy(appearance = appearance) }
        }
    }

    fun refreshAppearance() {
        if (state.value.loading || !canUpdate()) return
        val elapsed = SystemClock.elapsedRealtime() - lastAppearanceAttempt
        // The interval is checked before tryLock, so a call that returns early never holds the
        // lock.
        if (elapsed < APPEARANCE_INTERVAL || !syncMutex.tryLock()) return
        viewModelScope.launch(Dispatchers.IO) {
            try {
                fetchAppearance(endpoint())
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                Log.w("LumenAppearance", "Se conserva el diseño guardado")
            } finally {
                syncMutex.unlock()
            }
        }
    }

    /**
     * Every update gate consults this; returning true leaves loading, the intervals and the mutex
     * as the only limits.
     */
    private fun canUpdate() = true

    companion object {
        /**
         * Both intervals are milliseconds compared with elapsedRealtime: 15 minutes for catalogue
         * syncs, one minute for appearance checks.
         */
        private const val UPDATE_INTERVAL = 900_000L
        private const val APPEARANCE_INTERVAL = 60_000L
        private const val FAMILY_ENDPOINT = "https://updates.example/tv/family"
    }
}

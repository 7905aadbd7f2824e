/*
 * Renders the settings screen as a menu of sections; a non-empty `page` string swaps the menu for
 * one detail section. The screen reads sync, catalog, history and favorites data from `AppState`,
 * and calls `TvModel` to sync, clear data or clear the shared notice. On TV devices, effects keyed
 * on `page` and `confirm` move focus after a short delay using several FocusRequesters. A
 * confirmation dialog, driven by `confirm`, guards both delete actions.
 */
package com.draranix.mardinitv

import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * `firstFocus` comes from the caller; only the menu button whose value equals `lastTab` attaches
 * it, so exactly one node holds it at a time.
 */
@Composable
fun Settings(
    state: AppState,
    model: TvModel,
    firstFocus: FocusRequester,
    navigate: (String) -> Unit,
) {
    // Gates every focus effect below and picks the TV or touch button heights and help texts.
    val tv = LocalTvDevice.current
    // An empty string means the menu; any other value selects a detail section. Being saveable, it
    // survives rotation and recreation.
    var page by rememberSaveable { mutableStateOf("") }
    // Null means no dialog; "history" or "favorites" opens the dialog for that target.
    var confirm by rememberSaveable { mutableStateOf<String?>(null) }
    // Set only from the menu buttons, so opening "device" from help leaves it at "help" and going
    // back focuses the Ayuda button.
    var lastTab by rememberSaveable { mutableStateOf("updates") }
    // Kept apart from `confirm` because `confirm` is already null when focus must return. Example:
    // tapping "Borrar favoritos" sets both to "favorites"; after cancelling, `confirm` is null but
    // this still says "favorites", so focus returns to that button.
    val deleteTarget = rememberSaveable { mutableStateOf("history") }
    // Attached to the back button that every detail page shows, so the page effect can land on it.
    val detailFocus = remember { FocusRequester() }
    val historyFocus = remember { FocusRequester() }
    val favoritesFocus = remember { FocusRequester() }
    // Attached to "Cancelar", so on TV the dialog opens with focus on the non-destructive button.
    val cancelFocus = remember { FocusRequester() }
    // Disabled while the dialog is open, so back then only dismisses the dialog. From "device" it
    // returns straight to the menu, not to help.
    BackHandler(enabled = page.isNotEmpty() && confirm == null) { page = ""; model.clearNotice() }
    // On TV, wait briefly so the target is attached before moving focus to it.
    LaunchedEffect(page) {
        // Touch devices get no programmatic focus moves.
        if (!tv) return@LaunchedEffect
        delay(80)
        // `runCatching` absorbs the failure if the requester is not yet attached to a node.
        runCatching { if (page.isEmpty()) firstFocus.requestFocus() else detailFocus.requestFocus() }
    }
    // Runs each time the dialog opens or closes.
    LaunchedEffect(confirm) {
        if (!tv) return@LaunchedEffect
        if (confirm == null) {
            // Focus is restored only on the history page, where both delete buttons live.
            if (page != "history") return@LaunchedEffect
            delay(80)
            runCatching { if (deleteTarget.value == "favorites") favoritesFocus.requestFocus() else historyFocus.requestFocus() }
        } else {
            delay(80)
            runCatching { cancelFocus.requestFocus() }
        }
    }
    Column(
        Modifier
            .fillMaxWidth()
            .testTag("settings-screen"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Any page value not listed falls back to the menu title "Ajustes".
        Text(
            when (page) {
                "updates" -> "Canales y actualizaciones"
                "history" -> "Historial y favoritos"
                "privacy" -> "Datos y privacidad"
                "help" -> "Ayuda"
                "device" -> "Información del dispositivo"
                "about" -> "Acerca de Artin TV"
                "developer" -> "Herramientas de desarrollo"
                else -> "Ajustes"
            },
            color = Color.White,
            fontSize = 27.sp,
            fontWeight = FontWeight.Bold
        )
        if (page.isEmpty()) {
            Text("Tus preferencias y la información de la aplicación", color = muted, fontSize = 14.sp)
            // Five sections in fixed order; "device" is absent and is reached only through help.
            // Each button also clears any pending notice.
            listOf("updates" to "Canales y actualizaciones", "history" to "Historial y favoritos", "help" to "Ayuda", "privacy" to "Datos y privacidad", "about" to "Acerca de Artin TV").forEach { (value, label) ->
                TvAction(label, { lastTab = value; page = value; model.clearNotice() }, Modifier.width(350.dp).height(if (tv) 40.dp else 52.dp).testTag("settings-$value").then(if (lastTab == value) Modifier.focusRequester(firstFocus) else Modifier))
            }
        } else {
            // Returns to the menu without changing `lastTab`, so the page effect refocuses the
            // section just left.
            TvAction("‹  Volver a ajustes", { page = ""; model.clearNotice() }, Modifier.focusRequester(detailFocus).testTag("settings-back"))
            when (page) {
                "updates" -> {
                    // Demo channels are excluded from the count.
                    val services = state.channels.count { !it.demo }
                    Text("$services canales en esta selección", color = Color.White, fontSize = 18.sp)
                    // Parses `updatedAt` as an ISO-8601 instant and formats it as "d MMM yyyy" in
                    // Spanish, in the device time zone. An unparsable or empty value yields "" and
                    // hides the line. The result is recomputed only when `updatedAt` changes.
                    val synchronized = remember(state.updatedAt) { runCatching { DateTimeFormatter.ofPattern("d MMM yyyy", Locale.forLanguageTag("es")).withZone(ZoneId.systemDefault()).format(Instant.parse(state.updatedAt)) }.getOrDefault("") }
                    if (synchronized.isNotEmpty()) Text("Fecha del catálogo: $synchronized", color = muted)
                    Text("Actualizaciones automáticas activadas", color = mint, fontSize = 16.sp)
                    Text("Canales cada 15 minutos y diseño cada minuto mientras usas la app.", color = muted, fontSize = 14.sp)
                    // `lastCheckedAt` is epoch milliseconds; zero or below means no check yet, and
                    // the line is hidden.
                    if (state.lastCheckedAt > 0) Text("Última comprobación: ${DateTimeFormatter.ofPattern("d MMM, HH:mm", Locale.forLanguageTag("es")).withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(state.lastCheckedAt))}", color = muted, fontSize = 13.sp)
                    // The guard ignores presses while a sync runs; the label doubles as the
                    // progress indicator.
                    TvAction(if (state.syncing) "Actualizando…" else "Actualizar canales", { if (!state.syncing) model.sync() }, Modifier.testTag("settings-update-now"))
                    if (state.updateError) Text("No se pudo conectar. Conservamos tus canales y volveremos a intentarlo automáticamente.", color = muted, fontSize = 14.sp)
                    // The notice is shared state and is cleared on every section change, so it
                    // shows only a result produced on this page.
                    state.notice?.let { Text(it, color = mint) }
                    Text("Nuevas versiones de la app: app-updates.example. Android te pedirá confirmar su instalación.", color = muted, fontSize = 13.sp)
                }
                "history" -> {
                    // Counts come straight from the state lists, so they update after a clear.
                    Text("${state.recent.size} canales recientes · ${state.favorites.size} favoritos", color = muted, fontSize = 15.sp)
                    // Only opens the dialog; nothing is deleted until "Borrar" is pressed.
                    TvAction("Borrar recientes", { deleteTarget.value = "history"; confirm = "history" }, Modifier.focusRequester(historyFocus).testTag("clear-history"))
                    TvAction("Borrar favoritos", { deleteTarget.value = "favorites"; confirm = "favorites" }, Modifier.focusRequester(favoritesFocus).testTag("clear-favorites"))
                    state.notice?.let { Text(it, color = mint, modifier = Modifier.testTag("settings-notice")) }
                }
                "privacy" -> {
                    Text("Favoritos y canales recientes se guardan en este dispositivo. Puedes borrarlos por separado desde Historial y favoritos.", color = Color.White, fontSize = 16.sp)
                    Text("Las imágenes y emisiones se solicitan a sus proveedores a través de Internet. Estas conexiones comparten datos técnicos de conexión con esos servicios. Las fuentes de YouTube utilizan su reproductor integrado.", color = muted, fontSize = 15.sp)
                    Text("El servicio de Artin TV recibe solicitudes de actualización y datos técnicos de conexión. No enviamos tus favoritos ni tu historial al servicio.", color = muted, fontSize = 15.sp)
                    Text("Borrar el historial local no elimina datos que los proveedores puedan haber recibido.", color = muted, fontSize = 15.sp)
                    Text("Información de la versión de prueba. La política pública completa y el contacto de privacidad se incorporarán antes del lanzamiento.", color = muted, fontSize = 13.sp)
                }
                "about" -> {
                    Text("Artin TV", color = Color.White, fontSize = 21.sp, fontWeight = FontWeight.Bold)
                    Text("Versión 0.5.1", color = mint, fontSize = 15.sp)
                    Text("Televisión organizada por categorías e idiomas, con favoritos y acceso a tus últimos canales.", color = muted, fontSize = 15.sp)
                    Text("Versión de prueba familiar. El catálogo todavía está en revisión.", color = muted, fontSize = 13.sp)
                }
                "help" -> {
                    Text(if (tv) "Usa las flechas para elegir una categoría o canal y OK para abrirlo. Atrás regresa a la pantalla anterior." else "Toca una categoría, elige un idioma y toca el canal que quieras ver. Usa la barra inferior para abrir tus favoritos, recientes y ajustes.", color = Color.White, fontSize = 16.sp)
                    Text(if (tv) "Mientras ves un canal, ↑ y ↓ cambian de canal. OK abre los controles de reproducción, audio y subtítulos cuando la emisión los ofrece." else "Sobre la imagen, desliza a la izquierda para el siguiente canal, a la derecha para el anterior y hacia arriba para volver a la lista. Toca para mostrar los controles; en YouTube usa Opciones debajo del video. Puedes girar el teléfono para verlo en horizontal.", color = muted, fontSize = 15.sp)
                    Text("Si una señal no carga, comprueba tu conexión y prueba otro canal. Algunas emisiones tienen horarios o restricciones por país.", color = muted, fontSize = 15.sp)
                    // Leaves `lastTab` untouched.
                    TvAction("Información del dispositivo", { page = "device" }, Modifier.testTag("settings-device"))
                }
                "device" -> {
                    // Read directly from the platform `Build` constants.
                    Text("${Build.MANUFACTURER} ${Build.MODEL}", color = Color.White, fontSize = 18.sp)
                    Text("Android ${Build.VERSION.RELEASE} · Artin TV 0.5.1", color = muted, fontSize = 15.sp)
                }
            }
        }
    }
    // Placed outside the Column so the dialog overlays the whole screen. `positive` is true only
    // for "history"; any other target clears favorites.
    confirm?.let { target ->
        val positive = target == "history"
        // Every exit (confirm, cancel, outside tap or back) resets `confirm` to null. That
        // triggers the confirm effect, which returns focus to the matching delete button.
        AlertDialog(onDismissRequest = { confirm = null }, confirmButton = { TvAction("Borrar", { if (positive) model.clearHistory() else model.clearFavorites(); confirm = null }, Modifier.testTag("confirm-delete")) }, dismissButton = { TvAction("Cancelar", { confirm = null }, Modifier.focusRequester(cancelFocus).testTag("cancel-delete")) }, title = { Text(if (positive) "¿Borrar los recientes?" else "¿Borrar los favoritos?") }, text = { Text(if (positive) "Se eliminará el historial de canales vistos en este dispositivo. Tus favoritos se conservarán." else "Se eliminará tu lista de favoritos de este dispositivo. Los canales y el historial se conservarán.") })
    }
}

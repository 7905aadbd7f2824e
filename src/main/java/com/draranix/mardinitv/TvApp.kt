package com.draranix.mardinitv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The whole screen: holds the screen states that the list items and actions share, lays out the
 * sections with BrowseLayout and opens the player over them while a channel is selected.
 */
@Composable
fun TvApp(state: AppState, model: TvModel) {
    val tv = LocalTvDevice.current
    val art = (LocalContext.current.applicationContext as MardiniApplication).appearanceStore
    val keyboard = LocalSoftwareKeyboardController.current
    val inputFocus = LocalFocusManager.current
    val section = rememberSaveable { mutableStateOf("Inicio") }
    val query = rememberSaveable { mutableStateOf("") }
    val country = rememberSaveable { mutableStateOf<String?>("") }
    val category = rememberSaveable { mutableStateOf<String?>("") }
    val language = rememberSaveable { mutableStateOf<String?>("") }
    val activeCardId = rememberSaveable { mutableStateOf<String?>(null) }
    val homeFocusId = rememberSaveable { mutableStateOf("") }
    val lastSelectedId = rememberSaveable { mutableStateOf<String?>(null) }
    val highlighted = rememberSaveable { mutableStateOf<String?>(null) }
    val selectedId = rememberSaveable { mutableStateOf<String?>(null) }
    val focusPending = remember { mutableStateOf(false) }
    val playbackIds = rememberSaveable { mutableStateOf(emptyList<String>()) }
    val sourceIndex = rememberSaveable { mutableIntStateOf(0) }
    val homeFocus = remember { FocusRequester() }
    val firstFocus = remember { FocusRequester() }
    val restoreFocus = remember { FocusRequester() }
    val languageFocus = remember { FocusRequester() }
    val settingsFocus = remember { FocusRequester() }
    val navigate = remember(keyboard, inputFocus, model) {
        TvAppNavigate(keyboard, inputFocus, model, section, focusPending, activeCardId, query, country, category, language, lastSelectedId, highlighted)
    }

    val playing = selectedId.value?.let { id -> state.channels.firstOrNull { it.id == id } }
    if (playing != null) {
        PlayerScreen(
            channel = playing,
            sourceIndex = sourceIndex,
            favorite = playing.id in state.favorites,
            model = model,
            onStep = { direction ->
                stepChannel(playbackIds.value, playing.id, direction)?.let { next ->
                    sourceIndex.intValue = 0
                    selectedId.value = next
                    lastSelectedId.value = next
                    model.watched(next)
                }
            },
            onClose = {
                selectedId.value = null
                focusPending.value = true
            },
        )
        return
    }

    val channels = remember(state.channels) { state.channels.filter { !it.demo } }
    val card = state.appearance?.cards?.firstOrNull { it.id == activeCardId.value }
    val base = remember(channels, section.value, card, state.favorites, state.recent) {
        when (section.value) {
            "Canales" -> if (card != null) channelsForCard(channels, card) else channels
            "Favoritos" -> channels.filter { it.id in state.favorites }
            "Recientes" -> state.recent.mapNotNull { id -> channels.firstOrNull { it.id == id } }
            else -> channels
        }
    }
    val filters = when (section.value) {
        "Canales" -> Filters(query.value, country.value.orEmpty(), category.value.orEmpty(), language.value.orEmpty())
        "Buscar" -> Filters(query = query.value)
        else -> Filters()
    }
    // Filtering runs off the main thread; the last result stays shown until the new one is ready.
    var result by remember { mutableStateOf<FilterResult?>(null) }
    LaunchedEffect(base, filters) {
        result = withContext(Dispatchers.Default) { tvAppFilterResult(base, filters) }
    }
    val filtered = result?.takeIf { it.base == base }?.channels ?: emptyList()
    val listState = rememberLazyListState()

    // Focus returns to the channel row after the player closes, or to the home card or the first
    // row after a card opens its channels.
    LaunchedEffect(focusPending.value, section.value, filtered) {
        if (!focusPending.value || (section.value != "Inicio" && result?.base != base)) return@LaunchedEffect
        val index = filtered.indexOfFirst { it.id == lastSelectedId.value }
        if (index >= 0) listState.scrollToItem(index)
        delay(80)
        if (tv) {
            runCatching {
                when {
                    section.value == "Inicio" -> homeFocus.requestFocus()
                    index >= 0 -> restoreFocus.requestFocus()
                    else -> firstFocus.requestFocus()
                }
            }
        }
        focusPending.value = false
    }
    LaunchedEffect(tv, state.loading) {
        if (tv && !state.loading) {
            delay(80)
            runCatching { homeFocus.requestFocus() }
        }
    }

    Box(Modifier.fillMaxSize().background(ink)) {
        BrowseLayout(
            section = section.value,
            navigate = navigate,
            header = {
                Column(Modifier.padding(horizontal = 20.dp, vertical = 10.dp)) {
                    Text("Artin TV", color = mint, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    if (state.loading) Text("Cargando canales…", color = muted, fontSize = 14.sp)
                    state.error?.let { Text(it, color = Color(0xFFFF8A80), fontSize = 14.sp, modifier = Modifier.testTag("error")) }
                }
            },
        ) {
            when (section.value) {
                "Inicio" -> {
                    val appearance = state.appearance
                    if (appearance != null) {
                        AsyncImage(
                            model = art.image(appearance.banner),
                            contentDescription = null,
                            contentScale = ContentScale.Crop,
                            // bannerFocus (0 to 1) picks which part of the image stays in view.
                            alignment = BiasAlignment(0f, appearance.bannerFocus * 2 - 1),
                            modifier = Modifier.fillMaxWidth().height(if (tv) 96.dp else 110.dp).clip(RoundedCornerShape(10.dp)).testTag("banner"),
                        )
                        val cards = appearance.cards
                        val items = cards.filter { it.enabled }
                        val counts = channels.flatMap { it.categoryList }.groupingBy { it }.eachCount()
                        val content = CategoryGridItem(items, cards, homeFocus, art, counts, tv, 110f, homeFocusId, activeCardId, section, query, country, category, language, lastSelectedId, focusPending, highlighted)
                        LazyVerticalGrid(
                            columns = if (tv) GridCells.Fixed(4) else GridCells.Fixed(2),
                            modifier = Modifier.weight(1f).padding(top = 12.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            contentPadding = PaddingValues(4.dp),
                        ) {
                            items(items.size, key = ItemKeyLookup({ (it as HomeCard).id }, items), contentType = ItemContentTypeLookup(NullContentType, items)) { index ->
                                content(this, index)
                            }
                        }
                    }
                }
                "Ajustes" -> Settings(state, model, settingsFocus, navigate)
                else -> {
                    if (section.value == "Buscar" || (section.value == "Canales" && !tv)) {
                        OutlinedTextField(
                            value = query.value,
                            onValueChange = { query.value = it },
                            placeholder = { Text("Buscar canal", color = muted) },
                            singleLine = true,
                            colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White, focusedBorderColor = mint),
                            modifier = Modifier.fillMaxWidth().testTag("search-field"),
                        )
                    }
                    if (section.value == "Canales") {
                        val languages = orderedLanguages(channels)
                        val languageItem = LanguageTileItem(languages, language, lastSelectedId, languageFocus, tv, highlighted)
                        LazyRow(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            items(languages.size, key = TvAppItemKey({ _, code -> code }, languages), contentType = TvAppItemContentType(languages)) { index ->
                                languageItem(this, index)
                            }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            FilterPicker("País", country, channels.map { it.country }.filter(String::isNotBlank).distinct().sorted(), Modifier.weight(1f))
                            FilterPicker("Categoría", category, channels.flatMap { it.categoryList }.distinct().sorted(), Modifier.weight(1f))
                        }
                    }
                    val empty = when (section.value) {
                        "Favoritos" -> "Aún no tienes canales favoritos"
                        "Recientes" -> "Aún no has visto ningún canal"
                        "Buscar" -> if (query.value.isBlank()) "Escribe el nombre, país o idioma de un canal" else "Ningún canal coincide"
                        else -> "Ningún canal coincide con estos filtros"
                    }
                    if (filtered.isEmpty() && !state.loading && result?.base == base) Text(empty, color = muted, modifier = Modifier.padding(vertical = 12.dp))
                    val rows = ChannelListItem(filtered, restoreFocus, firstFocus, state, keyboard, inputFocus, playbackIds, filtered, selectedId, lastSelectedId, sourceIndex, section, model, highlighted, focusPending)
                    LazyColumn(
                        Modifier.weight(1f).padding(top = 8.dp).testTag("channel-list"),
                        state = listState,
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        contentPadding = PaddingValues(vertical = 4.dp),
                    ) {
                        items(filtered.size, key = IndexedItemKeyLookup({ _, channel -> (channel as Channel).id }, filtered), contentType = IndexedNoContentType(filtered)) { index ->
                            rows(this, index)
                        }
                    }
                }
            }
        }
    }
}

/** Moves to a section with the search, the filters, the card and the selection cleared. */
internal fun navigate(
    keyboard: SoftwareKeyboardController?,
    inputFocus: FocusManager,
    model: TvModel,
    sectionState: MutableState<String>,
    focusPendingState: MutableState<Boolean>,
    activeCardIdState: MutableState<String?>,
    queryState: MutableState<String>,
    countryState: MutableState<String?>,
    categoryState: MutableState<String?>,
    languageState: MutableState<String?>,
    lastSelectedIdState: MutableState<String?>,
    highlightedState: MutableState<String?>,
    next: String,
) {
    keyboard?.hide()
    if (queryState.value.isNotEmpty()) inputFocus.clearFocus()
    model.clearNotice()
    focusPendingState.value = false
    activeCardIdState.value = null
    queryState.value = ""
    countryState.value = ""
    categoryState.value = ""
    languageState.value = ""
    lastSelectedIdState.value = null
    highlightedState.value = null
    sectionState.value = next
}

/**
 * Opens the player on a channel at its first source; the ids of the list it was chosen from are
 * kept so the channel keys step through that list, and the channel is recorded as watched.
 */
internal fun choose(
    keyboard: SoftwareKeyboardController?,
    inputFocus: FocusManager,
    filtered: List<Channel>,
    model: TvModel,
    playbackIdsState: MutableState<List<String>>,
    focusPendingState: MutableState<Boolean>,
    selectedIdState: MutableState<String?>,
    lastSelectedIdState: MutableState<String?>,
    sectionState: MutableState<String>,
    sourceIndexState: MutableIntState,
    channel: Channel,
) {
    keyboard?.hide()
    inputFocus.clearFocus()
    playbackIdsState.value = filtered.map { it.id }
    focusPendingState.value = false
    sourceIndexState.intValue = 0
    selectedIdState.value = channel.id
    lastSelectedIdState.value = channel.id
    model.watched(channel.id)
}

/** A labelled button over ArtinButton; a selected one shows in violet. */
@Composable
fun TvAction(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, selected: Boolean = false) {
    ArtinButton(onClick, modifier, containerColor = if (selected) violet else panel) {
        Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** A home card: its art, with the title, subtitle and channel count readable over a dark band. */
@Composable
fun CategoryTile(card: HomeCard, art: AppearanceStore, count: Int, modifier: Modifier, onClick: () -> Unit) {
    ArtinButton(onClick, modifier.testTag("card-${card.id}"), contentPadding = PaddingValues(0.dp)) {
        Box(Modifier.fillMaxSize()) {
            AsyncImage(art.image(card.image), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            Column(
                Modifier.align(Alignment.BottomStart).fillMaxWidth().background(Color(0xB3000000)).padding(horizontal = 10.dp, vertical = 6.dp),
            ) {
                Text(card.title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (card.subtitle.isNotBlank()) Text(card.subtitle, color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(if (count == 1) "1 canal" else "$count canales", color = mint, fontSize = 12.sp)
            }
        }
    }
}

/** One channel: logo, name, country and languages, and a mark when it is a favourite. */
@Composable
fun ChannelRow(channel: Channel, favorite: Boolean, modifier: Modifier, onFocus: () -> Unit, onClick: () -> Unit) {
    ArtinButton(
        onClick,
        modifier.fillMaxWidth().onFocusChanged { if (it.isFocused) onFocus() }.testTag("channel-${channel.id}"),
    ) {
        Box(Modifier.size(40.dp).clip(RoundedCornerShape(6.dp)).background(ink), contentAlignment = Alignment.Center) {
            if (channel.logo.isEmpty()) {
                Text(channel.name.take(1), color = mint, fontWeight = FontWeight.Bold)
            } else {
                AsyncImage(channel.logo, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            }
        }
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(channel.name, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            val details = listOf(channel.country, channel.languageList.joinToString(", ") { languageLabel(it) }).filter(String::isNotBlank)
            Text(details.joinToString(" · "), fontSize = 12.sp, color = muted, maxLines = 1)
        }
        if (favorite) Text("♥", color = mint, fontSize = 18.sp, modifier = Modifier.testTag("favorite-${channel.id}"))
    }
}

/** A filter button that opens the list of its values; "Todos" clears the filter. */
@Composable
private fun FilterPicker(label: String, value: MutableState<String?>, options: List<String>, modifier: Modifier) {
    var open by remember { mutableStateOf(false) }
    val all = "Todos"
    val items = listOf(all) + options
    Column(modifier) {
        TvAction("$label: ${value.value?.ifEmpty { null } ?: all}", { open = !open }, Modifier.fillMaxWidth().testTag("picker-$label"), open)
        if (open) {
            LazyColumn(Modifier.heightIn(max = 220.dp)) {
                items(items.size, key = FilterPickerKey({ it }, items), contentType = FilterPickerContentType(FilterPickerDefaultContentType, items)) { index ->
                    FilterPickerItemContent(items, index) { picked ->
                        value.value = if (picked == all) "" else picked
                        open = false
                    }
                }
            }
        }
    }
}

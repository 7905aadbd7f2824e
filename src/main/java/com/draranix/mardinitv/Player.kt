package com.draranix.mardinitv

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.KeyEvent as NativeKeyEvent
import android.view.SurfaceView
import android.view.WindowManager
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import kotlin.math.abs
import kotlinx.coroutines.delay

private const val NO_SIGNAL = "No se pudo reproducir este canal. Prueba otro canal."

@Composable
internal fun PlayerScreen(
    channel: Channel,
    sourceIndex: MutableIntState,
    favorite: Boolean,
    model: TvModel,
    onStep: (Int) -> Unit,
    onClose: () -> Unit,
) {
    val tv = LocalTvDevice.current
    val context = LocalContext.current
    val activity = remember(context) { context.findActivity() }
    val index = sourceIndex.intValue
    val source = channel.sources.getOrNull(index)
    // Per channel, so a new source keeps the "trying another signal" text until it reports.
    val status = remember(channel.id) { mutableStateOf("Conectando…") }
    val failed = remember(channel.id) { mutableStateOf(false) }
    val playing = remember(channel.id) { mutableStateOf(false) }
    val actions = remember { mutableStateOf(false) }
    val youtubeInteraction = remember { mutableStateOf(false) }
    val mediaKey = remember { mutableIntStateOf(0) }
    val mediaTick = remember { mutableIntStateOf(0) }
    val exo = remember { mutableStateOf<ExoPlayer?>(null) }
    val rootFocus = remember { FocusRequester() }
    val firstAction = remember { FocusRequester() }
    val step by rememberUpdatedState(onStep)
    val close by rememberUpdatedState(onClose)
    // Read at call time by the listener and the bridge: next source, or give up after the last.
    val problem = rememberUpdatedState<() -> Unit> {
        playing.value = false
        if (sourceIndex.intValue < channel.sources.lastIndex) {
            failed.value = false
            status.value = "Probando otra señal…"
            sourceIndex.intValue++
        } else {
            failed.value = true
            status.value = NO_SIGNAL
        }
    }

    DisposableEffect(activity) {
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        KeepAwakeDisposable(activity)
    }
    DisposableEffect(tv, activity) {
        val window = activity?.window
        val controller = if (tv || window == null) null else WindowCompat.getInsetsController(window, window.decorView).apply {
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
        PlaybackSystemBarsDisposable(tv, controller)
    }
    BackHandler { if (actions.value) actions.value = false else close() }
    // Tick 0 is the initial value, not a key press.
    LaunchedEffect(mediaTick.intValue) {
        val player = exo.value ?: return@LaunchedEffect
        if (mediaTick.intValue == 0) return@LaunchedEffect
        when (mediaKey.intValue) {
            NativeKeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> if (player.playWhenReady) player.pause() else player.play()
            NativeKeyEvent.KEYCODE_MEDIA_PLAY -> player.play()
            NativeKeyEvent.KEYCODE_MEDIA_PAUSE -> player.pause()
        }
    }
    // Focus goes to the first action while the panel is open on TV, otherwise back to the root.
    LaunchedEffect(actions.value) {
        delay(80)
        runCatching { if (!actions.value) rootFocus.requestFocus() else if (tv) firstAction.requestFocus() }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .testTag("player")
            .onPreviewKeyEvent(PlaybackKeyHandler(
                onNext = { step(1) },
                onPrevious = { step(-1) },
                actionsState = actions,
                youtubeInteractionState = youtubeInteraction,
                mediaKeyState = mediaKey,
                mediaTickState = mediaTick,
            ))
            .focusRequester(rootFocus)
            .focusable()
    ) {
        key(channel.id, index) {
            when {
                source == null -> LaunchedEffect(Unit) { problem.value() }
                source.type == "youtube" -> YouTubeVideo(source.url, tv, actions, playing, status, problem)
                else -> DirectVideo("mardini-${channel.id}-$index", source, exo, playing, status, failed, problem)
            }
        }
        // Phone gestures; the YouTube page keeps its own touches and offers Opciones instead.
        if (source != null && source.type != "youtube") {
            Box(
                Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) { detectTapGestures { actions.value = !actions.value } }
                    .pointerInput(Unit) {
                        var total = Offset.Zero
                        val limit = 80.dp.toPx()
                        detectDragGestures(
                            onDragStart = { total = Offset.Zero },
                            onDragEnd = {
                                when {
                                    abs(total.x) > abs(total.y) && total.x < -limit -> step(1)
                                    abs(total.x) > abs(total.y) && total.x > limit -> step(-1)
                                    abs(total.y) > abs(total.x) && total.y < -limit -> close()
                                }
                            },
                        ) { change, amount ->
                            change.consume()
                            total += amount
                        }
                    }
            )
        }
        Column(
            Modifier
                .align(Alignment.TopStart)
                .safeDrawingPadding()
                .padding(16.dp)
                .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(8.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            Text(channel.name, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(status.value, color = if (playing.value) mint else Color.White, fontSize = 14.sp, modifier = Modifier.testTag("player-status"))
        }
        if (actions.value) {
            PlayerActions(
                player = exo.value,
                playing = playing.value,
                favorite = favorite,
                firstFocus = firstAction,
                onFavorite = { model.favorite(channel.id) },
                onDone = { actions.value = false },
                modifier = Modifier.align(Alignment.CenterEnd).safeDrawingPadding().padding(16.dp),
            )
        }
    }
}

@Composable
private fun DirectVideo(
    id: String,
    source: MediaSource,
    exo: MutableState<ExoPlayer?>,
    playing: MutableState<Boolean>,
    status: MutableState<String>,
    failed: MutableState<Boolean>,
    problem: State<() -> Unit>,
) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val firstFrame = remember { mutableStateOf(false) }
    val ratio = remember { mutableFloatStateOf(0f) }
    val cues = remember { mutableStateOf("") }
    // Declared first so it runs after the release below, leaving no released player reachable.
    DisposableEffect(Unit) { onDispose { exo.value = null } }
    DisposableEffect(owner) {
        val player = ExoPlayer.Builder(context).build()
        val session = MediaSession.Builder(context, player).setId(id).build()
        val listener = DirectPlayerListener(firstFrame, player, status, problem, failed, playing)
        player.addListener(listener)
        // A plain SurfaceView neither keeps the aspect ratio nor draws subtitles; released with
        // the player.
        player.addListener(object : Player.Listener {
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                if (videoSize.height > 0) ratio.floatValue = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
            }

            override fun onCues(cueGroup: CueGroup) {
                cues.value = cueGroup.cues.mapNotNull { it.text }.joinToString("\n")
            }
        })
        val mime = when (source.type) {
            "hls" -> MimeTypes.APPLICATION_M3U8
            "dash" -> MimeTypes.APPLICATION_MPD
            "mp4" -> MimeTypes.VIDEO_MP4
            else -> null
        }
        player.setMediaItem(MediaItem.Builder().setUri(source.url).setMimeType(mime).build())
        player.playWhenReady = true
        player.prepare()
        val observer = stopStartObserver(player::pause, player::play)
        owner.lifecycle.addObserver(observer)
        exo.value = player
        PlayerDisposable(owner, observer, player, listener, session)
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        AndroidView(
            factory = { SurfaceView(it) },
            modifier = if (ratio.floatValue > 0f) Modifier.aspectRatio(ratio.floatValue) else Modifier.fillMaxSize(),
            update = { view -> exo.value?.setVideoSurfaceView(view) },
        )
        if (cues.value.isNotEmpty()) {
            Text(
                cues.value,
                color = Color.White,
                fontSize = 20.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 32.dp)
                    .background(Color.Black.copy(alpha = 0.6f))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            )
        }
    }
}

@Composable
private fun YouTubeVideo(
    videoId: String,
    tv: Boolean,
    actions: MutableState<Boolean>,
    playing: MutableState<Boolean>,
    status: MutableState<String>,
    problem: State<() -> Unit>,
) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val ready = remember { mutableStateOf(false) }
    val requested = rememberUpdatedState(videoId)
    val webView = remember {
        WebView(context).apply {
            setBackgroundColor(android.graphics.Color.BLACK)
            // Keys stay with the player screen instead of the page.
            isFocusable = false
            isFocusableInTouchMode = false
        }
    }
    DisposableEffect(webView) {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.mediaPlaybackRequiresUserGesture = false
        webView.addJavascriptInterface(YouTubeEventBridge(webView, ready, requested, playing, status, problem), "MardiniEvents")
        // An https base gives the embed a Referer; from file:// YouTube answers error 153.
        runCatching { context.assets.open("youtube.html").bufferedReader().use { it.readText() } }
            .onSuccess { webView.loadDataWithBaseURL("https://www.youtube-nocookie.com", it, "text/html", "utf-8", null) }
            .onFailure { webView.loadUrl("file:///android_asset/youtube.html") }
        val observer = stopStartObserver(webView::onPause, webView::onResume)
        owner.lifecycle.addObserver(observer)
        YouTubePlayerDisposable(owner, observer, webView)
    }
    Column(Modifier.fillMaxSize()) {
        AndroidView(factory = { webView }, modifier = Modifier.weight(1f).fillMaxWidth())
        // Touches belong to the page on the phone, so the controls open from here.
        if (!tv) {
            TvAction("Opciones", { actions.value = true }, Modifier.align(Alignment.End).safeDrawingPadding().padding(8.dp))
        }
    }
}

@Composable
private fun PlayerActions(
    player: ExoPlayer?,
    playing: Boolean,
    favorite: Boolean,
    firstFocus: FocusRequester,
    onFavorite: () -> Unit,
    onDone: () -> Unit,
    modifier: Modifier,
) {
    val wide = Modifier.fillMaxWidth()
    Column(
        modifier
            .width(320.dp)
            .background(panel.copy(alpha = 0.94f), RoundedCornerShape(12.dp))
            .verticalScroll(rememberScrollState())
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (player != null) {
            TvAction(if (playing) "Pausar" else "Reproducir", { if (playing) player.pause() else player.play() }, wide.focusRequester(firstFocus))
            // Read when the panel opens; choosing a track closes it.
            val groups = player.currentTracks.groups
            listOf(C.TRACK_TYPE_AUDIO to "Audio", C.TRACK_TYPE_TEXT to "Subtítulos").forEach { (type, title) ->
                val tracks = groups.filter { it.type == type }.flatMap { group ->
                    (0 until group.length).filter { group.isTrackSupported(it) }.map { group to it }
                }
                // A single audio track offers no choice; any subtitle track does.
                if (tracks.size > if (type == C.TRACK_TYPE_AUDIO) 1 else 0) {
                    Text(title, color = muted, fontSize = 14.sp)
                    tracks.forEachIndexed { n, (group, track) ->
                        val format = group.getTrackFormat(track)
                        TvAction(format.label ?: format.language ?: "Pista ${n + 1}", { player.select(group, track); onDone() }, wide, group.isTrackSelected(track))
                    }
                    if (type == C.TRACK_TYPE_TEXT) {
                        TvAction("Sin subtítulos", {
                            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                                .build()
                            onDone()
                        }, wide)
                    }
                }
            }
        }
        TvAction(
            if (favorite) "Quitar de favoritos" else "Añadir a favoritos",
            onFavorite,
            (if (player == null) wide.focusRequester(firstFocus) else wide).testTag("player-favorite"),
        )
        TvAction("Cerrar", onDone, wide)
    }
}

private fun ExoPlayer.select(group: Tracks.Group, track: Int) {
    trackSelectionParameters = trackSelectionParameters.buildUpon()
        .setTrackTypeDisabled(group.type, false)
        .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, track))
        .build()
}

/** Pauses playback while the activity is stopped and resumes it when it starts again. */
private fun stopStartObserver(onStop: () -> Unit, onStart: () -> Unit) = LifecycleEventObserver { _, event ->
    when (event) {
        Lifecycle.Event.ON_STOP -> onStop()
        Lifecycle.Event.ON_START -> onStart()
        else -> Unit
    }
}

private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

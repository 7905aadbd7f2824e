/*
 * Drives MainActivity on a Robolectric portrait phone screen and checks what a user sees against
 * the bundled assets. Each test first waits in loaded() for the home screen and catalogue to
 * appear. It then moves between sections by clicking "nav-<section>" tags and blocks on predicates
 * through await. Expected channel sets are built from catalog.json (enabled, non-demo channels)
 * and appearance.json, and shown() reads the visible channel rows back as a set of ids so the two
 * can be compared. The last test overrides the screen qualifiers with a landscape television
 * configuration.
 */
package com.draranix.mardinitv

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidkeystore.AndroidKeyStoreStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The screen as a user drives it: home cards, languages, search, history and the TV rail. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-port")
class AppUiTest {
    /**
     * Kotlin runs init blocks and property initialisers in declaration order, so the stub is
     * installed before the compose rule below is built.
     */
    init { AndroidKeyStoreStub.install() }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private fun asset(name: String) = compose.activity.assets.open(name).bufferedReader().use { it.readText() }
    /**
     * Lazy because asset() goes through compose.activity, which exists only once the rule has
     * launched the activity, so the list is first built inside a test body.
     */
    private val catalogue by lazy { parseCatalog(asset("catalog.json")).channels.filter { it.enabled && !it.demo } }

    private fun has(tag: String) = compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Polls the check until it returns true and fails if that takes longer than 15 seconds.
     */
    private fun await(check: () -> Boolean) = compose.waitUntil(15_000, check)

    /** The ids of the channel rows on screen. */
    private fun shown(): Set<String> = compose.onAllNodes(SemanticsMatcher("channel row") {
        // Keeps the "channel-list" container out, since it shares the prefix; a row tagged
        // "channel-cine-clasico" becomes the id "cine-clasico" after removePrefix.
        it.config.getOrNull(SemanticsProperties.TestTag)?.let { tag -> tag.startsWith("channel-") && tag != "channel-list" } == true
    }).fetchSemanticsNodes().map { it.config[SemanticsProperties.TestTag].removePrefix("channel-") }.toSet()

    /** Waits until the home cards and the catalogue are on screen. */
    private fun loaded() {
        // Both conditions are needed: the noticias card shows the home screen is drawn, and the
        // absence of the "Cargando canales…" text shows the catalogue has finished loading.
        await { has("card-noticias") && compose.onAllNodes(SemanticsMatcher("loading") {
            it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "Cargando canales…" } == true
        }).fetchSemanticsNodes().isEmpty() }
        compose.waitForIdle()
    }

    /**
     * The substring match lets a fragment find a node whose text contains it.
     */
    private fun text(part: String) = compose.onAllNodes(hasText(part, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun go(section: String) {
        compose.onNodeWithTag("nav-$section").performClick()
        compose.waitForIdle()
    }

    @Test
    fun homeCardOpensItsChannels() {
        loaded()
        val cards = parseAppearance(asset("appearance.json")).cards
        // A card must be on screen exactly when it is enabled in appearance.json; the card id is
        // the assertion message, so a failure names the card.
        cards.forEach { assertEquals(it.id, it.enabled, has("card-${it.id}")) }
        val card = cards.first { it.id == "musica" }
        val expected = catalogue.filter { card.category in it.categoryList }.map { it.id }.toSet()
        // Guards the fixture: the musica card must select some channels but not all of them,
        // otherwise a screen showing the whole catalogue would also pass.
        assertTrue(expected.isNotEmpty() && catalogue.any { it.id !in expected })
        compose.onNodeWithTag("card-musica").performClick()
        await { shown() == expected }
        assertTrue(has("language-all"))
    }

    @Test
    fun languageTileNarrowsChannels() {
        loaded()
        go("Canales")
        await { has("channel-cine-clasico") && has("channel-musica-arabe") }
        // Finds the scrollable container that holds the language-all tile and scrolls it to the
        // árabe tile, so that tile can be reached before it is clicked.
        compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasTestTag("language-all")))
            .performScrollToNode(hasTestTag("language-árabe"))
        compose.onNodeWithTag("language-árabe").performClick()
        val arabic = catalogue.filter { "árabe" in it.languageList }.map { it.id }.toSet()
        // The disappearance of cine-clasico marks the filter as applied before the whole visible
        // set is compared.
        await { !has("channel-cine-clasico") }
        assertEquals(arabic, shown())
        // Checks the fixture has one channel on each side of the filter, so the comparison cannot
        // pass vacuously.
        assertTrue("musica-arabe" in arabic && "cine-clasico" !in arabic)
    }

    @Test
    fun searchIgnoresAccents() {
        loaded()
        go("Canales")
        await { has("channel-cine-clasico") && has("channel-musica-arabe") }
        // The query has no accent while the channel's name, checked below, is "Cine Clásico", so a
        // match shows accents are ignored.
        compose.onNodeWithTag("search-field").performTextInput("clasico")
        await { !has("channel-musica-arabe") }
        assertEquals(setOf("cine-clasico"), shown())
        assertEquals("Cine Clásico", catalogue.first { it.id == "cine-clasico" }.name)
    }

    @Test
    fun clearingHistoryEmptiesRecientes() {
        loaded()
        go("Recientes")
        // History starts empty, which the empty-state text confirms.
        await { text("Aún no has visto ningún canal") }
        go("Canales")
        await { has("channel-cine-clasico") }
        compose.onNodeWithTag("channel-cine-clasico").performClick()
        await { has("player") }
        // Leaves the player and returns to the screen with the navigation bar.
        Espresso.pressBack()
        await { has("nav-Recientes") }
        go("Recientes")
        await { shown() == setOf("cine-clasico") }
        go("Ajustes")
        compose.onNodeWithTag("settings-history").performClick()
        // The history entry is counted on the settings screen before clearing; the delete must be
        // confirmed in a second step.
        await { text("1 canales recientes") }
        compose.onNodeWithTag("clear-history").performClick()
        compose.onNodeWithTag("confirm-delete").performClick()
        // Waits for the confirmation to close and the count to drop to zero.
        await { !has("confirm-delete") && text("0 canales recientes") }
        go("Recientes")
        await { shown().isEmpty() }
        compose.onNodeWithText("Aún no has visto ningún canal").assertExists()
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    fun televisionRailSearches() {
        loaded()
        go("Buscar")
        await { has("channel-musica-arabe") }
        compose.onNodeWithTag("search-field").performTextInput("planeta")
        await { !has("channel-musica-arabe") }
        assertEquals(setOf("planeta-documental"), shown())
    }
}

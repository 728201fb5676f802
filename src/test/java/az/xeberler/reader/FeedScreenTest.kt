/*
 * Drives MainActivity through a Compose test rule against a two-item feed, one article in
 * "İqtisadiyyat" and one in "İdman". Rule order 0 makes the fixture start the server and clear
 * preferences before order 1 launches the activity. Each test waits for the feed, acts through the
 * texts and content descriptions the screens set, then checks the UI, the database row, or the
 * intents Robolectric recorded.
 */
package az.xeberler.reader

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import az.xeberler.reader.data.Article
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeedScreenTest {
    @get:Rule(order = 0) val fixture = FeedFixture().apply {
        feed = rss(item(1, "Neft bahalaşdı", "İqtisadiyyat"), item(2, "Futbol matçı", "İdman"))
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The unmerged tree is searched, so text nested inside merged nodes still counts as present.
     */
    private fun gone(text: String) = compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isEmpty()
    /**
     * This reads the stored row, so the test checks the flags the UI actions wrote; !! fails the
     * test if the link is missing.
     */
    private fun article(n: Int) = runBlocking { fixture.app.db.articleDao().getByLink(link(n))!! }

    @Test fun start_showsFeedScreenWithTheServedFeed() {
        compose.onNodeWithText("Xəbərlər").assertExists()
        compose.waitForFeed("Neft bahalaşdı", "Futbol matçı")
    }

    @Test fun refresh_showsNewItems_andAFailingServerShowsTheErrorInASnackbar() {
        compose.waitForFeed("Neft bahalaşdı")
        fixture.feed = rss(item(3, "Yağış yağdı"))
        compose.onNodeWithContentDescription("Yenilə").performClick()
        compose.waitForFeed("Yağış yağdı", "Neft bahalaşdı")
        fixture.status = 500
        compose.onNodeWithContentDescription("Yenilə").performClick()
        // The repository's "HTTP 500" message is wrapped in FeedViewModel's prefix, hence the
        // substring match.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("HTTP 500", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun categoryChip_narrowsTheList_andBookmarksChip_showsBookmarked() {
        compose.waitForFeed("Neft bahalaşdı", "Futbol matçı")
        compose.onNodeWithText("İdman").performScrollTo().performClick()
        // The "İdman" chip hides the "İqtisadiyyat" article.
        compose.waitUntil { gone("Neft bahalaşdı") }
        compose.onNodeWithText("Futbol matçı").assertExists()
        compose.onNodeWithText("Hamısı").performScrollTo().performClick()
        compose.waitForFeed("Neft bahalaşdı")
        compose.onNode(hasContentDescription("Saxla") and hasAnyAncestor(hasText("Neft bahalaşdı"))).performClick()
        // The bookmark write is asynchronous, so the test waits on the database before switching
        // filters.
        compose.waitUntil { article(1).isBookmarked }
        compose.onNodeWithText("Saxlanmış").performScrollTo().performClick()
        compose.waitUntil { gone("Futbol matçı") }
        compose.onNodeWithText("Neft bahalaşdı").assertExists()
        // The bookmarked article's button now carries "Saxlanılıb".
        compose.onNodeWithContentDescription("Saxlanılıb").assertExists()
    }

    @Test fun search_findsAWordInsideATitle_andClosingBringsTheListBack() {
        compose.waitForFeed("Neft bahalaşdı", "Futbol matçı")
        compose.onNodeWithContentDescription("Axtar").performClick()
        // "ahal" lies inside "bahalaşdı" and matches only because FeedViewModel wraps the query in
        // % on both sides.
        compose.onNode(hasSetTextAction()).performTextInput("ahal")
        compose.waitUntil { gone("Futbol matçı") }
        compose.onNodeWithText("Neft bahalaşdı").assertExists()
        compose.onNodeWithContentDescription("Bağla").performClick()
        compose.waitForFeed("Neft bahalaşdı", "Futbol matçı")
    }

    @Test fun openingAnArticle_marksItRead_andOpensACustomTabOrTheExternalBrowser() {
        compose.waitForFeed("Neft bahalaşdı")
        // This drains the intents left over from startup.
        fixture.startedIntents()
        compose.onNodeWithText("Neft bahalaşdı").performClick()
        compose.waitUntil { article(1).isRead }
        val tab = fixture.startedIntents().single()
        assertEquals(Uri.parse(link(1)), tab.data)
        // The SESSION extra is what marks a Custom Tabs intent, as opposed to a plain view intent.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"))

        runBlocking { fixture.app.prefs.setExternalBrowser(true) }
        // waitForIdle lets the new preference reach the screen before the second article is
        // clicked.
        compose.waitForIdle()
        compose.onNodeWithText("Futbol matçı").performClick()
        val view = fixture.startedIntents().single()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse(link(2)), view.data)
        assertFalse(view.hasExtra("android.support.customtabs.extra.SESSION"))
    }

    @Test fun share_opensAChooserWithTheTitleAndTheLink() {
        compose.waitForFeed("Neft bahalaşdı")
        fixture.startedIntents()
        compose.onNode(hasContentDescription("Paylaş") and hasAnyAncestor(hasText("Neft bahalaşdı"))).performClick()
        val chooser = fixture.startedIntents().single()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Neft bahalaşdı\n${link(1)}", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test fun articlesInsertedWhileOpen_showTheNewCount_andATapRefreshes() {
        compose.waitForFeed("Neft bahalaşdı")
        runBlocking {
            // These articles go straight into the database, bypassing refresh, so the unread count
            // rises 2 above the baseline while the screen is open.
            fixture.app.db.articleDao().insertAll((5..6).map {
                Article(title = "Fon $it", link = link(it), description = "", imageUrl = null,
                    category = null, author = null, pubDate = "2026-06-01")
            })
        }
        fixture.feed = rss(item(3, "Yağış yağdı"))
        val badge = "Yeni xəbərlər · 2" // the button's text animates in: it shows in the unmerged tree
        compose.waitUntil { !gone(badge) }
        // Tapping the badge refreshes. That fetches item 3 and resets the baseline, which is why
        // the badge disappears afterwards.
        compose.onNodeWithText(badge, useUnmergedTree = true).performClick()
        compose.waitForFeed("Yağış yağdı")
        compose.waitUntil { gone(badge) }
        // One request was made before the tap and one by it.
        assertEquals(2, fixture.server.requestCount)
    }
}

/*
 * Robolectric tests for the data layer, run against the local mock feed that FeedFixture serves.
 * The parser tests wrap item snippets in a minimal RSS document. The refresh tests call the
 * repository's refresh with runBlocking and then inspect the DAO. The last test writes a raw
 * DataStore key to check how preferences read back.
 */
package az.xeberler.reader

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import az.xeberler.reader.data.Article
import az.xeberler.reader.data.RssParser
import az.xeberler.reader.data.ThemeMode
import az.xeberler.reader.data.UserPrefs
import az.xeberler.reader.data.dataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under the jobs: the parser, refresh's store and the stored preferences. */
@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    @get:Rule val fixture = FeedFixture()
    private val app get() = fixture.app
    private val dao get() = app.db.articleDao()

    /**
     * Only item markup is passed in; the channel has no other elements.
     */
    private fun parse(items: String) = RssParser.parse("<rss><channel>$items</channel></rss>".byteInputStream())
    private fun refresh() = runBlocking { app.repo.refresh() }

    @Test fun parser_readsTheFields_andCleansHtmlAndEntities() {
        // The description is escaped twice, so XML parsing leaves real HTML tags and entities for
        // the parser to clean. In the expected text, tags become single spaces, runs of space
        // collapse, and &nbsp; becomes a space. The doubly encoded "&lt;b&gt;" survives as literal
        // "<b>" rather than being stripped. The whitespace around link, category and pubDate is
        // trimmed.
        val article = parse("""<item><title>Manat &amp;amp; dollar</title><link> http://x/1 </link>
            <description>&lt;p&gt;Bank&lt;b&gt;sabit&lt;/b&gt;&lt;/p&gt; &amp;quot;kurs&amp;quot;&amp;nbsp;&amp;lt;b&amp;gt;</description>
            <category> Maliyyə </category><dc:creator>Rəşad</dc:creator><pubDate> 2026-06-14 10:45:00+0400 </pubDate></item>""").single()
        // fetchedAt and publishedAt are copied from the result, so only the text fields are
        // compared.
        assertEquals(Article(title = "Manat & dollar", link = "http://x/1", description = "Bank sabit \"kurs\" <b>",
            imageUrl = null, category = "Maliyyə", author = "Rəşad", pubDate = "2026-06-14 10:45:00+0400",
            fetchedAt = article.fetchedAt, publishedAt = article.publishedAt), article)
    }

    @Test fun parser_prefersEnclosureThenMediaThenContentThenDescriptionImages_andDropsItemsWithoutTitleOrLink() {
        val img = { src: String -> "&lt;img src=\"$src\"&gt;" }
        val articles = parse("""
            <item><title>1</title><link>l1</link><enclosure url="e1"/><media:content url="m1"/><description>${img("d1")}</description></item>
            <item><title>2</title><link>l2</link><media:thumbnail url="m2"/><media:content/><content:encoded>${img("c2")}</content:encoded></item>
            <item><title>3</title><link>l3</link><content:encoded>${img("c3")}</content:encoded><description>${img("d3")}</description></item>
            <item><title>4</title><link>l4</link><description>${img("d4")}</description></item>
            <item><title>5</title><description>${img("d5")}</description></item>
            <item><title> </title><link>l6</link></item>""")
        // Item 1: the enclosure beats media and description. Item 2: the thumbnail beats an empty
        // media:content and content:encoded. Item 3: content:encoded beats description. Item 4:
        // falls back to description. Item 5 has no link and item 6 has a blank title, so both are
        // dropped, leaving four articles.
        assertEquals(listOf("e1", "m2", "c3", "d4"), articles.map { it.imageUrl })
    }

    @Test fun refresh_storesOnlyLinksNotSeenBefore() {
        fixture.feed = rss(item(1), item(2))
        // refresh returns the articles it stored, here both as new.
        assertEquals(2, refresh().getOrThrow().size)
        fixture.feed = rss(item(1), item(2), item(3))
        // Only the item whose link was not stored before comes back.
        assertEquals(listOf(link(3)), refresh().getOrThrow().map { it.link })
        assertEquals(3, runBlocking { dao.allLinks() }.size)
    }

    @Test fun feed_listsWeekdayFirstDatesNewestFirst() {
        fixture.feed = rss(item(1, pubDate = "Mon, 14 Dec 2026 09:00:00 +0400"), item(2, pubDate = "Tue, 01 Dec 2026 09:00:00 +0400"),
            item(3, pubDate = "Wed, 09 Dec 2026 09:00:00 +0400"))
        refresh().getOrThrow()
        // The order follows the parsed time. Ordering by the raw strings would begin Mon, Tue, Wed
        // instead.
        assertEquals(listOf(link(1), link(3), link(2)), runBlocking { dao.observeAll().first() }.map { it.link })
    }

    @Test fun refresh_prunesOldArticlesBeyondTheNewestThousand_butKeepsBookmarks() {
        runBlocking {
            // publishedAt runs from 0 to 1001, so l0 and l1 are the two oldest articles.
            dao.insertAll((0 until 1002).map {
                Article(title = "t$it", link = "l$it", description = "", imageUrl = null, category = null,
                    author = null, pubDate = "", publishedAt = it.toLong(), fetchedAt = 0)
            })
            dao.setBookmark(dao.getByLink("l0")!!.id, true)
        }
        // The fixture's default feed is empty, so this refresh adds nothing and only prunes. The
        // newest thousand are kept (l2 to l1001) plus the bookmarked l0, which makes 1001 links,
        // and l1 is dropped.
        refresh().getOrThrow()
        val links = runBlocking { dao.allLinks() }
        assertEquals(1001, links.size)
        assertTrue("l0" in links)
        assertFalse("l1" in links)
    }

    @Test fun refresh_failsOnAnHttpErrorOrABrokenFeed_andStoresNothing() {
        fixture.status = 500
        assertEquals("HTTP 500", refresh().exceptionOrNull()?.message)
        fixture.status = 200
        // A valid item followed by a truncated document fails the whole refresh, so even item 1 is
        // not stored.
        fixture.feed = "<rss><channel>${item(1)}<item><title>"
        assertTrue(refresh().isFailure)
        assertTrue(runBlocking { dao.allLinks() }.isEmpty())
    }

    @Test fun prefs_readDefaultsOnAFreshInstall_andAnUnknownThemeAsSystem() {
        assertEquals(UserPrefs(), fixture.prefs())
        // This writes the key directly, bypassing PrefsRepository, to store a name that ThemeMode
        // does not have.
        runBlocking { app.dataStore.edit { it[stringPreferencesKey("theme")] = "SEPIA" } }
        assertEquals(ThemeMode.SYSTEM, fixture.prefs().theme)
    }
}

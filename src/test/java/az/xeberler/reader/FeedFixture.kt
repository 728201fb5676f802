/*
 * A shared JUnit rule plus helpers for the Robolectric tests. When the rule is placed before the
 * compose rule, before() runs ahead of the activity launch, so the app starts against the mock
 * server's URL with empty preferences. after() shuts the server down. The top-level helpers build
 * RSS text and links, wait for the Compose feed to settle, and draw the activity window to a
 * bitmap.
 */
package az.xeberler.reader

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import az.xeberler.reader.data.UserPrefs
import az.xeberler.reader.data.dataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Serves [feed] with [status] at the xeberler.feed.url setting, clears the app's preferences (one
 * DataStore per process), grants POST_NOTIFICATIONS and gives WorkManager a fresh test instance.
 */
class FeedFixture : ExternalResource() {
    val server = MockWebServer()
    /**
     * Volatile because the server's dispatcher thread reads feed and status while the test thread
     * changes them mid-test. Each response uses the values current at the moment of the request.
     */
    @Volatile var feed = rss()
    @Volatile var status = 200
    val app: XeberlerApp get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(status).setBody(feed)
        }
        server.start()
        // The server picks its port on start, so the property is set after start() on every run.
        System.setProperty("xeberler.feed.url", server.url("/rss").toString())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // The DataStore lives for the whole process, so without this, preferences written by one
        // test would carry into the next.
        runBlocking { app.dataStore.edit { it.clear() } }
    }

    override fun after() = server.shutdown()

    fun prefs(): UserPrefs = runBlocking { app.prefs.flow.first() }

    /**
     * This drains Robolectric's queue of started activities, so calling it also discards earlier
     * intents. The tests call it just before a click to isolate that click's intent.
     */
    fun startedIntents(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()
}

fun rss(vararg items: String) = "<rss version=\"2.0\"><channel>${items.joinToString("")}</channel></rss>"

/**
 * The day of the month is 10 + n, so a higher n is a newer article. The default category "Siyasət"
 * is the one the settings test selects.
 */
fun item(n: Int, title: String = "Xəbər $n", category: String = "Siyasət", pubDate: String = "2026-06-${10 + n} 10:00:00+0400") =
    "<item><title>$title</title><link>${link(n)}</link><category>$category</category>" +
        "<pubDate>$pubDate</pubDate></item>"

fun link(n: Int) = "http://xeber.test/$n"

/** Waits until the texts show and no refresh or first load is running. */
fun ComposeTestRule.waitForFeed(vararg texts: String) = waitUntil(10_000) {
    // Indeterminate progress nodes stand for the refresh and first-load indicators. The wait gives
    // up after 10 seconds.
    texts.all { onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() } &&
        onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo.Indeterminate))
            .fetchSemanticsNodes().isEmpty()
}

/** The activity's window, drawn as the screen shows it. */
fun Activity.drawScreen(): Bitmap = window.decorView.let { view ->
    Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
}

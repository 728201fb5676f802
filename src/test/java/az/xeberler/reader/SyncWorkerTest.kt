/*
 * Tests SyncWorker by running it directly against a feed that FeedFixture serves, then checking
 * the stored articles, the last-sync stamp and the notifications seen through Robolectric's shadow
 * NotificationManager. Each test sets the fixture's feed, status or preferences first, runs the
 * worker, then inspects the results. An HTTP failure must end in a retry.
 */
package az.xeberler.reader

import android.app.Notification
import android.app.NotificationManager
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import az.xeberler.reader.worker.SyncWorker
import java.util.Calendar
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SyncWorkerTest {
    /**
     * Order 0 makes the fixture the outer rule, so it is in place before the compose rule starts
     * and is torn down after it.
     */
    @get:Rule(order = 0) val fixture = FeedFixture()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val app get() = fixture.app

    /**
     * Builds a fresh worker on each call and runs doWork synchronously, without WorkManager
     * scheduling.
     */
    private fun runWorker() = runBlocking { TestListenableWorkerBuilder<SyncWorker>(app).build().doWork() }
    private val manager get() = app.getSystemService(NotificationManager::class.java)!!
    private fun notifications() = shadowOf(manager).allNotifications
    /**
     * Infix and binds tighter than !=, so this tests the group-summary bit.
     */
    private fun Notification.isSummary() = flags and Notification.FLAG_GROUP_SUMMARY != 0

    @Test fun storesNewArticles_stampsLastSync_andNotifiesWithinTheCategoryFilterAndMaximum() {
        runBlocking { app.prefs.setCategories(setOf("İdman")); app.prefs.setMaxNotifications(2) }
        fixture.feed = rss(item(1), item(2, category = "İdman"), item(3, category = "İdman"), item(4, category = "İdman"))
        assertEquals(Result.success(), runWorker())
        assertEquals(4, runBlocking { app.repo.observeAll().first() }.size)
        assertTrue(fixture.prefs().lastSyncMillis > 0)
        // Items 2–4 pass the İdman filter, but the maximum of 2 allows only two article
        // notifications, and the summary counts those two.
        val (summary, articles) = notifications().partition { it.isSummary() }
        assertEquals(setOf("Xəbər 2", "Xəbər 3"), articles.map { it.extras.getString(Notification.EXTRA_TITLE) }.toSet())
        assertEquals("2 yeni xəbər", summary.single().extras.getString(Notification.EXTRA_TEXT))

        // Clearing first means the next check sees only what the second run posts.
        manager.cancelAll()
        fixture.feed = rss(item(5, category = "İdman"))
        runWorker()
        assertFalse(notifications().single().isSummary()) // a single new article has no summary
    }

    @Test fun quietHoursMuteNotifications_alsoWhenTheyWrapMidnight() {
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // At hour 10 this sets quiet hours to 10–9, which wraps midnight and covers the current
        // hour.
        runBlocking { app.prefs.setQuietHours(true, hour, (hour + 23) % 24) }
        fixture.feed = rss(item(1))
        runWorker()
        assertTrue(notifications().isEmpty())
        // At hour 10 this gives 11–10, which the test expects to leave the current hour unmuted;
        // item 1 is already stored, so only item 2 notifies.
        runBlocking { app.prefs.setQuietHours(true, (hour + 1) % 24, hour) }
        fixture.feed = rss(item(1), item(2))
        runWorker()
        assertEquals(1, notifications().size)
    }

    @Test fun aFailedFetchAsksForARetry() {
        fixture.status = 500
        assertEquals(Result.retry(), runWorker())
        assertTrue(notifications().isEmpty())
    }

    @Test fun tappingTheNotification_opensTheArticleInMainActivity() {
        fixture.feed = rss(item(1))
        runWorker()
        // savedIntent is the Intent wrapped in the PendingIntent, replayed here as a user tap
        // would.
        val tap = shadowOf(notifications().single().contentIntent).savedIntent
        ActivityScenario.launch<MainActivity>(tap).use {
            compose.waitForIdle()
            assertTrue(fixture.startedIntents().any { it.data == Uri.parse(link(1)) })
        }
    }
}

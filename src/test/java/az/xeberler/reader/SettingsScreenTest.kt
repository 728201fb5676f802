/*
 * Opens settings from the feed and operates each control by its index among toggleable nodes and
 * SetProgress sliders. After each step it waits until the stored preferences show the change.
 * Native graphics mode lets it draw the window and read a top-bar pixel, so the theme change is
 * checked by brightness. It also checks that turning notifications off finishes the unique sync
 * work and turning them on again enqueues it.
 */
package az.xeberler.reader

import android.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import az.xeberler.reader.data.ThemeMode
import az.xeberler.reader.data.UserPrefs
import az.xeberler.reader.viewmodel.SettingsViewModel
import az.xeberler.reader.worker.SyncWorker
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsScreenTest {
    @get:Rule(order = 0) val fixture = FeedFixture().apply { feed = rss(item(1), item(2, category = "İdman")) }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /** Waits until the stored preferences, as the screen's view model reads them, pass [check]. */
    private fun waitFor(check: (UserPrefs) -> Boolean) {
        // This gets the activity-scoped SettingsViewModel, creating one with the app's prefs if
        // none exists yet. Its eagerly shared state mirrors the stored preferences.
        val vm = ViewModelProvider(compose.activity, SettingsViewModel.factory(fixture.app))[SettingsViewModel::class.java]
        compose.waitUntil(5_000) {
            compose.waitForIdle() // DataStore runs an edit's transform on the caller's main thread
            check(vm.state.value)
        }
        // A final idle lets the screen recompose with the new value before the next control is
        // touched.
        compose.waitForIdle()
    }
    /**
     * Judging by the checks below, the indexes follow the screen's order: 0 notifications, 1 quiet
     * hours, 2 auto sync.
     */
    private fun switch(i: Int) = compose.onAllNodes(isToggleable())[i].performScrollTo().performClick()
    private fun slide(i: Int, to: Int) = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[i]
        .performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(to.toFloat()) }
    /**
     * get() blocks on the ListenableFuture until WorkManager answers.
     */
    private fun syncWork() = WorkManager.getInstance(fixture.app).getWorkInfosForUniqueWork(SyncWorker.WORK_NAME).get()

    /** The brightness of the top bar, drawn as the screen shows it. */
    private fun topBarBrightness(): Int {
        var pixel = 0
        compose.runOnUiThread { pixel = compose.activity.drawScreen().getPixel(4, 4) }
        // The result is the mean of the red, green and blue channels, from 0 to 255; above 128
        // counts as light and below as dark.
        return (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3
    }

    @Test fun eachControlWritesItsPreference_andTheThemeFollows() {
        compose.waitForFeed("Xəbər 1")
        // The theme starts as SYSTEM, which resolves to light here.
        assertTrue(topBarBrightness() > 128)
        compose.onNodeWithContentDescription("Ayarlar").performClick()

        switch(0)
        waitFor { !it.notificationsEnabled }
        // A cancelled work item counts as finished, so this passes once disabling notifications
        // has stopped the sync work.
        compose.waitUntil { syncWork().all { it.state.isFinished } }
        switch(0)
        waitFor { it.notificationsEnabled }
        compose.waitUntil { syncWork().any { it.state == WorkInfo.State.ENQUEUED } }
        slide(0, 60)
        waitFor { it.syncIntervalMinutes == 60 }
        slide(1, 5)
        waitFor { it.maxNotificationsPerSync == 5 }
        switch(1)
        waitFor { it.quietHoursEnabled }
        slide(2, 22)
        waitFor { it.muteHoursStart == 22 }
        slide(3, 6)
        // start is checked again to show that setting the end kept it. Here the end hour is
        // earlier than the start, a span that crosses midnight.
        waitFor { it.muteHoursStart == 22 && it.muteHoursEnd == 6 }
        // "İdman" comes from item 2's category and "Siyasət" from item 1's default category.
        compose.onNodeWithText("İdman").performScrollTo().performClick()
        waitFor { it.notifyOnlyCategories == setOf("İdman") }
        compose.onNodeWithText("Siyasət").performScrollTo().performClick()
        waitFor { it.notifyOnlyCategories == setOf("İdman", "Siyasət") }
        // Tapping a selected category again removes it through the read-then-toggle in
        // SettingsViewModel.
        compose.onNodeWithText("İdman").performClick()
        waitFor { it.notifyOnlyCategories == setOf("Siyasət") }
        compose.onNodeWithText("Filtri təmizlə").performScrollTo().performClick()
        waitFor { it.notifyOnlyCategories.isEmpty() }
        switch(2)
        waitFor { !it.autoSync }
        compose.onNodeWithText("Qaranlıq").performScrollTo().performClick()
        waitFor { it.theme == ThemeMode.DARK }

        compose.onNodeWithContentDescription("Geri").performClick()
        compose.waitForFeed("Xəbər 1")
        // Back on the feed, the DARK theme now darkens the top bar.
        assertTrue(topBarBrightness() < 128)
    }
}

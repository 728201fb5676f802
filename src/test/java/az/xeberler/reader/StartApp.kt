package az.xeberler.reader

import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's launcher under Robolectric, run by start.sh alone: starts MainActivity as the launcher
 * does, waits for the feed, prints the screen's text and writes target/screen.png. The screen is
 * tall enough to show the whole stub feed at once.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val app = ApplicationProvider.getApplicationContext<XeberlerApp>()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(app, MainActivity::class.java.name)
        val scenario = ActivityScenario.launch<MainActivity>(launch)
        compose.waitUntil(30_000) {
            compose.onAllNodesWithContentDescription("Paylaş").fetchSemanticsNodes().isNotEmpty()
        }
        Thread.sleep(2_000) // images arrive through Coil
        compose.waitForIdle()
        println(compose.onRoot().printToString())
        scenario.onActivity { activity ->
            File("target/screen.png").outputStream().use { activity.drawScreen().compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}

/*
 * Hosts the whole Compose UI in one activity and switches between the feed and the settings screen
 * on a saveable flag instead of using navigation. The colour scheme comes from the stored theme
 * preference, resolved against the system dark mode when it is SYSTEM. A notification intent
 * carrying ACTION_OPEN_ARTICLE supplies a link that FeedScreen receives as its initial article.
 * FeedScreen is also handed a callback that asks for the notification permission.
 */
package az.xeberler.reader

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import az.xeberler.reader.data.ThemeMode
import az.xeberler.reader.ui.screens.FeedScreen
import az.xeberler.reader.ui.screens.SettingsScreen
import kotlinx.coroutines.flow.map

class MainActivity : ComponentActivity() {

    /**
     * This is registered as a property initializer so that it runs while the activity is being
     * constructed, before it starts, which the Activity Result API requires. The result callback
     * is empty, so nothing reacts to the user's answer.
     */
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws ClassCastException if the running application object is not an
        // XeberlerApp.
        val prefs = (application as XeberlerApp).prefs
        // A notification's tap opens its article once, not again after a configuration change.
        var articleLink by mutableStateOf(
            intent.takeIf { savedInstanceState == null && it.action == ACTION_OPEN_ARTICLE }
                ?.getStringExtra(EXTRA_ARTICLE_LINK)
        )
        setContent {
            // remember keeps one mapped flow across recompositions so collectAsState does not
            // resubscribe each time. SYSTEM is used until DataStore delivers its first value.
            val theme by remember { prefs.flow.map { it.theme } }.collectAsState(initial = ThemeMode.SYSTEM)
            val dark = when (theme) {
                ThemeMode.SYSTEM -> isSystemInDarkTheme()
                ThemeMode.LIGHT -> false
                ThemeMode.DARK -> true
            }
            MaterialTheme(colorScheme = if (dark) darkColorScheme() else lightColorScheme()) {
                // rememberSaveable keeps the settings screen open across rotation and activity
                // recreation.
                var showSettings by rememberSaveable { mutableStateOf(false) }
                if (showSettings) {
                    SettingsScreen(onBack = { showSettings = false })
                } else {
                    FeedScreen(
                        // The link is handed on once, so returning from Settings doesn't reopen it.
                        onOpenSettings = { articleLink = null; showSettings = true },
                        requestPostNotifications = ::requestPostNotifications,
                        initialArticleLink = articleLink,
                    )
                }
            }
        }
    }

    private fun requestPostNotifications() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that level, or when
        // the permission is already granted, nothing is launched.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    companion object {
        /**
         * onCreate matches the intent's action and reads the link extra by exactly these two
         * strings.
         */
        const val ACTION_OPEN_ARTICLE = "az.xeberler.reader.OPEN_ARTICLE"
        const val EXTRA_ARTICLE_LINK = "articleLink"
    }
}

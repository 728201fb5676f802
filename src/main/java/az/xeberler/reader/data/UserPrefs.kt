/*
 * Holds the reader's settings as one immutable value, with defaults for any field not given.
 * Changed versions come from the data class copy.
 */
package az.xeberler.reader.data

data class UserPrefs(
    val notificationsEnabled: Boolean = true,
    val syncIntervalMinutes: Int = 30,
    val notifyOnlyCategories: Set<String> = emptySet(),
    val muteHoursStart: Int = 23,
    val muteHoursEnd: Int = 7,
    val quietHoursEnabled: Boolean = false,
    // Maximum number of new-article notifications to show per sync cycle.
    val maxNotificationsPerSync: Int = 3,
    val theme: ThemeMode = ThemeMode.SYSTEM,
    val openInExternalBrowser: Boolean = false,
    val lastSyncMillis: Long = 0L,
    val fontScale: Float = 1.0f,
    val autoSync: Boolean = true
)

/*
 * Keeps the reader's settings in a Preferences DataStore and exposes them as one typed UserPrefs
 * stream. Each setter writes its keys inside a DataStore edit transaction. The flow re-maps every
 * stored snapshot, filling any absent key with a default, so collectors receive fresh values after
 * each edit.
 */
package az.xeberler.reader.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class PrefsRepository(private val ctx: Context) {
    /**
     * Key names are the on-disk identifiers; renaming one orphans values saved under the old name,
     * which then read back as defaults.
     */
    private object Keys {
        val NOTIFY = booleanPreferencesKey("notify_enabled")
        val INTERVAL = intPreferencesKey("sync_interval")
        val CATEGORIES = stringSetPreferencesKey("notify_categories")
        val QUIET = booleanPreferencesKey("quiet_hours_enabled")
        val QSTART = intPreferencesKey("quiet_start")
        val QEND = intPreferencesKey("quiet_end")
        val MAXN = intPreferencesKey("max_notifications")
        val THEME = stringPreferencesKey("theme")
        val EXTERNAL = booleanPreferencesKey("external_browser")
        val LAST = longPreferencesKey("last_sync")
        val FONT = intPreferencesKey("font_scale_x100")
        val AUTO_SYNC = booleanPreferencesKey("auto_sync")
    }

    /**
     * An unknown theme string makes valueOf throw, which runCatching turns into SYSTEM. The font
     * value is divided back into a factor, so a stored 115 gives 1.15f.
     */
    val flow: Flow<UserPrefs> = ctx.dataStore.data.map { p ->
        UserPrefs(
            notificationsEnabled = p[Keys.NOTIFY] ?: true,
            syncIntervalMinutes = p[Keys.INTERVAL] ?: 30,
            notifyOnlyCategories = p[Keys.CATEGORIES] ?: emptySet(),
            quietHoursEnabled = p[Keys.QUIET] ?: false,
            muteHoursStart = p[Keys.QSTART] ?: 23,
            muteHoursEnd = p[Keys.QEND] ?: 7,
            maxNotificationsPerSync = p[Keys.MAXN] ?: 3,
            theme = runCatching { ThemeMode.valueOf(p[Keys.THEME] ?: "SYSTEM") }.getOrDefault(ThemeMode.SYSTEM),
            openInExternalBrowser = p[Keys.EXTERNAL] ?: false,
            lastSyncMillis = p[Keys.LAST] ?: 0L,
            fontScale = ((p[Keys.FONT] ?: 100) / 100f),
            autoSync = p[Keys.AUTO_SYNC] ?: true
        )
    }

    suspend fun setNotificationsEnabled(v: Boolean) = ctx.dataStore.edit { it[Keys.NOTIFY] = v }
    suspend fun setSyncInterval(min: Int) = ctx.dataStore.edit { it[Keys.INTERVAL] = min }
    suspend fun setCategories(set: Set<String>) = ctx.dataStore.edit { it[Keys.CATEGORIES] = set }
    /**
     * All three quiet-hour keys change in one edit, so readers never see a new enabled flag paired
     * with a stale start or end.
     */
    suspend fun setQuietHours(enabled: Boolean, start: Int, end: Int) =
        ctx.dataStore.edit { it[Keys.QUIET] = enabled; it[Keys.QSTART] = start; it[Keys.QEND] = end }
    suspend fun setMaxNotifications(n: Int) = ctx.dataStore.edit { it[Keys.MAXN] = n }
    suspend fun setTheme(t: ThemeMode) = ctx.dataStore.edit { it[Keys.THEME] = t.name }
    suspend fun setExternalBrowser(v: Boolean) = ctx.dataStore.edit { it[Keys.EXTERNAL] = v }
    /**
     * Zero is also what the flow reports when no sync was ever recorded.
     */
    suspend fun setLastSync(t: Long) = ctx.dataStore.edit { it[Keys.LAST] = t }
    // Stored as an integer percentage
    suspend fun setFontScale(scale: Float) = ctx.dataStore.edit { it[Keys.FONT] = (scale * 100).toInt() }
    suspend fun setAutoSync(v: Boolean) = ctx.dataStore.edit { it[Keys.AUTO_SYNC] = v }
}

/*
 * Runs a periodic background sync and turns newly fetched articles into notifications. Each run
 * reads one snapshot of the user prefs, refreshes the repository and records the sync time. It
 * then checks the notification switch, the quiet hours, the category filter and the per-sync cap
 * before passing the articles to notifyNewArticles. That method creates the channel, checks the
 * runtime permission, posts one notification per article and adds a group summary when there is
 * more than one. The companion's enqueue and cancel manage a single unique periodic job named
 * WORK_NAME.
 */
package az.xeberler.reader.worker

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import az.xeberler.reader.MainActivity
import az.xeberler.reader.R
import az.xeberler.reader.XeberlerApp
import az.xeberler.reader.data.Article
import az.xeberler.reader.data.UserPrefs
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first

/**
 * Periodik fon sinxronu (WorkManager, minimum 15 dq aralıq).
 * Yeni məqalələr gəlsə bildiriş göstərir.
 * Sakit saatlar, kateqoriya filtri və bildiriş sayı limiti nəzərə alınır.
 */
class SyncWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    /**
     * The `as` cast throws ClassCastException unless the application object is an XeberlerApp.
     */
    private val app get() = applicationContext as XeberlerApp

    override suspend fun doWork(): Result {
        // first() reads the current prefs once, so the rest of this run uses a fixed snapshot even
        // if the prefs change during the refresh.
        val prefs = app.prefs.flow.first()
        val result = app.repo.refresh()
        // A failed refresh yields an empty list, so nothing is notified and the run ends in retry.
        val newItems = result.getOrDefault(emptyList())

        // The sync time is recorded on both success and failure.
        app.prefs.setLastSync(System.currentTimeMillis())

        // Because of short-circuiting, shouldNotify runs only when there are new items and
        // notifications are on.
        if (newItems.isNotEmpty() && prefs.notificationsEnabled && shouldNotify(prefs)) {
            val filtered = if (prefs.notifyOnlyCategories.isEmpty()) newItems
                           else newItems.filter { it.category in prefs.notifyOnlyCategories }
            // A cap of 0 leaves the list empty, and notifyNewArticles then returns at once.
            val capped = filtered.take(prefs.maxNotificationsPerSync)
            notifyNewArticles(capped)
        }

        // A failed refresh asks WorkManager to retry this run, while a successful one waits for
        // the next period.
        return if (result.isSuccess) Result.success() else Result.retry()
    }

    /**
     * Returns false only when the current hour falls inside the mute window, where start is
     * inclusive and end is exclusive.
     */
    private fun shouldNotify(p: UserPrefs): Boolean {
        if (!p.quietHoursEnabled) return true
        val now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // mute interv həm gecə (start>end) həm gündüz ola bilər
        val start = p.muteHoursStart
        val end = p.muteHoursEnd
        // With start 9 and end 17, hour 12 is muted. With start 22 and end 7, hours 22–23 and 0–6
        // are muted, so hour 7 notifies. When start equals end, the range is empty and nothing is
        // muted.
        return if (start <= end) !(now in start until end)
               else !((now in start..23) || (now in 0..(end - 1)))
    }

    private fun notifyNewArticles(items: List<Article>) {
        if (items.isEmpty()) return
        val ctx = applicationContext
        ensureChannel(ctx)
        // On API 33 and above without the permission, only the channel is created and nothing is
        // posted.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return

        val mgr = NotificationManagerCompat.from(ctx)
        items.forEach { art ->
            // Bildiriş tap → MainActivity-yə çatır və məqaləni açır.
            val openArticle = Intent(ctx, MainActivity::class.java).apply {
                action = MainActivity.ACTION_OPEN_ARTICLE
                putExtra(MainActivity.EXTRA_ARTICLE_LINK, art.link)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // Using the link hash as the request code gives each article its own PendingIntent.
            // FLAG_UPDATE_CURRENT refreshes the extras when the same link comes again.
            val pi = PendingIntent.getActivity(
                ctx, art.link.hashCode(), openArticle,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // The collapsed text shows the first 140 characters, and BigTextStyle shows the full
            // description when expanded.
            val notif = NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(art.title)
                .setContentText(art.description.take(140))
                .setStyle(NotificationCompat.BigTextStyle().bigText(art.description))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(NotificationCompat.CATEGORY_SOCIAL)
                .setGroup(GROUP_KEY)
                .build()
            // ID — link hashini yenilənə (eyni məqalə təkrar gələrsə replace)
            runCatching { mgr.notify(art.link.hashCode(), notif) }
        }

        // Çoxlu yeni — qrup xülasəsi də göstər.
        if (items.size > 1) {
            // SUMMARY_ID is fixed, so each sync's summary replaces the previous one. It lists
            // every posted title.
            val summary = NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(ctx.getString(R.string.app_name))
                .setContentText(ctx.resources.getQuantityString(R.plurals.notif_new_count, items.size, items.size))
                .setStyle(NotificationCompat.InboxStyle().also { s ->
                    items.forEach { s.addLine(it.title) }
                })
                .setGroup(GROUP_KEY)
                .setGroupSummary(true)
                .setAutoCancel(true)
                .build()
            // runCatching drops any error from notify, as the per-article posts do, so a failed
            // post does not fail the worker.
            runCatching { mgr.notify(SUMMARY_ID, summary) }
        }
    }

    private fun ensureChannel(ctx: Context) {
        val mgr = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is built only once. Later calls find it by ID and leave its settings
        // unchanged.
        if (mgr.getNotificationChannel(CHANNEL_ID) == null) {
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val ch = NotificationChannel(CHANNEL_ID, ctx.getString(R.string.channel_news), importance).apply {
                description = ctx.getString(R.string.channel_news_desc)
                enableLights(true)
                enableVibration(true)
            }
            mgr.createNotificationChannel(ch)
        }
    }

    companion object {
        const val WORK_NAME  = "xeberler_sync"
        const val CHANNEL_ID = "news_updates"
        const val GROUP_KEY  = "az.xeberler.news"
        const val SUMMARY_ID = 1001

        fun enqueue(ctx: Context, intervalMinutes: Int) {
            // WorkManager periodic min aralıq 15 dq-dir.
            val safeInterval = intervalMinutes.coerceAtLeast(15).toLong()
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val req = PeriodicWorkRequestBuilder<SyncWorker>(safeInterval, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build()
            // With UPDATE, an existing job under WORK_NAME takes the new interval instead of a
            // second job being added.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.UPDATE,
                req
            )
        }

        fun cancel(ctx: Context) {
            // Cancels by the same unique name used in enqueue.
            WorkManager.getInstance(ctx).cancelUniqueWork(WORK_NAME)
        }
    }
}

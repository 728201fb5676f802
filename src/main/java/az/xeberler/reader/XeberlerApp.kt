/*
 * Holds the app's shared objects as lazy singletons built on first use, so the database, HTTP
 * client, repositories and preferences exist once per process. WorkManager takes its configuration
 * from this class, and onCreate starts a collector on appScope that keeps periodic sync in step
 * with preferences.
 */
package az.xeberler.reader

import android.app.Application
import androidx.room.Room
import androidx.work.Configuration
import az.xeberler.reader.data.AppDatabase
import az.xeberler.reader.data.ArticleRepository
import az.xeberler.reader.data.PrefsRepository
import az.xeberler.reader.worker.SyncWorker
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

class XeberlerApp : Application(), Configuration.Provider {

    /** WorkManager initialises on demand with this configuration. */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and nothing here cancels the
     * scope, so it lasts as long as the process.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val db: AppDatabase by lazy {
        // On a schema version change with no migration, Room drops and rebuilds the tables, so
        // stored articles and bookmarks are lost.
        Room.databaseBuilder(this, AppDatabase::class.java, "xeberler.db")
            .fallbackToDestructiveMigration()
            .build()
    }

    val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .addInterceptor(HttpLoggingInterceptor().apply {
                level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BASIC
                        else HttpLoggingInterceptor.Level.NONE
            })
            .build()
    }

    val repo: ArticleRepository by lazy { ArticleRepository(db.articleDao(), http) }
    val prefs: PrefsRepository by lazy { PrefsRepository(this) }

    override fun onCreate() {
        super.onCreate()
        // Sync periodic worker with user's notification toggle + interval setting.
        appScope.launch {
            // Only this pair is compared, so edits to other settings emit nothing; changing the
            // interval from 30 to 60 re-enqueues the worker.
            prefs.flow.map { it.notificationsEnabled to it.syncIntervalMinutes }
                .distinctUntilChanged()
                .collect { (enabled, interval) ->
                    if (enabled) SyncWorker.enqueue(this@XeberlerApp, interval)
                    else SyncWorker.cancel(this@XeberlerApp)
                }
        }
    }
}

/*
 * Wraps the article DAO for reading and bookmarking, and refreshes the local store from a remote
 * RSS feed via OkHttp. Read methods pass straight to DAO queries, while refresh runs on the IO
 * dispatcher, fetches and parses the feed, inserts only unseen links, then prunes.
 */
package az.xeberler.reader.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import okhttp3.OkHttpClient
import okhttp3.Request

class ArticleRepository(
    private val dao: ArticleDao,
    private val http: OkHttpClient
) {

    fun observeAll(): Flow<List<Article>> = dao.observeAll()
    fun observeByCategory(c: String): Flow<List<Article>> = dao.observeByCategory(c)
    fun observeBookmarks(): Flow<List<Article>> = dao.observeBookmarks()
    fun observeCategories(): Flow<List<String>> = dao.observeCategories()
    fun unreadCount(): Flow<Int> = dao.unreadCount()
    fun search(q: String): Flow<List<Article>> = dao.search(q)
    suspend fun getById(id: Long): Article? = dao.getById(id)
    suspend fun markRead(id: Long) = dao.markRead(id)
    suspend fun toggleBookmark(id: Long, flag: Boolean) = dao.setBookmark(id, flag)

    /** Fetches the RSS feed, parses, de-duplicates by link, stores new
     *  items and prunes old ones. Returns the newly inserted articles. */
    suspend fun refresh(): Result<List<Article>> = withContext(Dispatchers.IO) {
        // Any exception thrown inside, including the error calls for a non-2xx status or missing
        // body, becomes a failed Result instead of propagating.
        runCatching {
            // The xeberler.feed.url system property, when set, overrides FEED_URL.
            val req = Request.Builder()
                .url(System.getProperty("xeberler.feed.url") ?: FEED_URL)
                .header("User-Agent", "XeberlerReader/1.0 (Android)")
                .header("Accept", "application/rss+xml, application/xml, text/xml")
                .build()
            http.newCall(req).execute().use { response ->
                if (!response.isSuccessful) error("HTTP ${response.code}")
                val body = response.body ?: error("Empty body")
                val parsed = body.byteStream().use { RssParser.parse(it) }

                // Drop already-seen links
                val existing = dao.allLinks().toHashSet()
                val fresh = parsed.filter { it.link !in existing }
                if (fresh.isNotEmpty()) dao.insertAll(fresh)

                // Trim DB
                dao.prune(System.currentTimeMillis() - PRUNE_AGE_MS)
                // Pruning runs even when nothing new arrived, and the result holds only the
                // inserted articles, so an unchanged feed yields an empty list.
                fresh
            }
        }
    }

    companion object {
        const val FEED_URL = "https://feed.example/new/rss.php"
        /**
         * Thirty days is 2,592,000,000 ms, and the cutoff passed to prune is the current time
         * minus this.
         */
        private val PRUNE_AGE_MS = TimeUnit.DAYS.toMillis(30)
    }
}

/*
 * Room queries over articles: observe methods return Flows that re-emit when the table changes,
 * while suspend methods read, insert, flag and prune rows once.
 */
package az.xeberler.reader.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ArticleDao {

    @Query("SELECT * FROM articles ORDER BY publishedAt DESC")
    fun observeAll(): Flow<List<Article>>

    @Query("SELECT * FROM articles WHERE isBookmarked = 1 ORDER BY publishedAt DESC")
    fun observeBookmarks(): Flow<List<Article>>

    @Query("SELECT * FROM articles WHERE category = :cat ORDER BY publishedAt DESC")
    fun observeByCategory(cat: String): Flow<List<Article>>

    /**
     * The parameter is the LIKE pattern itself, so callers add wildcards, e.g. %neft% matches
     * anywhere; at most the 200 newest rows are returned.
     */
    @Query("""
        SELECT * FROM articles
        WHERE title LIKE :q OR description LIKE :q
        ORDER BY publishedAt DESC
        LIMIT 200
    """)
    fun search(q: String): Flow<List<Article>>

    @Query("SELECT COUNT(*) FROM articles WHERE isRead = 0")
    fun unreadCount(): Flow<Int>

    @Query("SELECT DISTINCT category FROM articles WHERE category IS NOT NULL AND category != '' ORDER BY category")
    fun observeCategories(): Flow<List<String>>

    /**
     * A row whose link already exists is skipped, and its slot in the returned id list is -1.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAll(items: List<Article>): List<Long>

    @Query("SELECT link FROM articles")
    suspend fun allLinks(): List<String>

    @Query("SELECT * FROM articles WHERE id = :id")
    suspend fun getById(id: Long): Article?

    @Query("SELECT * FROM articles WHERE link = :link LIMIT 1")
    suspend fun getByLink(link: String): Article?

    @Query("UPDATE articles SET isRead = 1 WHERE id = :id")
    suspend fun markRead(id: Long)

    @Query("UPDATE articles SET isBookmarked = :flag WHERE id = :id")
    suspend fun setBookmark(id: Long, flag: Boolean)

    /** Keep the most recent 1000 articles, plus anything bookmarked. */
    @Query("""
        DELETE FROM articles
        WHERE isBookmarked = 0
          AND id NOT IN (SELECT id FROM articles ORDER BY publishedAt DESC LIMIT 1000)
          AND fetchedAt < :cutoff
    """)
    /**
     * A row is deleted only if it is unbookmarked, outside the 1000 newest by publishedAt and
     * fetched before cutoff, so older rows fetched recently stay.
     */
    suspend fun prune(cutoff: Long)
}

/*
 * Room entity for one feed item, kept in the articles table with per-row read and bookmark flags.
 */
package az.xeberler.reader.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique link index makes link the key that ignored duplicate inserts match on; the other
 * indexes back the DAO's filters and sorts.
 */
@Entity(
    tableName = "articles",
    indices = [
        Index(value = ["link"], unique = true),
        Index(value = ["publishedAt"]),
        Index(value = ["fetchedAt"]),
        Index(value = ["category"]),
        Index(value = ["isBookmarked"])
    ]
)
/**
 * pubDate is kept as the feed's text; lists order by publishedAt, the time parsed from it.
 */
data class Article(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val link: String,
    val description: String,
    val imageUrl: String?,
    val category: String?,
    val author: String?,
    val pubDate: String,
    val publishedAt: Long = RssParser.NO_DATE,
    val fetchedAt: Long = System.currentTimeMillis(),
    val isRead: Boolean = false,
    val isBookmarked: Boolean = false
)

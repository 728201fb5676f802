package az.xeberler.reader.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "articles",
    indices = [
        Index(value = ["link"], unique = true),
        Index(value = ["pubDate"]),
        Index(value = ["fetchedAt"]),
        Index(value = ["category"]),
        Index(value = ["isBookmarked"])
    ]
)
/**
 * pubDate is kept as text, so every ordering by it is a string comparison, not a date comparison.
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
    val fetchedAt: Long = System.currentTimeMillis(),
    val isRead: Boolean = false,
    val isBookmarked: Boolean = false
)

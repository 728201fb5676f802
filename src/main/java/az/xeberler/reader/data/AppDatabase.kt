/*
 * Room database at schema version 2 whose only table holds Article rows.
 */
package az.xeberler.reader.data

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [Article::class], version = 2, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun articleDao(): ArticleDao
}

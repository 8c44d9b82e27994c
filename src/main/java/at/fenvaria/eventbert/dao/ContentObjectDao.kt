/*
 * Room access to stored content pages: look up one page by id and upsert one page or a list. A
 * blocking helper runs the lookup on a new thread while the caller waits on a one-count latch.
 */
package at.fenvaria.eventbert.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import at.fenvaria.eventbert.data.ContentObject
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

@Dao
abstract class ContentObjectDao {
    /**
     * Null when no row has this contentId.
     */
    @Query("SELECT * FROM content WHERE contentId = :id")
    abstract fun getContentById(id: Long): ContentObject?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(contentObject: ContentObject)

    /**
     * Writes the whole list in one call; rows whose contentId already exists are replaced, the
     * others are added.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(contentObjects: List<ContentObject>)

    /**
     * Blocks until the query has run on a worker thread. Returns null when no content has this id.
     */
    fun getContentByIdAsync(id: Long): ContentObject? {
        var contentObject: ContentObject? = null
        // The latch holds the caller until the worker has stored its result in contentObject.
        CountDownLatch(1).apply {
            thread {
                try {
                    contentObject = getContentById(id)
                } finally {
                    // countDown sits in finally so the caller is released even if the query
                    // throws; contentObject then stays null.
                    countDown()
                }
            }
            await()
        }
        return contentObject
    }
}

/*
 * Room inserts for timeline postings, single or as a list, each replacing a row with the same key.
 * A blocking single insert writes on a new thread and waits on a latch.
 */
package at.fenvaria.eventbert.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import at.fenvaria.eventbert.data.timeline.TimelinePosting
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

@Dao
abstract class TimelinePostingDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(timelinePosting: TimelinePosting)

    /**
     * The list form writes every posting in one call.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(timelinePostings: List<TimelinePosting>)

    /**
     * Blocks until the posting has been written on a worker thread.
     */
    fun insertAsync(timelinePosting: TimelinePosting) {
        CountDownLatch(1).apply {
            thread {
                try {
                    insert(timelinePosting)
                } finally {
                    // finally releases the caller even if the insert throws; the caller then
                    // returns normally.
                    countDown()
                }
            }
            await()
        }
    }
}

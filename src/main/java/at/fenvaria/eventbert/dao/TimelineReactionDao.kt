/*
 * Room access to reactions on timeline postings: all reactions whose posting column matches an id,
 * and a list upsert. A blocking read runs the query on a worker thread behind a latch.
 */
package at.fenvaria.eventbert.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import at.fenvaria.eventbert.data.timeline.TimelineReaction
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

@Dao
abstract class TimelineReactionDao {
    /**
     * A posting without reactions gives an empty list.
     */
    @Query("SELECT * FROM timeline_reaction WHERE posting = :postingId")
    abstract fun getReactionsForPosting(postingId: Long): List<TimelineReaction>

    /**
     * Reactions with an existing key are replaced, others are added.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(timelineReactions: List<TimelineReaction>)

    /**
     * Blocks until the query has run on a worker thread.
     */
    fun getReactionsForPostingAsync(postingId: Long): List<TimelineReaction> {
        // Stays empty unless the worker's query completes; a failed query also yields an empty
        // list.
        var reactions: List<TimelineReaction> = ArrayList()
        CountDownLatch(1).apply {
            thread {
                try {
                    reactions = getReactionsForPosting(postingId)
                } finally {
                    countDown()
                }
            }
            await()
        }
        return reactions
    }
}

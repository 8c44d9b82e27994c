/*
 * Room access for timelines: one timeline by id with its related rows read in a transaction, the
 * ids of all stored timelines, and upserts for headers and timeline-posting links. Three blocking
 * wrappers run a lookup or a link insert on a new thread and wait on a latch. The caller therefore
 * goes on only once the result is in or the link is written.
 */
package at.fenvaria.eventbert.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import at.fenvaria.eventbert.data.timeline.Timeline
import at.fenvaria.eventbert.data.timeline.TimelineHeader
import at.fenvaria.eventbert.data.timeline.TimelinePostingCrossReference
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

/**
 * Each *Async method blocks until its statement has run on a worker thread.
 */
@Dao
abstract class TimelineDao {
    @Transaction
    @Query("SELECT * FROM timeline_header WHERE timelineId = :timelineId")
    abstract fun getTimelineById(timelineId: Long): Timeline?

    /**
     * Timelines carry no deleted flag, so every stored timeline counts.
     */
    @Query("SELECT timelineId FROM timeline_header")
    abstract fun getNonDeletedTimelineIds(): List<Long>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(timelineHeader: TimelineHeader)

    /**
     * Writes only the link row; postings themselves are inserted through TimelinePostingDao.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(timelinePostingCrossReference: TimelinePostingCrossReference)

    fun getTimelineByIdAsync(timelineId: Long): Timeline? {
        // Stays null if no timeline matches or if the query throws on the worker.
        var timeline: Timeline? = null
        CountDownLatch(1).apply {
            thread {
                try {
                    timeline = getTimelineById(timelineId)
                } finally {
                    countDown()
                }
            }
            await()
        }
        return timeline
    }

    fun getNonDeletedTimelineIdsAsync(): List<Long> {
        // An empty table or a failed query both give an empty list.
        var timelineIds: List<Long> = ArrayList()
        CountDownLatch(1).apply {
            thread {
                try {
                    timelineIds = getNonDeletedTimelineIds()
                } finally {
                    countDown()
                }
            }
            await()
        }
        return timelineIds
    }

    fun insertTimelinePostingRelationAsync(timelinePostingCrossReference: TimelinePostingCrossReference) {
        CountDownLatch(1).apply {
            thread {
                try {
                    insert(timelinePostingCrossReference)
                } finally {
                    // finally opens the latch even if the insert throws, so the caller never waits
                    // forever.
                    countDown()
                }
            }
            await()
        }
    }
}

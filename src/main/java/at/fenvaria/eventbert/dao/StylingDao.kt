/*
 * Room access for the stored styling rows: read all, upsert one and clear the table, plus a
 * blocking read that runs the query on a worker thread and waits on a latch.
 */
package at.fenvaria.eventbert.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import at.fenvaria.eventbert.data.Styling
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

@Dao
abstract class StylingDao {
    @Query("SELECT * FROM styling")
    abstract fun getAllStylings(): List<Styling>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(styling: Styling)

    /**
     * insert alone only replaces a row with the same id, so rows with other ids stay until this
     * runs.
     */
    @Query("DELETE FROM styling")
    abstract fun deleteAll()

    /**
     * Blocks until the query has run on a worker thread. An empty table gives an empty list.
     */
    fun getAllStylingsAsync(): List<Styling> {
        // Remains empty if the query throws on the worker.
        var stylings: List<Styling> = ArrayList()
        CountDownLatch(1).apply {
            thread {
                try {
                    stylings = getAllStylings()
                } finally {
                    // finally releases the caller even when the query fails.
                    countDown()
                }
            }
            await()
        }
        return stylings
    }
}

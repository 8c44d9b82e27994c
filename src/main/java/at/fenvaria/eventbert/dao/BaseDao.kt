package at.fenvaria.eventbert.dao

import androidx.room.Insert
import androidx.room.OnConflictStrategy
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

/**
 * Inserts shared by the DAOs of single tables. A row with the same key is replaced.
 */
abstract class BaseDao<T> {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(obj: T)

    /**
     * Blocks until the row has been written on a worker thread.
     */
    fun insertAsync(obj: T) {
        CountDownLatch(1).apply {
            thread {
                try {
                    insert(obj)
                } finally {
                    countDown()
                }
            }
            await()
        }
    }
}

/*
 * Room access for stored notifications: read all, upsert one, delete one by id or delete all. Each
 * statement has a blocking wrapper that runs it on a new thread and waits on a one-count latch.
 * Because every wrapper waits, two wrapper calls from the same thread run their statements in call
 * order.
 */
package at.fenvaria.eventbert.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import at.fenvaria.eventbert.data.Notification
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

/**
 * Each *Async method blocks until its query has run on a worker thread.
 */
@Dao
abstract class NotificationDao {
    @Query("SELECT * FROM notification")
    abstract fun getAllNotifications(): MutableList<Notification>

    /**
     * An id of 0 stores a new row; an existing id replaces that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(notification: Notification)

    /**
     * Deleting an id with no row changes nothing.
     */
    @Query("DELETE FROM notification WHERE id = :id")
    abstract fun deleteNotificationById(id: Long)

    /**
     * Empties the table in one statement.
     */
    @Query("DELETE FROM notification")
    abstract fun deleteAllNotifications()

    fun getAllNotificationsAsync(): MutableList<Notification> {
        // This empty list is what the caller receives if the query throws on the worker.
        var notifications: MutableList<Notification> = ArrayList()
        CountDownLatch(1).apply {
            thread {
                try {
                    notifications = getAllNotifications()
                } finally {
                    // countDown in finally opens the latch even when the query fails; otherwise
                    // await would block the caller forever.
                    countDown()
                }
            }
            await()
        }
        return notifications
    }

    fun insertAsync(notification: Notification) {
        CountDownLatch(1).apply {
            thread {
                try {
                    // If the insert throws, the worker thread dies, the latch still opens and the
                    // caller returns normally.
                    insert(notification)
                } finally {
                    countDown()
                }
            }
            await()
        }
    }

    fun deleteNotificationByIdAsync(id: Long) {
        CountDownLatch(1).apply {
            thread {
                try {
                    // An unknown id deletes nothing, and the wrapper returns as usual.
                    deleteNotificationById(id)
                } finally {
                    countDown()
                }
            }
            await()
        }
    }

    fun deleteAllNotificationsAsync() {
        CountDownLatch(1).apply {
            thread {
                try {
                    deleteAllNotifications()
                } finally {
                    countDown()
                }
            }
            await()
        }
    }
}

/*
 * Reads and writes agenda items through Room. Headers, content rows and the cross-reference rows
 * that link items to content and rooms are inserted separately, and a row with the same key
 * replaces the stored one. The @Transaction queries load each header together with its related
 * rows in one transaction. getAgendaItemByIdAsync wraps the by-id query so that a caller waits for
 * a worker thread's result.
 */
package at.fenvaria.eventbert.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import at.fenvaria.eventbert.data.ContentObject
import at.fenvaria.eventbert.data.agendaitem.AgendaItem
import at.fenvaria.eventbert.data.agendaitem.AgendaItemContentCrossReference
import at.fenvaria.eventbert.data.agendaitem.AgendaItemHeader
import at.fenvaria.eventbert.data.agendaitem.AgendaItemRoomCrossReference
import java.util.Calendar
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.Flow

@Dao
abstract class AgendaItemDao {
    /**
     * A header with an existing key overwrites the stored header.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(agendaItemHeader: AgendaItemHeader)

    /**
     * Writes the header and the content rows, not the links between them.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(agendaItemHeader: AgendaItemHeader, content: List<ContentObject>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(agendaItemContentCrossReference: AgendaItemContentCrossReference)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(agendaItemRoomCrossReference: AgendaItemRoomCrossReference)

    /**
     * Removes only this item's content links; its room links and the content rows themselves stay
     * in place.
     */
    @Query("DELETE FROM AgendaItemContentCrossReference WHERE agendaItemId = :id")
    abstract fun deleteAgendaItemReferences(id: Long)

    /**
     * Includes items flagged as deleted.
     */
    @Transaction
    @Query("SELECT * FROM agendaitem_header")
    abstract fun getAllAgendaItems(): List<AgendaItem>

    @Transaction
    @Query("SELECT * FROM agendaitem_header WHERE deleted != 1")
    abstract fun getAllNonDeletedAgendaItems(): List<AgendaItem>

    /**
     * Emits again whenever agenda items, content or their links change.
     */
    @Transaction
    @Query("SELECT * FROM agendaitem_header WHERE deleted != 1")
    abstract fun getAllNonDeletedAgendaItemsAsFlow(): Flow<List<AgendaItem>>

    /**
     * Items that started before date and end after it.
     */
    @Transaction
    @Query("SELECT * FROM agendaitem_header WHERE deleted != 1 AND mStartTime < :date AND mEndTime > :date")
    abstract fun getAgendaItemsCurrentlyRunning(date: Calendar): List<AgendaItem>

    @Transaction
    @Query("SELECT * FROM agendaitem_header WHERE agendaItemId = :id")
    abstract fun getAgendaItemById(id: Long): AgendaItem

    /**
     * Blocks until the query has run on a worker thread. Throws NullPointerException when no item
     * has this id.
     */
    fun getAgendaItemByIdAsync(id: Long): AgendaItem {
        // Written by the worker thread; countDown before await makes that write visible here.
        var agendaItem: AgendaItem? = null
        CountDownLatch(1).apply {
            // Room refuses queries on the main thread by default, so the query runs on a new
            // thread while this thread waits.
            thread {
                try {
                    agendaItem = getAgendaItemById(id)
                } finally {
                    // This is in finally so that await returns even when the query throws. That
                    // exception stays on the worker thread, and agendaItem remains null.
                    countDown()
                }
            }
            await()
        }
        return agendaItem!!
    }
}

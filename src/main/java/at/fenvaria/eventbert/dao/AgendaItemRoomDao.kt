/*
 * Wraps Room reads and writes for rooms, their beacon regions and agenda-item links. Each wrapper
 * runs one generated method on a new thread while the calling thread blocks on a one-count latch.
 * The caller continues only after the worker counts down, and that count-down also makes the
 * worker's results visible to the caller. Because the count-down sits in finally, a failing query
 * still releases the caller. The exception stays on the worker thread, and the caller sees an
 * empty list, a null value or no write.
 */
package at.fenvaria.eventbert.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import at.fenvaria.eventbert.data.agendaitem.AgendaItemRoom
import at.fenvaria.eventbert.data.agendaitem.AgendaItemRoomBeaconRegionCrossReference
import at.fenvaria.eventbert.data.agendaitem.AgendaItemRoomHeader
import at.fenvaria.eventbert.data.agendaitem.RoomBeaconRegion
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

@Dao
abstract class AgendaItemRoomDao {

    @Query("SELECT roomId FROM AgendaItemRoomCrossReference WHERE agendaItemId = :agendaItemId")
    abstract fun getRoomIdsForAgendaItem(agendaItemId: Long): List<Long>

    /**
     * Returns the ids in query order. When the agenda item has no linked rooms, or the query
     * throws, the list comes back empty.
     */
    fun getRoomIdsForAgendaItemAsync(agendaItemId: Long): List<Long> {
        val countDownLatch = CountDownLatch(1)
        val list = mutableListOf<Long>()
        thread {
            try {
                list.apply {  addAll(getRoomIdsForAgendaItem(agendaItemId)) }
            } finally {
                countDownLatch.countDown()
            }
        }
        countDownLatch.await()
        return list
    }

    @Transaction
    @Query("SELECT * FROM room_header")
    abstract fun getAllRooms(): List<AgendaItemRoom>

    /**
     * await throws InterruptedException if the caller is interrupted while waiting. The worker
     * thread keeps running and may still fill the list afterwards.
     */
    @Throws(InterruptedException::class)
    fun getAllRoomsAsync(): List<AgendaItemRoom> {
        val countDownLatch = CountDownLatch(1)
        val list = mutableListOf<AgendaItemRoom>()
        thread {
            try {
                list.apply { addAll(getAllRooms()) }
            } finally {
                countDownLatch.countDown()
            }
        }
        countDownLatch.await()
        return list
    }

    @Transaction
    @Query("SELECT * FROM room_header WHERE deleted = 0")
    abstract fun getAllNonDeletedRooms(): List<AgendaItemRoom>

    /**
     * Only headers whose deleted column equals 0 are loaded. Any other value hides the room from
     * this list but not from getAllRoomsAsync.
     */
    fun getAllNonDeletedRoomsAsync(): List<AgendaItemRoom> {
        val countDownLatch = CountDownLatch(1)
        val list = mutableListOf<AgendaItemRoom>()
        thread {
            try {
                list.apply { addAll(getAllNonDeletedRooms()) }
            } finally {
                countDownLatch.countDown()
            }
        }
        countDownLatch.await()
        return list
    }

    @Transaction
    @Query("SELECT * FROM room_header WHERE roomId = :id")
    abstract fun getRoomById(id: Long): AgendaItemRoom

    fun getRoomByIdAsync(id: Long): AgendaItemRoom {
        val countDownLatch = CountDownLatch(1)
        var room: AgendaItemRoom? = null
        thread {
            try {
                room = getRoomById(id)
            } finally {
                countDownLatch.countDown()
            }
        }
        countDownLatch.await()
        // The latch opens only after the worker is done, so the assertion sees the worker's value;
        // it stays null when the query threw.
        return room!!
    }

    /**
     * REPLACE makes SQLite remove a row whose key already exists before inserting, so re-inserting
     * a header with the same key overwrites it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(agendaItemRoomHeader: AgendaItemRoomHeader)
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(agendaItemRoomHeader: AgendaItemRoomHeader, beacons: List<RoomBeaconRegion>)
    /**
     * A null beacon list skips the whole write, including the header. An empty list still writes
     * the header with no beacons.
     */
    fun insertAsync(agendaItemRoomHeader: AgendaItemRoomHeader, beacons: List<RoomBeaconRegion>?) {
        val countDownLatch = CountDownLatch(1)
        thread {
            try {
                beacons?.let { insert(agendaItemRoomHeader, it) }
            } finally {
                countDownLatch.countDown()
            }
        }
        countDownLatch.await()
    }

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(agendaItemRoomBeaconRegionCrossReference: AgendaItemRoomBeaconRegionCrossReference)

    /**
     * Blocks until the link row is written or the insert fails. A failure ends only the worker
     * thread, and the caller returns normally.
     */
    fun insertAgendaItemRoomBeaconCrossReference(agendaItemRoomBeaconRegionCrossReference: AgendaItemRoomBeaconRegionCrossReference) {
        val countDownLatch = CountDownLatch(1)
        thread {
            try {
                insert(agendaItemRoomBeaconRegionCrossReference)
            } finally {
                countDownLatch.countDown()
            }
        }
        countDownLatch.await()
    }

}

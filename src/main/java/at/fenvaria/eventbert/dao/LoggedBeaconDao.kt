/*
 * Tracks logged beacons with a synced flag. Unsynced rows are read, then marked as synced one id
 * at a time, and synced rows can then be purged. The list read and markBeaconsAsSynced block the
 * caller until their worker thread ends, while both delete helpers start a thread and return at
 * once.
 */
package at.fenvaria.eventbert.dao

import androidx.room.Dao
import androidx.room.Query
import at.fenvaria.eventbert.data.beacon.LoggedBeacon
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

@Dao
abstract class LoggedBeaconDao : BaseDao<LoggedBeacon>() {

    // Synchronous query for non-synced beacons (needed internally)
    @Query("SELECT * FROM logged_beacon WHERE synced = 0")
    abstract fun getAllNonSyncedLoggedBeacons(): List<LoggedBeacon>

    // Synchronous query for all logged beacons
    @Query("SELECT * FROM logged_beacon")
    abstract fun getAllLoggedBeacons(): List<LoggedBeacon>

    @Query("DELETE FROM logged_beacon")
    abstract fun deleteAll()

    @Query("DELETE FROM logged_beacon WHERE synced = 1")
    abstract fun deleteAllSyncedEntries()

    /**
     * Setting synced to 1 drops the row from getAllNonSyncedLoggedBeacons and lets
     * deleteAllSyncedEntries remove it.
     */
    @Query("UPDATE logged_beacon SET synced = 1 WHERE loggedBeaconId = :id")
    abstract fun updateSyncedStatus(id: Long)

    // Asynchronous methods
    fun getAllNonSyncedLoggedBeaconsAsync(): List<LoggedBeacon> {
        var loggedBeacons: List<LoggedBeacon> = ArrayList()
        CountDownLatch(1).apply {
            thread {
                try {
                    loggedBeacons = getAllNonSyncedLoggedBeacons()
                } finally {
                    countDown()
                }
            }
            await()
        }
        return loggedBeacons
    }

    /**
     * Returns before the rows are gone, so a read straight after may still see them.
     */
    fun deleteAllAsync() {
        thread {
            deleteAll()
        }
    }

    fun deleteAllSyncedEntriesAsync() {
        thread {
            deleteAllSyncedEntries()
        }
    }

    /**
     * Issues one update per beacon, and an empty list updates nothing. A null id throws on the
     * worker thread and leaves later beacons unmarked, but the finally still releases the latch.
     */
    fun markBeaconsAsSynced(beacons: ArrayList<LoggedBeacon>) {
        CountDownLatch(1).apply {
            thread {
                try {
                    beacons.forEach { beacon ->
                        updateSyncedStatus(beacon.id!!)
                    }
                } finally {
                    countDown()
                }
            }
            await()
        }
    }

}

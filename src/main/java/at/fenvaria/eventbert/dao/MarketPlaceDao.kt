/*
 * Room access for market places: one market place by id with its related rows read in a
 * transaction, the ids of all market places, and upserts for headers, postings and posting links.
 * The id list also has a blocking variant that queries on a new thread and joins it.
 */
package at.fenvaria.eventbert.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import at.fenvaria.eventbert.data.marketplace.MarketPlace
import at.fenvaria.eventbert.data.marketplace.MarketPlaceHeader
import at.fenvaria.eventbert.data.marketplace.MarketPlacePosting
import at.fenvaria.eventbert.data.marketplace.MarketPlacePostingCrossReference
import kotlin.concurrent.thread

@Dao
abstract class MarketPlaceDao {
    /**
     * Null when no header has this marketPlaceId.
     */
    @Transaction
    @Query("SELECT * FROM marketplace_header WHERE marketPlaceId = :id")
    abstract fun getMarketPlaceById(id: Long): MarketPlace?

    @Query("SELECT marketPlaceId FROM marketplace_header")
    abstract fun getAllMarketPlaceIds(): List<Long>

    /**
     * The ids of all stored market places, queried on a worker thread while the caller waits.
     */
    fun getAllMarketPlaceIdsAsync(): ArrayList<Long> {
        val ids = ArrayList<Long>()
        // join() holds the caller until the worker ends, so ids is filled when returned; if the
        // query throws, the thread dies and an empty list comes back.
        thread { ids.addAll(getAllMarketPlaceIds()) }.join()
        return ids
    }

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(marketPlaceHeader: MarketPlaceHeader)

    /**
     * The list is written in one call; postings whose key already exists are replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(marketPlacePostings: List<MarketPlacePosting>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(marketPlacePostingCrossReference: MarketPlacePostingCrossReference)
}

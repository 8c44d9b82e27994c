/*
 * Keeps favorites in two Room tables, favorite_header and favorite_cross_reference, each matched
 * by an agendaItemId and contentId pair. The abstract members are Room queries. The concrete
 * wrappers run one or two of those queries on a new thread and block the caller on a
 * CountDownLatch until that thread ends, so results come back synchronously. Deleting a favorite,
 * whether by header or by ids, removes rows from both tables, header first.
 */
package at.fenvaria.eventbert.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import at.fenvaria.eventbert.data.agendaitem.Favorite
import at.fenvaria.eventbert.data.agendaitem.FavoriteCrossReference
import at.fenvaria.eventbert.data.agendaitem.FavoriteHeader
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.Flow

/**
 * Room generates the bodies of the abstract members; the concrete helpers only call those on a
 * worker thread.
 */
@Dao
abstract class FavoriteDao {
    /**
     * REPLACE overwrites an existing row with the same key instead of failing; the returned Long
     * is the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(type: FavoriteCrossReference): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(favoriteHeader: FavoriteHeader)

    /**
     * Blocks until the insert has finished; the finally releases the latch even if the insert
     * throws, so await does not hang on a failed write.
     */
    fun insertFavoriteReference(favoriteCrossReference: FavoriteCrossReference){
        CountDownLatch(1).apply {
            thread{
                try {
                    insert(favoriteCrossReference);
                } finally {
                    countDown();
                }
            }
            await()
        }
    }

    fun insertFavoriteAsync(favoriteHeader: FavoriteHeader){
        CountDownLatch(1).apply {
            thread{
                try {
                    insert(favoriteHeader);
                } finally {
                    countDown();
                }
            }
            await()
        }
    }

    /**
     * Starts from an empty list, so if getFavorites throws on the worker thread the caller gets
     * that empty list. The worker's write to favorites is visible here because countDown
     * happens-before the return from await.
     */
    fun getFavoritesAsync(): ArrayList<Favorite>{
        var favorites = ArrayList<Favorite>()

        CountDownLatch(1).apply {
            thread{
                try {
                    favorites = ArrayList(getFavorites())
                } finally {
                    countDown();
                }
            }
            await()
        }

        return favorites
    }

    /**
     * Returns null both when no header matches the two ids and when the query throws on the worker
     * thread.
     */
    fun getFavoriteByIdsAsync(agendaItemId: Long, contentId: Long): Favorite?{
        var fav: Favorite? = null

        CountDownLatch(1).apply {
            thread{
                try {
                    fav = getFavoriteByIds(agendaItemId , contentId)
                } finally {
                    countDown();
                }
            }
            await()
        }
        return fav
    }

    @Transaction
    @Query(
        "SELECT * FROM favorite_header"
    )
    abstract fun getFavorites(): List<Favorite>

    /**
     * Room emits the list again each time the queried tables change.
     */
    @ExperimentalCoroutinesApi
    @FlowPreview
    @Transaction
    @Query(
        "SELECT * FROM favorite_header"
    )
    abstract fun getFavoritesFlow(): Flow<List<Favorite>>

    @Transaction
    @Query(
        "SELECT * FROM favorite_header WHERE agendaItemId = :agendaItemId AND contentId = :contentId"
    )
    abstract fun getFavoriteByIds(agendaItemId: Long, contentId: Long): Favorite?

    @Transaction
    @Query("DELETE FROM favorite_header")
    abstract fun deleteAllFavorites()

    @Transaction
    @Query("DELETE FROM favorite_cross_reference")
    abstract fun deleteAllFavoriteReferences()

    @Delete
    abstract fun delete(fav: FavoriteHeader)

    @Transaction
    @Query("DELETE FROM favorite_header WHERE id = :id")
    abstract fun deleteFavoriteById(id: Long)

    @Transaction
    @Query("DELETE FROM favorite_cross_reference WHERE agendaItemId = :agendaItemId AND contentId = :contentId")
    abstract fun deleteFavoriteCrossReference(agendaItemId: Long, contentId: Long)

    @Transaction
    @Query("DELETE FROM favorite_header WHERE agendaItemId = :agendaItemId AND contentId = :contentId")
    abstract fun deleteFavoriteByIds(agendaItemId: Long, contentId: Long)

    /**
     * Clears both tables as two separate statements, headers first; each runs in its own
     * transaction, not in one shared one.
     */
    fun deleteAllFavoritesAsync(){
        CountDownLatch(1).apply {
            thread{
                try {
                    deleteAllFavorites();
                    deleteAllFavoriteReferences();
                } finally {
                    countDown();
                }
            }
            await()
        }
    }

    fun deleteFavoriteAsync(favorite: Favorite) {
        CountDownLatch(1).apply {
            thread{
                try {
                    // favoriteHeader must be non-null; its ids name the reference row. The header row
                    // is removed before the reference row, so no favorite is listed without its
                    // agenda item.
                    delete(favorite.favoriteHeader!!);
                    deleteFavoriteCrossReference(favorite.favoriteHeader!!.agendaItemId, favorite.favoriteHeader!!.contentId);
                } finally {
                    countDown();
                }
            }
            await()
        }
    }

    /**
     * Same steps as deleteFavoriteAsync, but keyed by ids, so no header object is needed; if no
     * header matches, the first delete removes nothing and the reference row is still removed.
     */
    @Throws(InterruptedException::class)
    fun deleteFavoriteAsyncByIds(agendaItemId: Long, contentId: Long) {
        CountDownLatch(1).apply {
            thread{
                try {
                    deleteFavoriteByIds(agendaItemId = agendaItemId, contentId = contentId);
                    deleteFavoriteCrossReference(agendaItemId = agendaItemId, contentId = contentId);
                } finally {
                    countDown();
                }
            }
            await()
        }
    }
}

/*
 * Room access for content collections: reads every collection header with its linked quiz, and
 * upserts headers and collection-quiz link rows in separate calls.
 */
package at.fenvaria.eventbert.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import at.fenvaria.eventbert.data.Collection
import at.fenvaria.eventbert.data.collection.CollectionHeader
import at.fenvaria.eventbert.data.collection.CollectionQuizCrossReference

@Dao
abstract class CollectionDao {
    @Transaction
    @Query("SELECT * FROM collection_header")
    abstract fun getAllCollections(): List<Collection>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(collectionHeader: CollectionHeader)

    /**
     * A link row with the same key as a stored one replaces it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(collectionQuizCrossReference: CollectionQuizCrossReference)
}

/*
 * Room access for map view items: loads every map view item header with the related rows
 * MapViewItem declares, in one transaction, and upserts headers and header-content link rows one
 * at a time.
 */
package at.fenvaria.eventbert.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import at.fenvaria.eventbert.data.mapviewitem.MapViewItem
import at.fenvaria.eventbert.data.mapviewitem.MapViewItemContentCrossReference
import at.fenvaria.eventbert.data.mapviewitem.MapViewItemHeader

@Dao
abstract class MapViewItemDao {
    @Transaction
    @Query("SELECT * FROM mapviewitem_header")
    abstract fun getAllMapViewItems(): List<MapViewItem>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(mapViewItemHeader: MapViewItemHeader)

    /**
     * A link row with an existing key replaces it; new pairs are added.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(mapViewItemContentCrossReference: MapViewItemContentCrossReference)
}

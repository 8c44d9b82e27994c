/*
 * Junction through which MenuItem loads its collections by collectionId; the key stores each pair
 * once.
 */
package at.fenvaria.eventbert.data.menuitem

import androidx.room.Entity
import androidx.room.Index

@Entity(
    primaryKeys = ["menuItemId", "collectionId"],
    indices = [Index(value = ["collectionId", "menuItemId"], name = "menuItemCollectionCrossRefIndex")]
)
data class MenuItemCollectionCrossReference(
    val menuItemId: Long,
    val collectionId: Long
)

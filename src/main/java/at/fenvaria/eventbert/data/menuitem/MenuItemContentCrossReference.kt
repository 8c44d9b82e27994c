/*
 * Junction through which MenuItem loads its content; each row pairs a menu item with a content
 * object, and foreign keys check both.
 */
package at.fenvaria.eventbert.data.menuitem

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import at.fenvaria.eventbert.data.ContentObject

/**
 * The reversed index serves lookups that start from contentId.
 */
@Entity(
    primaryKeys = ["menuItemId", "contentId"],
    foreignKeys = [
        ForeignKey(entity = MenuItemHeader::class, parentColumns = ["menuItemId"], childColumns = ["menuItemId"]),
        ForeignKey(entity = ContentObject::class, parentColumns = ["contentId"], childColumns = ["contentId"])
    ],
    indices = [Index(value = ["contentId", "menuItemId"], name = "menuItemContentCrossRefIndex")]
)
data class MenuItemContentCrossReference(
    val menuItemId: Long,
    val contentId: Long
)

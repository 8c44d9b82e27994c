/*
 * Holds the blog ids of each menu item; MenuItem reads them into its blog list by projecting
 * blogId.
 */
package at.fenvaria.eventbert.data.menuitem

import androidx.room.Entity
import androidx.room.Index

@Entity(
    primaryKeys = ["menuItemId", "blogId"],
    indices = [Index(value = ["blogId", "menuItemId"], name = "menuItemBlogCrossRefIndex")]
)
data class MenuItemBlogCrossReference(
    val menuItemId: Long,
    val blogId: Long
)

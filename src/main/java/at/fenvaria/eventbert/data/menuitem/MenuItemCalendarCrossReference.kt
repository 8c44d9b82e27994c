/*
 * Holds the calendar ids of each menu item; MenuItem projects the calendarId column into its
 * calendar list.
 */
package at.fenvaria.eventbert.data.menuitem

import androidx.room.Entity
import androidx.room.Index

@Entity(
    primaryKeys = ["menuItemId", "calendarId"],
    indices = [Index(value = ["calendarId", "menuItemId"], name = "menuItemCalendarCrossRefIndex")]
)
data class MenuItemCalendarCrossReference(
    val menuItemId: Long,
    val calendarId: Long
)

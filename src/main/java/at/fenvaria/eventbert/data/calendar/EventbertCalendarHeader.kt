/*
 * Room entity for a calendar header keyed by an id supplied from outside. seqnbr defaults to -1
 * and deleted to false.
 */
package at.fenvaria.eventbert.data.calendar

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "eventbertcalendar_header")
data class EventbertCalendarHeader (
        @PrimaryKey @ColumnInfo(name = "calendarId") var id: Long,
        var title: String,
        var headerImg: String?,
        var icon: String?,
        var seqnbr: Int = -1,
        var deleted: Boolean = false
)

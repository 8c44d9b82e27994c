package at.fenvaria.eventbert.data.calendar

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * startDate and endDate are ISO 8601 without millis, for example "2022-08-22T09:53:42+0200".
 */
@Entity(tableName = "calendarevent_header")
data class CalendarEventHeader(
    @PrimaryKey @ColumnInfo(name = "calendarEventId") var id: Long,
    var title: String,
    var startDate: String?,
    var endDate: String?,
    var allDay: Boolean,
    var deleted: Boolean
)

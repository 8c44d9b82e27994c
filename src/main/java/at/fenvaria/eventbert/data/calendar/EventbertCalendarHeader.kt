package at.fenvaria.eventbert.data.calendar

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class EventbertCalendarHeader (
        @PrimaryKey var id: Long,
        var title: String,
        var headerImg: String?,
        var icon: String?,
        var seqnbr: Int = -1,
        var deleted: Boolean = false
)

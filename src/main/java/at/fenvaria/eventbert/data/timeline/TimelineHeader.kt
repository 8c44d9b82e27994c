/*
 * A timeline's own row; Timeline embeds it and gathers its postings through
 * TimelinePostingCrossReference.
 */
package at.fenvaria.eventbert.data.timeline

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "timeline_header")
data class TimelineHeader(
    @PrimaryKey @ColumnInfo(name = "timelineId") var id: Long,
    var title: String?,
    var created_at: String?,
    var updated_at: String?
)

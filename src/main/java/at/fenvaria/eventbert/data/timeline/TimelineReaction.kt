package at.fenvaria.eventbert.data.timeline

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A reaction of type by user author to the posting with id posting.
 */
@Entity(tableName = "timeline_reaction")
data class TimelineReaction(
    @PrimaryKey @ColumnInfo(name = "timelineReactionId") var id: Long,
    var posting: Long,
    var author: Long,
    var type: String?,
    var deleted: Boolean,
    var created_at: String?,
    var updated_at: String?
)

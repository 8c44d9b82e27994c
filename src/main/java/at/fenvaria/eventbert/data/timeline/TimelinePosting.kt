package at.fenvaria.eventbert.data.timeline

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

/**
 * A posting of a timeline; parent is the posting it answers, if any. Reactions are not stored
 * with the posting; DatabaseHandler fills them in.
 */
@Entity(tableName = "timeline_posting")
data class TimelinePosting(
    @PrimaryKey @ColumnInfo(name = "timelinePostingId") var id: Long,
    var text: String?,
    var parent: Long?,
    var image: String?,
    var deleted: Boolean,
    var created_at: String?,
    var updated_at: String?,
    @Embedded var author: Author
) {
    @Ignore
    var reactions: List<TimelineReaction>? = null
}

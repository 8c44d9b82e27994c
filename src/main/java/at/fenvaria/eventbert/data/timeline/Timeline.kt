package at.fenvaria.eventbert.data.timeline

import androidx.room.Embedded
import androidx.room.Junction
import androidx.room.Relation

/**
 * A timeline with its postings.
 */
data class Timeline(
    @Embedded var timelineHeader: TimelineHeader,
    @Relation(
        parentColumn = "timelineId",
        entityColumn = "timelinePostingId",
        associateBy = Junction(TimelinePostingCrossReference::class)
    )
    var postings: List<TimelinePosting>?
)

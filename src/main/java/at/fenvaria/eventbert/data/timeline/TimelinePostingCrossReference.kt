/*
 * Junction through which Timeline loads its postings; each row pairs a timeline with one posting,
 * and foreign keys tie both to existing rows.
 */
package at.fenvaria.eventbert.data.timeline

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * The reversed index serves lookups by posting id.
 */
@Entity(
    primaryKeys = ["timelineId", "timelinePostingId"],
    foreignKeys = [
        ForeignKey(entity = TimelineHeader::class, parentColumns = ["timelineId"], childColumns = ["timelineId"]),
        ForeignKey(entity = TimelinePosting::class, parentColumns = ["timelinePostingId"], childColumns = ["timelinePostingId"])
    ],
    indices = [Index(value = ["timelinePostingId", "timelineId"], name = "timelinePostingCrossRefIndex")]
)
data class TimelinePostingCrossReference(
    val timelineId: Long,
    val timelinePostingId: Long
)

package at.fenvaria.eventbert.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat

/**
 * A page of content. publishDate and unpublishDate are ISO 8601 without millis, for example
 * "2022-08-22T09:53:42+0200".
 */
@Entity(tableName = "content")
data class ContentObject(
    @PrimaryKey @ColumnInfo(name = "contentId") var id: Long,
    var title: String,
    var contentUrl: String,
    var markdown: String?,
    var publishDate: String?,
    var unpublishDate: String?,
    var category: String,
    var type: String?,
    var headerImg: String?,
    var deleted: Boolean
) : Comparable<ContentObject> {

    /**
     * True from publishDate on (or always, without one) until unpublishDate (or forever, without
     * one).
     */
    val isContentPublished: Boolean
        get() {
            val now = DateTime.now()
            val formatter = ISODateTimeFormat.dateTimeNoMillis()
            if (publishDate != null && formatter.parseDateTime(publishDate).isAfter(now)) return false
            if (unpublishDate != null && !formatter.parseDateTime(unpublishDate).isAfter(now)) return false
            return true
        }

    /**
     * Orders by publish instant; content without a publish date sorts first.
     */
    override fun compareTo(other: ContentObject): Int {
        val formatter = ISODateTimeFormat.dateTimeNoMillis()
        val thisDate = publishDate?.let { formatter.parseDateTime(it) }
        val otherDate = other.publishDate?.let { formatter.parseDateTime(it) }
        if (thisDate == null) return if (otherDate == null) 0 else -1
        if (otherDate == null) return 1
        return thisDate.compareTo(otherDate)
    }
}

/*
 * Stores an agenda item's header as a Room row in agendaitem_header, keyed by agendaItemId, and
 * extends WeekViewEvent so the same object can be shown in a week view. The type's fields are
 * flattened into the row's columns. The three time checks compare the current clock with the
 * stored start and end.
 */
package at.fenvaria.eventbert.data.agendaitem

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.Ignore
import at.fenvaria.eventbert.weekview.WeekViewEvent
import java.util.Calendar
import java.util.Date

@Entity(tableName = "agendaitem_header", primaryKeys = ["agendaItemId"])
class AgendaItemHeader(
    id: Long,
    mName: String,
    mLocation: String,
    mStartTime: Calendar,
    mEndTime: Calendar,
    mColor: Int,
    @Embedded var type: AgendaItemType,
    var headerImg: String?,
    var deleted: Boolean,
    seqnbr: Long
) : WeekViewEvent(id, mName, mLocation, mStartTime, mEndTime, seqnbr) {
    /**
     * The color is handed to the superclass through setColor because the WeekViewEvent constructor
     * called here takes no color.
     */
    init {
        setColor(mColor)
    }

    /**
     * Room ignores this constructor and builds rows through the primary one; this one assembles
     * the embedded type from loose values and gives the type the same color as the item.
     */
    @Ignore
    constructor(
        id: Long,
        mName: String,
        mLocation: String,
        mStartTime: Calendar,
        mEndTime: Calendar,
        typeId: Long,
        title: String,
        mColor: Int,
        viewtype: String?,
        headerImg: String?,
        deleted: Boolean,
        seqnbr: Long
    ) : this(
        id, mName, mLocation, mStartTime,
        mEndTime, mColor, AgendaItemType(typeId, title, mColor, viewtype), headerImg, deleted, seqnbr
    )

    override fun equals(other: Any?): Boolean {
        // Comparing with anything that is not an AgendaItemHeader, including null, throws instead
        // of returning false.
        if (other !is AgendaItemHeader) throw Exception("Comparing unsupported types")
        // Only name, type, location and the start and end instants are compared, so id, color,
        // header image, deleted flag and sequence number do not affect equality.
        return this.getName() == other.getName() && this.type == other.type &&
                this.getLocation() == other.getLocation() &&
                this.getStartTime().timeInMillis == other.getStartTime().timeInMillis &&
                this.getEndTime().timeInMillis == other.getEndTime().timeInMillis
    }

    fun checkIfNow(): Boolean {
        val startTime = getStartTime()?.timeInMillis
        val endTime = getEndTime()?.timeInMillis
        val now: Long = Date().getTime()
        // A missing start or end time makes each of the three checks return false.
        return if (startTime != null && endTime != null) {
            // Both bounds are exclusive, so at exactly the start or end instant this returns
            // false.
            now > startTime && now < endTime
        } else {
            false
        }
    }

    fun checkIfInPast(): Boolean {
        val startTime = getStartTime()?.timeInMillis
        val endTime = getEndTime()?.timeInMillis
        val now: Long = Date().getTime()
        return if (startTime != null && endTime != null) {
            // When now equals endTime exactly, none of the three checks returns true.
            now > endTime
        } else {
            false
        }
    }

    fun checkIfInFuture(): Boolean {
        val startTime = getStartTime()?.timeInMillis
        val endTime = getEndTime()?.timeInMillis
        val now: Long = Date().getTime()
        return if (startTime != null && endTime != null) {
            now < startTime
        } else {
            false
        }
    }
}

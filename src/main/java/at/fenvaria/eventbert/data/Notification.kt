/*
 * Room entity for stored notifications that also renders itself as a list row. The adapter asks
 * getViewType for the row kind and getView for a filled cell, and compareTo orders notifications
 * by date.
 */
package at.fenvaria.eventbert.data

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.room.Entity
import androidx.room.PrimaryKey
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.util.notification.NotificationItemRecyclerAdapter
import at.fenvaria.eventbert.util.notification.NotificationListViewItem
import at.fenvaria.eventbert.util.notification.NotificationType
import java.text.SimpleDateFormat
import java.util.Date

/**
 * With autoGenerate, an id of 0 lets Room assign one on insert.
 */
@Entity(tableName = "notification")
class Notification (
    @PrimaryKey(autoGenerate = true) var id: Long,
    date: Date,
    var title: String?,
    var description: String?,
    var icon: String?,
    var buttonLink: String?,
    var image: String?,
    var type: NotificationType
) : Comparable<Notification>, NotificationListViewItem {

    var date: Date? = date

    var isRead = false

    override fun compareTo(other: Notification): Int {
        return date?.compareTo(other.date)!!
    }

    /**
     * Returns the LIST_ITEM ordinal, so the adapter treats every notification as the same row
     * kind.
     */
    override fun getViewType(): Int {
        return NotificationItemRecyclerAdapter.RowType.LIST_ITEM.ordinal
    }

    /**
     * Reuses convertView when one is given and inflates the cell layout otherwise.
     */
    override fun getView(inflater: LayoutInflater, convertView: View?): View? {
        var cell = convertView
        if (cell == null) {
            cell = inflater.inflate(R.layout.notification_item_cell, null)
        }

        val time = cell?.findViewById<TextView>(R.id.notification_cell_time)
        val title = cell?.findViewById<TextView>(R.id.notification_cell_title)
        val description = cell?.findViewById<TextView>(R.id.notification_cell_description)
        val icon = cell?.findViewById<ImageView>(R.id.notification_cell_icon)

        // Shows only hour and minute on a 24-hour clock, for example 14:05.
        val outputFormat = SimpleDateFormat("HH:mm")
        time?.text = outputFormat.format(this.date!!)
        title?.text = this.title
        description?.text = this.description
        // Only visibility depends on the icon string; a null or empty one hides the view.
        if (this.icon == null || this.icon!!.isEmpty()) {
            icon?.visibility = View.GONE
        } else {
            icon?.visibility = View.VISIBLE
        }

        return cell
    }
}

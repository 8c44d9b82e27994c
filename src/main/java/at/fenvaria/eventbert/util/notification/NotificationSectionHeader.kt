/*
 * Day header row of the notification inbox: it reports the header view type and writes its title
 * into the given view, inflating notification_section_header only when no view is passed in.
 */
package at.fenvaria.eventbert.util.notification

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import at.fenvaria.eventbert.R

/**
 * The day header above a day's notifications, e.g. "19.05.2020".
 */
class NotificationSectionHeader(val title: String) : NotificationListViewItem {

    override fun getViewType(): Int {
        return NotificationItemRecyclerAdapter.RowType.HEADER_ITEM.ordinal
    }

    override fun getView(inflater: LayoutInflater, convertView: View?): View? {
        var cell = convertView
        if (cell == null) {
            // With a null parent, the layout parameters of the layout's root are not applied.
            cell = inflater.inflate(R.layout.notification_section_header, null)
        }
        cell?.findViewById<TextView>(R.id.notification_section_title)?.text = title
        return cell
    }
}

package at.fenvaria.eventbert.util.notification

import android.view.LayoutInflater
import android.view.View

/**
 * A row of the notification inbox: a notification or a day header.
 */
interface NotificationListViewItem {
    fun getViewType(): Int
    fun getView(inflater: LayoutInflater, convertView: View?): View?
}

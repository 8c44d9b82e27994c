/*
 * Shows a mixed list of inbox rows, notifications and day headers, using each row's view type to
 * choose a layout. Binding is left to the row objects themselves. A tap on a notification with a
 * non-empty button link closes the inbox fragment and opens the link as a ContentFragment in
 * MainActivity.
 */
package at.fenvaria.eventbert.util.notification

import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.data.Notification
import at.fenvaria.eventbert.ui.ContentFragment
import at.fenvaria.eventbert.ui.NotificationInboxFragment

/**
 * Shows the inbox rows; each row binds itself through NotificationListViewItem.getView. Tapping a
 * notification that carries a link closes the inbox and opens the link.
 */
class NotificationItemRecyclerAdapter(
    private var items: ArrayList<NotificationListViewItem>,
    val context: Context,
    val fragment: NotificationInboxFragment
) : RecyclerView.Adapter<NotificationItemRecyclerAdapter.NotificationViewHolder>() {

    /**
     * The view type integers are these ordinals, so the order of the constants is part of the
     * contract with each row's getViewType.
     */
    enum class RowType { LIST_ITEM, HEADER_ITEM }

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    fun getList(): List<NotificationListViewItem> = items

    /**
     * Only swaps the backing list; the screen changes after the adapter is told that its data
     * changed.
     */
    fun setNewObjectList(items: ArrayList<NotificationListViewItem>) {
        this.items = items
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = items[position].getViewType()

    /**
     * The row id is just the position, so it follows the place in the list and not the
     * notification.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
        // Every view type other than HEADER_ITEM gets the notification cell layout.
        val layout = if (viewType == RowType.HEADER_ITEM.ordinal) R.layout.notification_section_header else R.layout.notification_item_cell
        return NotificationViewHolder(inflater.inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
        // The holder's view is passed in as convertView, so the row fills the existing view; the
        // returned view is not used.
        items[position].getView(inflater, holder.itemView)
    }

    inner class NotificationViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        init {
            view.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            // Day headers, rows that are not notifications and NO_POSITION all end the tap here.
            val notification = items.getOrNull(bindingAdapterPosition) as? Notification ?: return
            val link = notification.buttonLink
            if (!link.isNullOrEmpty()) {
                // The inbox is dismissed first, and the link then opens as a child fragment when
                // the host is a MainActivity.
                fragment.dismiss()
                (fragment.activity as? MainActivity)?.addChildFragment(
                    ContentFragment.newInstance(notification.title, link, null, true, false)
                )
            }
        }
    }

    class NotificationItemDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // Adds 8 px below every row, headers included.
            outRect.bottom = 8
        }
    }
}

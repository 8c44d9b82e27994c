/*
 * Fills a grid of event cells, each with its title and logo, and tracks one selected position that
 * is drawn with the accent colour. The selection is set either directly through selectedPosition
 * or by event code through setSelectedItem, and read back with getSelectedItem. Cell taps are not
 * handled here but passed to the listener with the tapped position, so the caller decides whether
 * a tap selects. The item decoration gives every cell the same fixed margin.
 */
package at.fenvaria.eventbert.util

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.data.EventCode

import com.bumptech.glide.Glide

/**
 * Grid of the events to choose from: logo and title per cell, the selected cell highlighted.
 * selectedPosition is -1 while nothing is selected.
 */
class EventChooserListAdapter(
    var eventCodeList: ArrayList<EventCode>,
    val context: Context
) : RecyclerView.Adapter<EventChooserListAdapter.EventChooserListViewHolder>() {

    /**
     * Changing this does not redraw any cell by itself; the highlight moves only when the affected
     * cells are bound again.
     */
    var selectedPosition: Int = -1
    var clickListener: EventCodeListClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EventChooserListViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.event_chooser_list_cell, parent, false)
        return EventChooserListViewHolder(view)
    }

    override fun getItemCount(): Int {
        return eventCodeList.size
    }

    /**
     * The event's id serves as the row id, so a row's id follows its event rather than its place
     * in the list.
     */
    override fun getItemId(position: Int): Long {
        return eventCodeList[position].id.toLong()
    }

    override fun onBindViewHolder(holder: EventChooserListViewHolder, position: Int) {
        val eventCode = eventCodeList[position]
        holder.cellTitle.text = eventCode.title
        Glide.with(context).load(eventCode.logoImg).into(holder.cellImage)
        // Both branches set the background because holders are recycled, so a cell that was
        // highlighted must be cleared when it is rebound to another position.
        if (position == selectedPosition) {
            holder.view.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAccent))
        } else {
            holder.view.setBackgroundColor(Color.TRANSPARENT)
        }
    }

    fun getSelectedItem(): EventCode? {
        // getOrNull turns -1, or a position past the end after the list shrank, into null instead
        // of throwing.
        return eventCodeList.getOrNull(selectedPosition)
    }

    /**
     * Selects the event with this code (case ignored). Returns false, leaving the selection as it
     * was, when no event has it.
     */
    fun setSelectedItem(eventCode: String): Boolean {
        val position = eventCodeList.indexOfFirst { it.eventCode.equals(eventCode, true) }
        if (position == -1) {
            return false
        }
        selectedPosition = position
        return true
    }

    inner class EventChooserListViewHolder(val view: View) :
        RecyclerView.ViewHolder(view), View.OnClickListener {
        val cellTitle: TextView = view.findViewById(R.id.eventChooserListCellTitle)
        val cellImage: ImageView = view.findViewById(R.id.eventChooserListCellImage)

        init {
            view.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            // bindingAdapterPosition is RecyclerView.NO_POSITION (-1) while the holder is not
            // bound to a row, and the listener gets that value unchanged.
            clickListener?.onItemClick(view, bindingAdapterPosition)
        }
    }

    interface EventCodeListClickListener {
        fun onItemClick(view: View, pos: Int)
    }

    fun setItemClickListener(listener: EventCodeListClickListener) {
        this.clickListener = listener
    }

    /**
     * The same space of 8 px around every cell of the grid.
     */
    class EventChooserListItemDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // Every side gets 8 px, so two neighbouring cells end up 16 px apart and the outer
            // cells are 8 px from the list's edge.
            outRect.set(8, 8, 8, 8)
        }
    }
}

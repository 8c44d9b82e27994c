/*
 * Holds the data of one favourite row and renders it into a list cell. viewType reports the
 * adapter's LIST_ITEM row type. getView reuses a recycled view when it gets one and only sets the
 * three texts. toFavoriteReference turns the row back into its pair of content id and agenda item
 * id.
 */
package at.fenvaria.eventbert.ui.agenda

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.data.FavoriteReference
import at.fenvaria.eventbert.data.agendaitem.AgendaItem
import at.fenvaria.eventbert.util.favorites.FavouriteSectionListAdapter

/**
 * A favourite's row: start time, title and room of the favoured content of an agenda item.
 */
class FavouriteSectionItem(
    val contentName: String?,
    val room: String,
    val time: String,
    val agendaItemId: Long,
    val contentId: Long,
    val agendaItem: AgendaItem?,
    var wasUpdated: Boolean
) : FavouriteListItem {
    override val viewType: Int
        get() = FavouriteSectionListAdapter.RowType.LIST_ITEM.ordinal

    override fun getView(inflater: LayoutInflater, convertView: View?): View? {
        // Inflating with a null parent ignores the layout params of the cell's root. A passed
        // convertView must come from this same layout, because its ids are looked up without a
        // check.
        val view = convertView ?: inflater.inflate(R.layout.favourite_cell_entry, null)
        view.findViewById<TextView>(R.id.favourite_cell_time).text = time
        view.findViewById<TextView>(R.id.favourite_cell_title).text = contentName
        view.findViewById<TextView>(R.id.favourite_cell_room).text = room
        return view
    }

    /**
     * Only the two ids go into the reference; the texts, agendaItem and wasUpdated are left out.
     */
    fun toFavoriteReference() = FavoriteReference(contentId, agendaItemId)
}

/*
 * A titled section header row for the favourite list, which reports the adapter's header view
 * type.
 */
package at.fenvaria.eventbert.ui.agenda

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.util.favorites.FavouriteSectionListAdapter

class FavouriteSectionHeader(val title: String) : FavouriteListItem {
    override val viewType: Int
        get() {
            // The type is the enum ordinal, so it changes if RowType entries are reordered.
            return FavouriteSectionListAdapter.RowType.HEADER_ITEM.ordinal
        }

    override fun getView(inflater: LayoutInflater, convertView: View?): View? {
        var view = convertView
        if (view == null) {
            // A new view is inflated only when there is no convertView to reuse; it is inflated
            // with no parent.
            view = inflater.inflate(R.layout.favourite_section_header, null)
        }
        val textView = view?.findViewById<View>(R.id.favourite_section_header_title) as TextView?
        textView?.text = title
        return view
    }
}

/*
 * A row contract for the favourite list: each item builds or reuses its view and reports its view
 * type.
 */
package at.fenvaria.eventbert.ui.agenda

import android.view.LayoutInflater
import android.view.View

interface FavouriteListItem {
    fun getView(inflater: LayoutInflater, convertView: View?): View?
    val viewType: Int
}
